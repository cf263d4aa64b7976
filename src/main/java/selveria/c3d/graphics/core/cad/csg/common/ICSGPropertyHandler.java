package selveria.c3d.graphics.core.cad.csg.common;

/**
 * ICSGPropertyHandler receive CSG properties
 */
public interface ICSGPropertyHandler 
{
	
	/**
	 * Implementations may ignore names they do not handle; CSGTriangle accepts only "vertex".
	 */
	public void setProperty( String name, Object parameter );
}
