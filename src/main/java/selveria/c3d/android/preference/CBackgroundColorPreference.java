/*
 * Shows a list dialog of nine named background colours, each row drawn in its own colour, and
 * saves the picked colour as an int under the backgroundcolor key in default shared preferences.
 * Names come from string resources and getColorId turns them into colours. getColorName maps a
 * colour back to a name by its red channel.
 */
package selveria.c3d.android.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import selveria.c3d.android.R;

import java.util.ArrayList;

public class CBackgroundColorPreference extends DialogPreference {

	private String selectedColor;
	private Context context;
	SharedPreferences sharedPreferences;
	/**
	 * Packed ARGB value of the last pick, written by updateColor.
	 */
	private int selectedColorId;

	public CBackgroundColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public CBackgroundColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	@Override
	protected void onClick() {
		// Replaces the standard dialog with the colour list, so no positive or negative buttons
		// take part.
		showList();
	}
	
	private void showList() {
		ArrayList<String> backgroundColor = new ArrayList<String>();

		// Select Background colors
		backgroundColor.add(this.getContext().getString(R.string.black));
		backgroundColor.add(this.getContext().getString(R.string.white));
		backgroundColor.add(this.getContext().getString(R.string.blueI));
		backgroundColor.add(this.getContext().getString(R.string.blueII));
		backgroundColor.add(this.getContext().getString(R.string.blueIII));
		backgroundColor.add(this.getContext().getString(R.string.green));
		backgroundColor.add(this.getContext().getString(R.string.grayI));
		backgroundColor.add(this.getContext().getString(R.string.grayII));
		backgroundColor.add(this.getContext().getString(R.string.grayIII));

		colorAdapter colorAdapter = new colorAdapter(context, R.layout.background_color_list, backgroundColor);
		CColorDisplay alert = new CColorDisplay(getContext(), colorAdapter);
		alert.showList();
	}
	
	private int getColorId(String color) {
		int colorRGB = 0;
		// Matches exact, case-sensitive English names. A name with no case keeps 0, which is fully
		// transparent because its alpha is 0, while Color.rgb always sets alpha to 255.
		switch (color) {
			// WHITE RGB(255, 255, 255)
			case "White":
				colorRGB = Color.rgb(255, 255, 255);
				break;

			// LIGHT BLUE I RGB(215, 228, 255)
			case "Blue I":
				colorRGB = Color.rgb(215, 228, 255);
				break;

			// LIGHT BLUE RGB(160, 209, 244)
			case "Blue II":
				colorRGB = Color.rgb(160, 209, 244);
				break;

			// MID BLUE RGB(33, 78, 129)
			case "Blue III":
				colorRGB = Color.rgb(33, 78, 129);
				break;

			// LIGHT GREEN RGB(153, 189, 143)
			case "Green":
				colorRGB = Color.rgb(153, 189, 143);
				break;

			// LIGHT GREY I RGB(166, 166, 166)
			case "Gray I":
				colorRGB = Color.rgb(166, 166, 166);
				break;

			// MID GREY II RGB(128, 128, 128)
			case "Gray II":
				colorRGB = Color.rgb(128, 128, 128);
				break;

			// DARK GREY III RGB(90, 90, 90)
			case "Gray III":
				colorRGB = Color.rgb(90, 90, 90);
				break;

			// BLACK RGB(0, 0, 0)
			case "Black":
				colorRGB = Color.rgb(0, 0, 0);
				break;
		}
		return colorRGB;
	}

	private String getColorName(int color) {
		String colorName = "";
		int red = Color.red(color);
		// Only the red channel is checked, which works because the nine palette colours have
		// distinct red values. For example, rgb(160, 209, 244) gives red 160 and so "Blue II"; any
		// other red gives "".
		switch (red) {
			// WHITE RGB(255, 255, 255)
			case 255:
				colorName = "White";
				break;

			// LIGHT BLUE I RGB(215, 228, 255)
			case 215:
				colorName = "Blue I";
				break;

			// LIGHT BLUE RGB(160, 209, 244)
			case 160:
				colorName = "Blue II";
				break;

			// MID BLUE RGB(33, 78, 129)
			case 33:
				colorName = "Blue III";
				break;

			// LIGHT GREEN RGB(153, 189, 143)
			case 153:
				colorName = "Green";
				break;

			// LIGHT GREY I RGB(166, 166, 166)
			case 166:
				colorName = "Gray I";
				break;

			// MID GREY II RGB(128, 128, 128)
			case 128:
				colorName = "Gray II";
				break;

			// DARK GREY III RGB(90, 90, 90)
			case 90:
				colorName = "Gray III";
				break;

			// BLACK RGB(0, 0, 0)
			case 0:
				colorName = "Black";
				break;
		}
		return colorName;
	}
	
	/**
	 * Raw ArrayAdapter over the colour names; getColors exposes the same list so a dialog position
	 * maps back to its name.
	 */
	class colorAdapter extends ArrayAdapter {
			ArrayList<String> bColors;
			int layoutResourceId;

			public colorAdapter(Context context, int resource, ArrayList<String> colors) {
				super(context, resource, colors);
				this.bColors = colors;
				this.layoutResourceId = resource;
			}

			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					// The cast requires the preference's context to be an Activity.
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					v = inflater.inflate(layoutResourceId, parent, false);
					// The layout's default text colours are kept in the tag when a row is first
					// inflated, so a recycled row that last showed Black can get them back.
					v.setTag(((TextView) v.findViewById(R.id.backgroundColorName)).getTextColors());
				}

				String currentColor = (String) getItem(position);
				TextView colorName = (TextView) v.findViewById(R.id.backgroundColorName);

				colorName.setText(currentColor);

				if (currentColor.equalsIgnoreCase(this.getContext().getString(R.string.black))) {
					// White text stays readable on the black row.
					colorName.setTextColor(Color.WHITE);
				} else {
					colorName.setTextColor((ColorStateList) v.getTag());
				}

				// The row's background is the named colour itself.
				v.setBackgroundColor(getColorId(currentColor));

				return v;
			}
			
			public ArrayList<String> getColors() {
				return this.bColors;
			}
		}

	class CColorDisplay extends AlertDialog.Builder {
		private colorAdapter colorAdapter;
		public CColorDisplay(Context context, colorAdapter colorAdapter) {
			super(context);
			this.colorAdapter = colorAdapter;
		}

		public boolean showList() {
			this.setAdapter(colorAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's position in the adapter, so it indexes the same
					// list.
					selectedColor = colorAdapter.getColors().get(which);
					selectedColorId = getColorId(selectedColor);
					updateColor();
					dialog.dismiss();
				}
			});
			this.create();
			this.show();

			return true;
		}

		@Override
		public AlertDialog create() {
			AlertDialog dialog = super.create();
			// A touch outside cancels the dialog without saving.
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}

	private void updateColor() {
		Editor edit = sharedPreferences.edit();
		edit.putInt(this.getContext().getString(R.string.backgroundcolor), selectedColorId);
		// commit writes synchronously before the dialog closes.
		edit.commit();
	}
}
