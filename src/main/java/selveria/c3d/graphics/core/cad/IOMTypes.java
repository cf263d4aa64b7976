/*
 * Declares ten string tag constants, each holding text spelled exactly like its own field name.
 */
package selveria.c3d.graphics.core.cad;

/**
 * Interface fields are implicitly public static final, so classes implementing this interface can
 * use these names unqualified.
 */
public interface IOMTypes{
	public static final String IOM_LAYER = "IOM_LAYER";
	public static final String IOM_CLASS = "IOM_CLASS";
	public static final String IOM_CLASS_RELATION = "IOM_CLASS_RELATION";
	public static final String IOM_CLASS_VIEW = "IOM_CLASS_VIEW";	
	public static final String IOM_TABLE = "IOM_TABLE";
	public static final String IOM_DATA_VIEW = "IOM_DATA_VIEW";
	public static final String IOM_MATERIAL = "IOM_MATERIAL";	
	public static final String IOM_COLOR = "IOM_COLOR";
	public static final String IOM_MODEL = "IOM_MODEL";
	public static final String IOM_COMPONENT = "IOM_COMPONENT";
}
