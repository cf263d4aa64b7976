package selveria.c3d.graphics.core.volume;

/**
 * Class for event which is fired while some important action occurs in volume manager
 * like selecting face on volume
 *
 */
public class C3DVolumeManagerEvent {
	/**
	 * This is the only event type defined here.
	 */
	public static final int FACE_SELECTION_MODIFIED		 = 0x01; //event on face selection in volume


	private int type;
	private int selectedFace;

	/**
	 * face is the face number as set on the volume, passed through unchanged.
	 */
	public C3DVolumeManagerEvent(int type, int face) {
		this.type = type;
		this.selectedFace = face;
	}

	public int getType() {
		return type;
	}

	public int getSelectedFace() {
		return selectedFace;
	}
}
