/*
 * Turns a cylinder given by two end centers and a radius into a reusable unit-cylinder solid
 * rather than a built mesh. generateHyperObject derives the placement from the end points: a
 * quaternion rotating +z onto the point1-to-point2 direction, a translation to point1 and a scale
 * of (radius, radius, axis length). It marks the solid for medial-axis sampling, recomputes all of
 * this on each call, and can attach a one-segment medial axis between the two centers.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.hyper.IReuseUnitType;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

/**
 * CIHCylinder cylinder object
 */
public class CIHCylinder extends CIHObject implements ILHGenerator
{
    private boolean hasLowerFace = true;
    private boolean hasUpperFace = true;
    private int resolution = 10;
    /**
     * point1 is returned by getTopCenter and point2 by getBaseCenter; the setters store the given
     * arrays by reference.
     */
    private float[] point1;
    private float[] point2;
    /**
     * the radius for the tube
     */
    private float radius;
    
    public CIHCylinder()
    {
    }
    
    /**
     * CIHCylinder
     * 
     * @param point1 - the top center
     * @param point2 - the base center
     * @param radius
     */
    public CIHCylinder( float[] point1, float[] point2, float radius )
    {
        this.point1 = point1;
        this.point2 = point2;
        this.radius = radius;
    }
    
    public float[] getBaseCenter()
    {
        return this.point2;
    }
    
    public void setBaseCenter( float[] baseCenter )
    {
        this.point2 = baseCenter;
    }
    
    public boolean isHasLowerFace()
    {
        return this.hasLowerFace;
    }
    
    public void setHasLowerFace( boolean hasLowerFace )
    {
        this.hasLowerFace = hasLowerFace;
    }
    
    public boolean isHasUpperFace()
    {
        return this.hasUpperFace;
    }
    
    public void setHasUpperFace( boolean hasUpperFace )
    {
        this.hasUpperFace = hasUpperFace;
    }
    
    public float getRadius()
    {
        return this.radius;
    }
    
    public void setRadius( float radius )
    {
        this.radius = radius;
    }
    
    public int getResolution()
    {
        return this.resolution;
    }
    
    public void setResolution( int resolution )
    {
        this.resolution = resolution;
    }
    
    public float[] getTopCenter()
    {
        return this.point1;
    }
    
    public void setTopCenter( float[] topCenter )
    {
        this.point1 = topCenter;
    }
    
    @Override
    public CLHObject generateHyperObject( int meshId, int objectId, boolean generateMedialAxis )
    {
        CLHSolidReuse solid = new CLHSolidReuse( meshId, objectId, IReuseUnitType.UNIT_CYLINDER );
        
        float[] finalVec = new float[3];
        
        // The axis vector runs from point1 to point2; its normalized form drives the rotation and
        // its length the z scale.
        finalVec[0] = this.point2[0] - this.point1[0];
        finalVec[1] = this.point2[1] - this.point1[1];
        finalVec[2] = this.point2[2] - this.point1[2];
        
        float[] direction = CAlgebra.normalize( finalVec );
        
        float[] a = new float[] { 0, 0, 1 };
        float[] rotationAxis = CAlgebra.cross( a, direction );
        rotationAxis = CAlgebra.normalize( rotationAxis );
        double rotationAngle = Math.acos( CAlgebra.dot( a, direction ) );
        if( rotationAngle > Math.PI )
            rotationAngle -= Math.PI;
        
        float x = 1;
        float y = 0;
        float z = 0;
        float w = 0;
        
        // When point2 lies straight along -z from point1 the angle is π, and the preset (1,0,0,0),
        // a half turn about x, is used because the cross product gives no axis.
        if( rotationAngle == Math.PI )
        {
            w = z = 0;
        }
        else if( rotationAngle == 2 * Math.PI || rotationAngle == 0 ) // no
                                                                      // rotation
        {
            // An axis along +z needs no rotation, so the identity quaternion (0,0,0,1) is used.
            x = y = z = 0;
            w = 1;
        }
        else
        {
            x = ( float )( Math.sin( rotationAngle / 2 ) * rotationAxis[0] );
            y = ( float )( Math.sin( rotationAngle / 2 ) * rotationAxis[1] );
            z = ( float )( Math.sin( rotationAngle / 2 ) * rotationAxis[2] );
            w = ( float )Math.cos( rotationAngle / 2 );
        }
        
        CQuaternion quaternion = new CQuaternion( x, y, z, w );
        quaternion.normalize();
        solid.setQuaternion( quaternion );
        solid.setTranslate( this.point1 );
        // Example: point1 (0,0,0), point2 (0,0,5) and radius 2 give angle 0, quaternion (0,0,0,1),
        // translation (0,0,0) and scale (2,2,5).
        solid.setScale( this.radius, this.radius, CAlgebra.norm( finalVec ) );
        solid.setSamplingType( ISamplingType.MEDIAL_AXIS_SAMPLING );
        
        if( generateMedialAxis )
            this.generateMedialAxis( solid );
        
        return solid;
    }
    
    /**
     * generate medial axis
     */
    private void generateMedialAxis( CLHObject object )
    {
        float finalVec[] = new float[3];
        finalVec[0] = this.point2[0] - this.point1[0];
        finalVec[1] = this.point2[1] - this.point1[1];
        finalVec[2] = this.point2[2] - this.point1[2];
        
        float norm = ( float )Math.sqrt( finalVec[0] * finalVec[0] + finalVec[1] * finalVec[1] + finalVec[2] * finalVec[2] );
        
        CLHMedialAxis ma = new CLHMedialAxis( object.getObjectID(), object.getObjectID() );
        CLHAxis axis = new CLHAxis( 0 );
        
        // The axis is stored from point2 to point1, the reverse of the direction used for the
        // rotation, with the same length as the z scale.
        axis.setVert1( this.point2[0], this.point2[1], this.point2[2] );
        axis.setVert2( this.point1[0], this.point1[1], this.point1[2] );
        axis.setDistance( norm );
        
        ma.addAxis( axis );
        object.setMedialAxis( ma );
    }
}
