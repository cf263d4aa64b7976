/*
 * Shows one job card's fields, image thumbnails and extra properties, and lets a signed-in user
 * edit the properties, attach an image and submit the changes. onCreateView fills the views from
 * the job card and wires the listeners. It then opens edit mode or view mode depending on whether
 * the user is signed in. Edits are written straight into the job card's property objects and
 * flagged as edited. On save, the required values are checked, setJobCardData builds the
 * transaction text in the static content field, and uploadJobCardData either launches an upload
 * activity or writes that text to a local transaction file.
 */
package selveria.c3d.android.data.jobcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.common.CListDisplay;
import selveria.c3d.android.common.IListSelectionHandler;
import selveria.c3d.android.data.additionalproperties.CPropertyListObject;
import selveria.c3d.android.data.additionalproperties.CPropertyTypeObject;
import selveria.c3d.android.data.annotation.CDatePickerFrag;
import selveria.c3d.android.data.explorer.IExplorerEventListener;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.transaction.C3DMobileTransactionParser;
import selveria.c3d.android.transaction.CUploadDataActivity;
import selveria.c3d.cloud.common.transaction.base.CCloudAttachment;

import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.SerializationUtils;

public class CJobCardInfoFragment extends Fragment {

	private static String TAG="CShowJobCard";
	
	/**
	 * Static, so it is shared by every instance and each save overwrites it with the latest
	 * transaction text.
	 */
	public static String content;
	
	private Context mContext;
	
	public TextView siteEngineer;
	public TextView crew;
	public TextView activityId;
	public TextView days;
	public TextView operationId;
	
	private C3DSceneActivity sceneActivity;
	private C3DMobileTransactionParser parser;
	private CJobCardManager jobCardManager;
	
	/**
	 * Holds the layout from this instance's initUI.
	 */
	private LinearLayout jobCardAdditionalDataLayout;
	
	/**
	 * Snapshot of the job card's media bitmaps and their names, taken when thumbnails are built
	 * and again on save.
	 */
	private ArrayList<Bitmap> origMedia;
	private ArrayList<String> origMediaNames;
	
	private LayoutInflater layoutInflater;
	
    private EditText dateField;
    
    /**
     * Target length in pixels of the longer side of each thumbnail that processImage produces.
     */
    private static int THUMBNAIL_SIZE = 350;
    
    /**
     * Cap on the number of attached images, checked both by the attach button and by
     * onImageAttached.
     */
    private int maxImageCount=1;
    /**
     * True while a captured image's preview sits in mediaLayout; it blocks further attaches until
     * resetImageThumbView clears it.
     */
    private boolean previewImage=false;
    
    private RelativeLayout mediaLayout;  //contains view with imageView
    private View imagethumbView;
    private ImageView noImgView;
    private LinearLayout mediaLinear;   //contains images
	
    /**
     * Chooses both the inflated layout and how the photo activity is started, so it must be set
     * before onCreateView.
     */
    private boolean isCarousel=false;
    
    private CJobCard jobCard;
    
    private Button saveBtn;
    
    private boolean isEditing;
    
	private ImageButton attachImage;
	private ImageButton editIcon;
	private ImageButton removeAttachedImage;
	private ImageButton closeCarouselBtn;
	private Bitmap selectedImage;
	private String selectedFileName;
	/**
	 * Attachments built by setJobCardData; null when the job card has no media.
	 */
	private ArrayList<CCloudAttachment> images;
	
	private Tracker tracker;
	/**
	 * Used both as the upload intent's description extra and as the parser's description for
	 * offline transactions.
	 */
	private String editJobCardDescription="updated a JobCard";
	
	/**
	 * Values captured when edit mode starts, indexed like jobCard.getProperties(); setJobCardData
	 * pairs them with current values by that same position.
	 */
	private ArrayList<String> propertiesOriginalValues=new ArrayList<String>();
	
	/**
	 * Lets the anonymous listeners pass this fragment itself to the scene activity.
	 */
	private CJobCardInfoFragment thisFrag=this;
	
	public void setJobCardManager(CJobCardManager jobCardManager){
		this.jobCardManager=jobCardManager;
	}
	
	/**
	 * Must be called before onCreateView, which returns no view when the job card is null.
	 */
	public void setJobCard(CJobCard jobCard){
		this.jobCard=jobCard;
	}
	
	public CJobCard getJobCard(){
		return this.jobCard;
	}
	
	public void setIsCarousel(boolean isCarousel){
		this.isCarousel=isCarousel;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		sceneActivity=(C3DSceneActivity) activity;
		mContext=sceneActivity.getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view=null;
		
		if(jobCard!=null){
			if(inflater!=null){
				
				if(isCarousel){
					view=inflater.inflate(R.layout.jobcard_carousel_item, null);
				} else {
					view=inflater.inflate(R.layout.jobcard_info, null);
				}
					
				// One thumbnail view is inflated per created view and reused for each preview that
				// onImageAttached shows.
				imagethumbView=inflater.inflate(R.layout.capture_image_thumb, null);
				layoutInflater=inflater;
			}
			
			tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
			
			initUI(view);
			initListeners();
			setupImageViews(jobCard);
			
			boolean hasInternet = ((C3DSceneActivity)this.getActivity()).signedInUser();
			
			if(hasInternet){
				this.startEditMode();
			} else {
				this.startViewMode();
				Toast.makeText(this.getActivity().getApplicationContext(), "Kindly Sign In to be able to Edit JobCard", Toast.LENGTH_LONG).show();
			}
			
			
		}
		
		return view;
	};
	
	/**
	 * Looks up the views and fills them from the job card. The title uses the label, or the task
	 * id when there is no label, followed by this fragment's id; for example, label "Pump" with id
	 * 7 gives "Pump 7".
	 */
	private void initUI(View view){
		
		siteEngineer=(TextView) view.findViewById(R.id.jobcard_site_eng);
		siteEngineer.setText(jobCard.getSiteEngineer());
		
		crew=(TextView) view.findViewById(R.id.jobcard_crew);
		crew.setText(jobCard.getCrew());
		
		activityId=(TextView) view.findViewById(R.id.jobcard_activity_id_tv);
		activityId.setText(jobCard.getActivityId());
		
		days=(TextView) view.findViewById(R.id.jobcard_days_tv);
		days.setText(jobCard.getDays());
		
		operationId=(TextView) view.findViewById(R.id.jobcard_operation_id_tv);
		operationId.setText(jobCard.getOperationId());
		
		Button jobCardName=(Button) view.findViewById(R.id.jobcard_info_name);
		if(jobCard.getLabel()!=null){
			jobCardName.setText(jobCard.getLabel() + " " + this.getId());
		} else {
			jobCardName.setText(jobCard.getTaskId() + " " + this.getId());
		}
		
		attachImage=(ImageButton) view.findViewById(R.id.jobcard_attach_img);
		mediaLinear=(LinearLayout) view.findViewById(R.id.mediaLinear);
		mediaLayout=(RelativeLayout) view.findViewById(R.id.pin_media_layout);
		jobCardAdditionalDataLayout=(LinearLayout) view.findViewById(R.id.jobcard_additional_info);
		saveBtn=(Button) view.findViewById(R.id.jobcard_submit_btn);
		
		removeAttachedImage=(ImageButton) imagethumbView.findViewById(R.id.removeImageButton);
		closeCarouselBtn=(ImageButton)view.findViewById(R.id.close_carousel_imgbtn);
		
		if(isCarousel){
			closeCarouselBtn.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the button still takes up its space in the layout.
			closeCarouselBtn.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private void initListeners(){

		//Save Button
		saveBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				// Sign-in is checked again at click time; when signed out, or when the card has no
				// property list, the click does nothing.
				boolean hasInternet = ((C3DSceneActivity)getActivity()).signedInUser();
				
				if(hasInternet){
					
					ArrayList<CJobCardFieldProperties> currentJobCardProperties=jobCard.getProperties();
					
					if(currentJobCardProperties!=null){
						// Becomes 0 at the first required property whose value is null or blank,
						// for example "   ", which trims to length 0; that stops the loop and
						// shows the missing-properties dialog instead of saving.
						int goodToSave=1;
						for(int i=0;i<currentJobCardProperties.size();i++){
							
							if(currentJobCardProperties.get(i).isRequired()){
								String val=currentJobCardProperties.get(i).getPropertyValue();
								
								if(val==null || val=="" || val.trim().length() <= 0){
									goodToSave=0;
									break;
								}
								
							}
						}
					
						if(goodToSave==1){
							saveJobCardEdit();
						} else{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.edit_jobCard)
							.setMessage(R.string.missingProperties)
							.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
						}
					}
					
				} 
			}
		});
		
		//Attach Image Button
		attachImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ArrayList<Bitmap> media=jobCard.getMedia();
				
				// Attaching is allowed only in edit mode, with no preview showing and fewer than
				// maxImageCount images; with the limit of 1, a card that already has one image is
				// refused.
				if(previewImage!=true && isEditing==true && (media==null || media.size()<maxImageCount) ){
					if(isCarousel){
						// The carousel passes this fragment so the photo result can come back to
						// this instance; the info fragment is identified by the constant alone.
						sceneActivity.startPhotoActivity(CJobCardManager.CAROUSEL_FRAG, thisFrag);
					} else {
						sceneActivity.startPhotoActivity(CJobCardManager.INFO_FRAG);
					}
				} else {
					Toast.makeText(mContext, "Maximum Number of Images Attached Reached", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		//close carousel button
		closeCarouselBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A captured image keeps the card flagged as having new media. The activity is
				// then told about the saved last card, and the carousel fragment is removed.
				if(selectedImage!=null){
					jobCard.setHasNewMedia(true);
				}
				
				((IExplorerEventListener)getActivity()).onJobCardSelected(jobCardManager.saveLastSelectedCard());
				((IExplorerEventListener)getActivity()).updateSelectedItem(jobCardManager.getLastSelectedCard());
				
				//removing the carousel fragment
				getActivity()
				.getSupportFragmentManager()
				.beginTransaction().remove(jobCardManager.getCarouselFragment())
				.commit();
				
				
			}
		});
		
		//remove attached image button
		removeAttachedImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes the preview and also empties the job card's media and name lists.
				resetImageThumbView();
			}
		});
		
	}
	
	/**
	 * A save goes ahead when at least one property is flagged edited, or when the card has new
	 * media. If edited, editProperties is called once with the whole list. Edited flags are
	 * cleared only after setJobCardData, because that method includes only the properties still
	 * flagged.
	 */
	private void saveJobCardEdit(){

		boolean edited=false;
		boolean newImageAttached=false;

		//check for images
		newImageAttached=jobCard.hasNewMedia();

		ArrayList<CJobCardFieldProperties> currentJobCardProperties=jobCard.getProperties();

		if(currentJobCardProperties!=null){
			for(int i=0;i<currentJobCardProperties.size();i++){
				if(currentJobCardProperties.get(i).isEdited()==true){
					edited=true;
					jobCardManager.editProperties(jobCard.getTaskId(), currentJobCardProperties);
					break;
				}
			}
		}

		if(newImageAttached==false && edited==false){
			Toast.makeText(mContext, "No Changes has occured! No transaction to submit!", Toast.LENGTH_LONG).show();
		} else {

			//update image updates
			if(newImageAttached){
				origMedia=jobCard.getMedia();
				origMediaNames=jobCard.getMediaNames();
				// Cleared before notifying the activity so the same image is not reported again on
				// the next save.
				jobCard.setHasNewMedia(false);
				((IExplorerEventListener)getActivity()).onJobCardEdited(jobCard, origMedia, origMediaNames);
				if(isCarousel){
					removeAttachedImage.setVisibility(View.INVISIBLE);
				}

			}

			boolean signedIn=((C3DSceneActivity)getActivity()).signedInUser();

			if(signedIn){
				// setJobCardData must run before uploadJobCardData, because the upload path reads
				// the static content it sets.
				setJobCardData(); //set this here so it wont be running even if there are no changes
				//upload transaction if there are changes
				uploadJobCardData();
				if(currentJobCardProperties!=null){
					for(int i=0;i<currentJobCardProperties.size();i++){
						currentJobCardProperties.get(i).setEdited(false);
					}
				}
			}

		}
	}
	
	/**
	 * Adds a scaled ImageView to mediaLinear for each media bitmap, with the list index as its
	 * view id. The first image is aligned to the top; later ones are placed right of id 0 with a
	 * 50 px left margin. A null entry only produces a toast, and an empty list adds nothing.
	 */
	private void setupImageViews(CJobCard jobcard){
		
		//read attached Bitmap displays
		origMedia=jobcard.getMedia();
		origMediaNames=jobcard.getMediaNames();
		
		if(origMedia!=null){
			
			if(origMedia.size()>0){
				
				if(noImgView!=null){
					resetNoImageView(mediaLinear);
				}
				
				for(int i=0;i<origMedia.size();i++){
					final Bitmap attachedImage=origMedia.get(i);
					
					if(attachedImage==null){
						attachNoImage(mediaLinear);
						Toast.makeText(mContext, "Can't Attach Image", Toast.LENGTH_LONG).show();
					} else {
						
						Bitmap thumbImage=processImage(attachedImage);
						
						//setup layout
						if(i==0){
							final ImageView renderedImg=new ImageView(mContext);
							RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(thumbImage.getWidth(),thumbImage.getHeight());
							layoutParams.addRule(RelativeLayout.ALIGN_TOP);
							renderedImg.setAdjustViewBounds(true);
							renderedImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
							renderedImg.setLayoutParams(layoutParams);

							//set source
							renderedImg.setImageBitmap(thumbImage);
							renderedImg.setId(i);
							mediaLinear.addView(renderedImg);
							
						} else {
							final ImageView renderedImg=new ImageView(mContext);
							RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(thumbImage.getWidth(),thumbImage.getHeight());
							layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
							layoutParams.setMargins(50, 0, 0, 0);
							renderedImg.setAdjustViewBounds(true);
							renderedImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
							renderedImg.setLayoutParams(layoutParams);

							//set source
							renderedImg.setImageBitmap(thumbImage);
							renderedImg.setId(i);
							mediaLinear.addView(renderedImg);
						}
					}
				}
			}
			
		} else {
			attachNoImage(mediaLinear);
		}
		
	}
	
	private void attachNoImage(LinearLayout linear){
	}
	
	/**
	 * Scales the bitmap so its longer side is THUMBNAIL_SIZE while keeping its aspect ratio. For
	 * example, 1000x500 gives r=0.5 and 350x175, and 600x800 gives r=0.75 and 262x350, with the
	 * cast truncating 262.5. Square images become 350x350, and smaller images are scaled up too.
	 * The false flag turns off bilinear filtering.
	 */
	private Bitmap processImage(Bitmap imageToRender){

		//find size of image and set to thumbsize
		int width=imageToRender.getWidth();
		int height=imageToRender.getHeight();
		
		int newh=THUMBNAIL_SIZE;
		int neww=THUMBNAIL_SIZE;
		
		if(width>height){
			double r= (double) height/width;
			newh=(int) (newh*r);
		} else if(height>width) {
			double r= (double) width/height;
			neww=(int) (neww*r);
		}
		
		return Bitmap.createScaledBitmap(imageToRender, neww, newh, false);
		
	}
	
	private void resetNoImageView(LinearLayout linear){
		//remove imageView from layout
		linear.removeView(noImgView);
		noImgView=null;
	}
	
	public void startEditMode(){
		// Rows are rebuilt as editable; removeAllViews first stops rows from piling up when the
		// mode is switched more than once.
		attachImage.setEnabled(true);
		saveBtn.setEnabled(true);
		isEditing=true;
		
		
		//additional properties
		jobCardAdditionalDataLayout.removeAllViews();
		setJobCardEditAdditionalPropertiesLayout();
		
	}
	
	public void startViewMode(){
		attachImage.setEnabled(false);
		saveBtn.setEnabled(false);
		isEditing=false;
		
		// Leaving edit mode discards a pending preview, and with it the job card's media lists.
		if(previewImage==true){
			resetImageThumbView();
		}	
		
		//additional properties
				jobCardAdditionalDataLayout.removeAllViews();
				setJobCardViewAdditionalPropertiesLayout();
		
	}
	
	/**
	 * Builds one disabled, unfocusable row per property; a trailing " *" marks required ones.
	 */
	public void setJobCardViewAdditionalPropertiesLayout(){
		
		ArrayList<CJobCardFieldProperties> properties=jobCard.getProperties();
		
		if(properties!=null && properties.size()!=0){
			
			for(int i=0; i<properties.size(); i++){
				
				CJobCardFieldProperties property=properties.get(i);
				
				LinearLayout propertyLinear=(LinearLayout) layoutInflater.inflate(R.layout.additionalpropertieslist, null);
				TextView propertyLabel=(TextView) propertyLinear.findViewById(R.id.propertyLabel);
				
				String star = "";
				if(property.isRequired()){
					star = " *";
				}
				
				EditText propertyValue=(EditText) propertyLinear.findViewById(R.id.propertyValue);
				// Rows inflated from one layout share view ids, so saved-state restore could put
				// one row's text into another row; turning it off avoids that.
				propertyValue.setSaveEnabled(false);
				
				propertyLabel.setText(property.getPropertyName() + star);
				propertyValue.setText(property.getPropertyValue());
				
				propertyValue.setFocusable(false);
				propertyLabel.setEnabled(false);
				propertyValue.setEnabled(false);
				
				jobCardAdditionalDataLayout.addView(propertyLinear);
			}
		}
		
	}
	
	/**
	 * Rebuilds the editable rows. It resets each edited flag, stores each property's index as its
	 * counter and snapshots the original values. Input is chosen by the type name,
	 * case-insensitively: List opens a picker, String uses a text watcher and Date opens a date
	 * dialog. Other types are enabled with no listener, and read-only rows are grey and
	 * unfocusable.
	 */
	public void setJobCardEditAdditionalPropertiesLayout(){
		
		ArrayList<CJobCardFieldProperties> properties=jobCard.getProperties();
		propertiesOriginalValues.clear();
		
		if(properties!=null && properties.size()!=0){
			
				for(int i=0; i<properties.size(); i++){
					
					final CJobCardFieldProperties property =properties.get(i);
					final int count=i;
					
					property.setEdited(false);
					// The counter lets the listeners and setDate reach the same entry in
					// jobCard.getProperties() later.
					property.setCounter(count);
					
					propertiesOriginalValues.add(property.getPropertyValue());
					
					LinearLayout propertyLinear=(LinearLayout) layoutInflater.inflate(R.layout.additionalpropertieslist, null);
					TextView propertyLabel=(TextView) propertyLinear.findViewById(R.id.propertyLabel);
					final EditText propertyValue=(EditText) propertyLinear.findViewById(R.id.propertyValue);
					propertyValue.setSaveEnabled(false);
					
					String star = "";
					if(property.isRequired()){
						star = " *";
					}
					propertyLabel.setText(property.getPropertyName() + star);
					propertyValue.setText(property.getPropertyValue());
					
					jobCardAdditionalDataLayout.addView(propertyLinear);
					
					final CPropertyTypeObject propType=property.getPropType();
					
					if(property.isReadOnly()==false){
						propertyLabel.setEnabled(true);
						propertyValue.setEnabled(true);
						
						if(propType.getType().equalsIgnoreCase("List")){
							
							propertyValue.setFocusable(false);
							
							CPropertyListObject jobCardList=(CPropertyListObject) propType;
							
							ArrayList<String> optionList;
							// The list is cloned so inserting the blank choice leaves the property
							// type's own list unchanged; for example, an optional [A, B] is shown
							// as [" ", A, B], letting the user clear the value.
							optionList= SerializationUtils.clone(jobCardList.getList());
							
							if(property.isRequired()==false){
								optionList.add(0, " ");
							}
							
							final String[] listOptions=new String[optionList.size()];
							optionList.toArray(listOptions);
						
			                propertyValue.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									CListDisplay customList = new CListDisplay(getActivity(),property.getPropertyName(),listOptions,false);
									customList.showList();
									customList.addSelectionListener(new IListSelectionHandler() {
										
										@Override
										public void selectionPerformed(String selection) {
											
											// A null selection leaves the value and the edited
											// flag untouched.
											if(selection==null){
												return;
											}
											
											//update edit field
											propertyValue.setText(selection);
											property.setPropertyValue(selection);
											
											int counter=property.getCounter();
											
											jobCard.getProperties().get(counter).setPropertyValue(selection);
											jobCard.getProperties().get(counter).setEdited(true);
											
										}
									});
			                	
								}
							});
			                
						} else if(propType.getType().equalsIgnoreCase("String")){
							
							propertyValue.setHint(Html.fromHtml("<small><i>" + propertyLabel.getText() + "</i></small>"));
			        		propertyValue.setHintTextColor(sceneActivity.getResources().getColor(R.color.grayTrans));
							
							// The watcher is added after setText, so filling the initial value
							// does not mark the property as edited; every later keystroke does.
							propertyValue.addTextChangedListener(new TextWatcher() {
				                
				                @Override
				                public void onTextChanged(CharSequence s, int start, int before, int count) {
				                	property.setPropertyValue(s.toString());
				                	
				                	int counter=property.getCounter();
									
									jobCard.getProperties().get(counter).setPropertyValue(s.toString());
									jobCard.getProperties().get(counter).setEdited(true);
				                	
				                }
				                
				                @Override
				                public void beforeTextChanged(CharSequence s, int start, int count,
				                        int after) {
				                }
				                
				                @Override
				                public void afterTextChanged(Editable s) {
				                }
				            });
			                
						} else if(propType.getType().equalsIgnoreCase("Date")){
							
							propertyValue.setFocusable(false);
							propertyValue.setSaveEnabled(false);
							
							propertyValue.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									try{
										// Records which field the picker's result belongs in;
										// setDate writes to it, so only the most recently clicked
										// date field is updated.
										dateField=propertyValue;
										
										int counter=property.getCounter();
										
										showStartDateDialog(getFragmentManager(),counter,property);
									}catch(Exception ex){
										Log.e(TAG, "Error Displaying Date Chooser");
									}
									
								}
							});
						}
					} else {
						
						propertyValue.setFocusable(false);
						propertyValue.setTextColor(Color.GRAY);
						
					}
					
				}
			
		}
		
	}
	
	/**
	 * Parses the stored value as yyyy-MM-dd and presets the picker with it; Calendar.MONTH is
	 * zero-based. Any parse failure, including a null or empty value, falls back to a picker with
	 * its default date. Either way, the finally block hands over the counter and this fragment as
	 * the callback, then shows the dialog.
	 */
	public void showStartDateDialog(FragmentManager fm, int counter, CJobCardFieldProperties property){
		CDatePickerFrag fragment=null;
		
		try{
			
			String datestring=property.getPropertyValue();
			Date date=new SimpleDateFormat("yyyy-MM-dd").parse(datestring);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			fragment=new CDatePickerFrag();
			fragment.setDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		}catch(Exception ex){
			fragment=new CDatePickerFrag();
		}finally{
			fragment.setData(counter,getString(R.string.JobCard_Date),this);
			fragment.show(fm, "CDatePickerFrag");
		}
	}
	
	/**
	 * Callback from the date picker: shows the chosen text and stores it on the property at
	 * counter, marking it edited.
	 */
	public void setDate(int counter, String field){
		dateField.setText(field);
		
		jobCard.getProperties().get(counter).setPropertyValue(field);
		jobCard.getProperties().get(counter).setEdited(true);
		
	}
	
	/***snapshot image***/
	public void resetImageThumbView(){
		
		mediaLayout.removeView(imagethumbView);
		selectedImage=null;
		previewImage=false;
		
		jobCard.getMedia().clear();
		jobCard.getMediaNames().clear();
		jobCard.setHasNewMedia(false);
		
	}
	
	
	/**
	 * Collects a triple of name, original value and current value for each edited property, in
	 * list order. For example, Status edited from Open to Closed adds three strings. Each media
	 * bitmap is PNG-encoded, Base64-encoded and paired with the name at the same index. The parser
	 * then turns all of it into the static content.
	 */
	private void setJobCardData(){
		
		parser=new C3DMobileTransactionParser(getActivity().getApplicationContext());
		
		ArrayList<String> jobCardPropertiesData=new ArrayList<String>();
		
		parser=new C3DMobileTransactionParser(getActivity().getApplicationContext());
		
		//properties
		ArrayList<CJobCardFieldProperties> properties=jobCard.getProperties();
		
		for(int y=0; y<properties.size(); y++){
			
			CJobCardFieldProperties property=properties.get(y);
			
			if(property.isEdited()){
				String propName=property.getPropertyName();
				String currentValue=property.getPropertyValue();
				// Assumes the property list has the same order and size as when startEditMode
				// captured the originals.
				String originalValue=propertiesOriginalValues.get(y);
				
				jobCardPropertiesData.add(propName);
				jobCardPropertiesData.add(originalValue);
				jobCardPropertiesData.add(currentValue);
			}
		}
		
		//add picture
		images=null;
		if(jobCard.getMedia()!=null){
			
		if(jobCard.getMedia().size()>0){
		
				images=new ArrayList<CCloudAttachment>();
				
				for(int i=0;i<jobCard.getMedia().size();i++){
					
					String fileName=jobCard.getMediaNames().get(i);
						
					ByteArrayOutputStream binaryDataStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value of 100 has no effect here; the DEFAULT
					// flag wraps the Base64 output with line breaks.
					jobCard.getMedia().get(i).compress(Bitmap.CompressFormat.PNG, 100, binaryDataStream);
					byte[] binaryData = Base64.encode(binaryDataStream.toByteArray(), Base64.DEFAULT);
					
					String image = new String(binaryData);
					String format= CJobCard.MEDIA_TYPE_PICTURE;
					
					CCloudAttachment picture = new CCloudAttachment(fileName, format, image);
					images.add(picture);
					
				}
				
				
			}
		}
		
		content=parser.writeJobCardContent(jobCard.getTaskId(), "cloud_jobcard", jobCardPropertiesData, images);
		
	}
	
	/**
	 * Reads the stored file id, using " " when none is saved. With a network, the upload activity
	 * is started for result code 5; without one, content is saved as a local transaction and the
	 * user is told.
	 */
	private void uploadJobCardData(){
		
		Context applicationContext = getActivity().getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String fileID = sp.getString("pi_file_id", " ");
		
		//JobcardContent is set on setJobCardData method
		
		boolean hasInternet = ((C3DSceneActivity)this.getActivity()).isNetworkAvailable();
		
		if (hasInternet) {
			Intent intent = new Intent(this.getActivity(), CUploadDataActivity.class);
            intent.putExtra("fileId", fileID);
            intent.putExtra("JobCard", true); // identifier for this transaction
            intent.putExtra("description", this.editJobCardDescription); // transaction description
            this.getActivity().startActivityForResult(intent, 5);
		} else {
			writeTransactionFile(content);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.edit_jobCard))
					.setMessage(getString(R.string.no_connect_transact))
					.setPositiveButton(android.R.string.ok, null).show();
		}
		
	}
	
	/**
	 * Creates the parser only if setJobCardData has not already done so, and sets the description
	 * before writing.
	 */
	public void writeTransactionFile(String Content){
		if(parser==null)
			parser=new C3DMobileTransactionParser(getActivity().getApplicationContext());
		
		parser.setDescription(editJobCardDescription);
		parser.writeTransaction(Content);
	}
	
	@Override
	public void onDestroyView(){
	     
		super.onDestroyView();
	   
	}
	
	/**
	 * Called with a captured image. Below maxImageCount, the image and its name are appended to
	 * the card's parallel media lists, and the card is flagged as having new media. The preview is
	 * shown either way, and previewImage then blocks further attaches.
	 */
	public void onImageAttached(Bitmap image, String filename){
		
		selectedImage=image;
		selectedFileName=filename;
		
		//add selected image to jobcard media arraylist
		ArrayList<Bitmap> mediaList=jobCard.getMedia();
		
		// When the card has no list yet, a new one is created and set back on the job card.
		if(mediaList==null){
			mediaList=new ArrayList<Bitmap>();
		}
		
		if(mediaList.size()<maxImageCount){
			
			mediaList.add(selectedImage);
			jobCard.setMedia(mediaList);
			
			//add filename to jobcard media name list
			ArrayList<String> mediaNames=jobCard.getMediaNames();
			
			if(mediaNames==null){
				mediaNames=new ArrayList<String>();
			}
			
			mediaNames.add(selectedFileName);
			jobCard.setMediaNames(mediaNames);
			
			jobCard.setHasNewMedia(true);
			
		} 
		
		Bitmap thumbImage=processImage(image);
		
		ImageView img=(ImageView) imagethumbView.findViewById(R.id.imageToSave);
		
		RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(thumbImage.getWidth(),thumbImage.getHeight());
		
		img.setLayoutParams(thumbLayoutParams);
		img.setImageBitmap(thumbImage);
		
		mediaLayout.addView(imagethumbView);
		
		previewImage=true;
		
		if(noImgView!=null){
			resetNoImageView(mediaLinear);
		}
		
	}
	
	
	
}
