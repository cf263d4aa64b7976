/*
 * Callbacks the hosting activity implements so the explorer and its pin and job card views can
 * report edits, selections, creation and reloads; CExplorerFragment casts its activity to this
 * type and calls onPinsUnload and onPinCreateStarted.
 */
package selveria.c3d.android.data.explorer;

import android.graphics.Bitmap;

import selveria.c3d.android.data.jobcards.CJobCard;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;

import java.util.ArrayList;

public interface IExplorerEventListener
{
	public void onPinVerified(String PinID, String vh);

	public void onPinEdited(CAnnotation thePin, String pinName, String pinDescp, ArrayList<byte[]> images, ArrayList<String> deletedImages);

	public void onPinCreated(CAnnotation thePin);

	public void onPinSelected(CAnnotation annotation, String cameraState);

	public void onPinCreateStarted();

	public void onPinCreateCancelled();

	/**
	 * Sent by CExplorerFragment when a button loads the tree in pin mode.
	 */
	public void onPinsUnload();

	public ArrayList<CAnnotation> onPinsReload();

	public void onJobCardEdited(CJobCard jobcard, ArrayList<Bitmap> beforePics, ArrayList<String> lfileNames);

	public void onJobCardSelected(CJobCard jobCard);

	public ArrayList<CJobCard> onJobCardsReload();

	public void updateSelectedItem(CJobCard jobCard);
}
