/*
 * Names the kinds of object that security checks apply to. Each kind carries a display name, which
 * toString returns and getValueOf matches.
 */
package selveria.c3d.core.security.base;

public enum EC3DObject {
	Class ("Class"),
	Update_Container ("Update Container"),

	Form ("Form"),

	Timeline ("Timeline"), // see ESecurityPrefixes
	Plane ("Plane"),

	Colorization ("Colorization"),

	Animation ("Animation"),

	Report ("Report"),
	Rule ("Rule"),
	Facade ("Facade"),
	Events ("Events"),
	Functions ("Functions"),
	Model ("Model"),

	Annotation ("Annotation"),
	
	Method_And_Snippet ("Method And Snippet"),
	Aggregation ("Aggregation"),
	Camera_View ("Camera View"),
	Volume ("Volume"),
	Schedule ("Schedule"),  

	Class_Layout ("Class Layout"),
	Ibox ("Ibox"),
	Table  ("Table"),
	Variable ("Variable"),
	Security ("Security"),
	Project_Settings ("Project Settings")
	;

	EC3DObject ( String display ) {
		this.displayName = display;
	}

	/**
	 * Matches display names ignoring case, so "camera view" gives Camera_View while the constant
	 * name "Camera_View" gives null.
	 */
	public static EC3DObject getValueOf( String value ) {
		EC3DObject[] values = values();
		for ( EC3DObject type : values ) {
			if ( type.toString().equalsIgnoreCase( value ) )
				return type;
		}
		return null;
	}

	@Override public String toString() {
		return this.displayName;
	}

	private String displayName;
}
