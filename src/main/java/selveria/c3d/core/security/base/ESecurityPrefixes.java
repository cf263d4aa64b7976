/*
 * Holds two prefix strings, returned by toString. getValueOf returns the EC3DObject whose display
 * name matches the argument, ignoring case, or null.
 */
package selveria.c3d.core.security.base;

public enum ESecurityPrefixes {

	RuntimeTimeline_Prefix ("RT_"),
	MasterTimeline_Prefix ("MT_");

	ESecurityPrefixes ( String display ) {
		this.displayName = display;
	}

	public static EC3DObject getValueOf( String value ) {
		EC3DObject[] values = EC3DObject.values();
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
