/*
 * Event holding one of four type codes and the class relation it concerns; the constructor does
 * not check that the code is one of the defined constants, and no setters exist, so both values
 * stay as constructed.
 */
package selveria.c3d.graphics.annotation.common;

import com.selveria.c3d.core.classrelation.CClassRelation;

public class CAnnotationListEvent 
{
	public static final int	ANNOTATION_ADDED	= 0;	
	public static final int	ANNOTATION_REMOVED	= 1;	
	public static final int	ANNOTATION_BULK_START	= 2;	
	public static final int	ANNOTATION_BULK_END	= 3;

	private int type;
	private CClassRelation classRelation;
	
	public CAnnotationListEvent(int aType, CClassRelation aClassRelation)
	{
		type = aType;
		classRelation = aClassRelation;
	}
	
	public int getType()
	{
		return type;
	}
	
	public CClassRelation getClassRelation()
	{
		return classRelation;
	}
}
