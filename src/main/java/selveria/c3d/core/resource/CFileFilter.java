/*
 * Lists file-dialog filters, each pairing a description with an extension string. Composite
 * constants join their members' extensions with commas, so IMAGES gets "jpeg,png,jpg,gif".
 * Constants and ad-hoc pairs become IFileFilter objects through createFileFilter. Those filters
 * accept every file; they carry the extension for getExtension and show a "description (*.ext)"
 * label through toString.
 */
package selveria.c3d.core.resource;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.resource.IFile;

import java.util.ArrayList;

public enum CFileFilter {

	ALL("All Files", "*"),
	JPG("jpg"),
	PNG("png"),
	JPEG("jpeg"),
	GIF("gif"),
	ZIP("zip"),
	TIMELINE("timeline"),
	C3DX("c3dx"),
	C3D("c3d"),
	IDF("idf"),
	PCF("pcf"),
	IFC("ifc"),
	JSON("json"),
	XML("xml"),
	/**
	 * XMPLANT uses the same "xml" extension as XML and differs only in its description.
	 */
	XMPLANT("Xmplant model files", "xml"),
	CSV("csv"),
	DWG("dwg"),
	C3DRULE("c3drule"),
	MPP("Microsoft Project Plan", "mpp"),
	MPX("Microsoft Project Exchange", "mpx"),
	MPD("mpd"),
	MSPDI("Microsoft MSPDI", "mspdi"),
	XER("Primavera XER", "xer"),
	ACCDB("accdb"),
	MDB("mdb"),
	/**
	 * The description is translated once, when the enum class is initialised.
	 */
	XLS(CI18n.getString("All Excel 97-2003 files"), "xls"),
	XLSX(CI18n.getString("All Excel 2007 files"), "xlsx"),
	DEFAULTUSE("defaultuse"),
	DRV("drv"),
	AVI("avi"),
	C3DF("c3df"),
	C3DP("c3dp"),
	/**
	 * A composite must be declared after its members, because the constructor reads their
	 * extension fields. Its description falls back to the constant's name, "IMAGES".
	 */
	IMAGES(JPEG, PNG, JPG, GIF),
	STATIC_IMAGES("All Images", JPEG, PNG, JPG),

	MODELS(C3DX, IDF, PCF, IFC, XMPLANT, DWG);

	private String extension;
	private String description;

	private CFileFilter(CFileFilter... filters) {
		this.extension = filtersToExtension(filters);
		this.description = name();
	}

	private CFileFilter(String description, CFileFilter... filters) {
		this.extension = filtersToExtension(filters);
		this.description = description;
	}

	private CFileFilter(String description, String extension) {
		this.extension = extension;
		this.description = description;
	}

	private CFileFilter(String extension) {
		this.extension = extension;
		this.description = name();
	}

	/**
	 * At least one filter is required, since filters[0] is read unconditionally. An empty array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String filtersToExtension(CFileFilter... filters) {
		String ext = filters[0].extension;
		for (int i = 1; i < filters.length; i++) {
			ext += "," + filters[i].extension;
		}
		return ext;
	}

	public static IFileFilter createFileFilter(final String description, final String extension) {
		return new IFileFilter() {

			@Override
			public boolean accept(IFile file) {
				// Every file is accepted regardless of extension; only getExtension and toString
				// carry the extension.
				return true;
			}

			@Override
			public String toString() {
				// For example, XER shows as "Primavera XER (*.xer)" and IMAGES as "IMAGES
				// (*.jpeg,png,jpg,gif)".
				return description + " (*." + extension + ")";
			}

			@Override
			public String getExtension() {
				return extension;
			}
		};
	}

	public IFileFilter toFileFilter(){
		return createFileFilter(description, extension);
	}
	public static IFileFilter createCombinedFilter(final String description, final CFileFilter... filters) {
		return createFileFilter(description,filtersToExtension(filters));
	}

	/**
	 * Joins the given extensions with commas, the same way filtersToExtension does, so it too
	 * needs at least one element.
	 */
	public static IFileFilter createCombinedFilter(final String description, final String... filters){
		String filter = filters[0];
		for (int i = 1; i < filters.length; i++){
			filter += "," + filters[i];
		}
		return createFileFilter(description, filter);
	}

	public static ArrayList<IFileFilter> createFilters(CFileFilter... filters){
		ArrayList<IFileFilter> list = new ArrayList<IFileFilter>();
		for (CFileFilter f : filters){
			list.add(f.toFileFilter());
		}
		return list;
	}

}
