/*
 * Builds a triangle-mesh cone for the LHM layer from an apex point, a base center and a base
 * radius. generateHyperObject first has generateBaseCone lay out a canonical cone with its base
 * ring on z=0 and its apex on the +z axis. It then rotates every vertex by a quaternion that turns
 * +z onto the base-to-apex direction and shifts it so the base sits on baseCenter. The quaternion
 * is kept in a field once built, and an optional medial axis along the cone's axis is attached
 * last.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

/**
 * CIHCone
 */
public class CIHCone extends CIHObject implements ILHGenerator
{
    /**
     * rotation from the z axis to the cone axis
     */
    private CQuaternion quaternion;
    /**
     * When true the base ring is closed by one polygon face; read and written through isSolid and
     * setIsSolid.
     */
    private boolean hasLowerFace = true;
    /**
     * Number of vertices on the base ring and of side triangles.
     */
    private int resolution = 10;
    private boolean needInvertion = false;
    /**
     * Both points are stored by reference, so later changes to the caller's arrays move the cone.
     */
    private float[] topVertex;
    private float[] baseCenter;
    /**
     * the radius of the base of the cone
     */
    private float radius;
    
    public CIHCone()
    {
    }
    
    public CIHCone( float[] topVertex, float[] baseCenter, float baseRadius )
    {
        this.topVertex = topVertex;
        this.baseCenter = baseCenter;
        this.radius = baseRadius;
    }
    
    /**
     * CIHCone
     * 
     * @param topVertex
     * @param baseCenter
     * @param baseRadius
     * @param hasLowerFace
     */
    public CIHCone( float[] topVertex, float[] baseCenter, float baseRadius, boolean hasLowerFace )
    {
        this.topVertex = topVertex;
        this.baseCenter = baseCenter;
        this.radius = baseRadius;
        this.hasLowerFace = hasLowerFace;
    }
    
    /**
     * get base center
     * 
     * @return
     */
    public float[] getBaseCenter()
    {
        return this.baseCenter;
    }
    
    /**
     * set base center
     * 
     * @param baseCenter
     */
    public void setBaseCenter( float[] baseCenter )
    {
        this.baseCenter = baseCenter;
    }
    
    /**
     * get base radius
     * 
     * @return
     */
    public float getBaseRadius()
    {
        return this.radius;
    }
    
    /**
     * set base radius
     * 
     * @param baseRadius
     */
    public void setBaseRadius( float baseRadius )
    {
        this.radius = baseRadius;
    }
    
    /**
     * get top vertex
     * 
     * @return
     */
    public float[] getTopVertex()
    {
        return this.topVertex;
    }
    
    /**
     * set top vertex
     * 
     * @param topVertex
     */
    public void setTopVertex( float[] topVertex )
    {
        this.topVertex = topVertex;
    }
    
    public boolean isSolid()
    {
        return this.hasLowerFace;
    }
    
    public void setIsSolid( boolean isSolid )
    {
        this.hasLowerFace = isSolid;
    }
    
    public int getResolution()
    {
        return this.resolution;
    }
    
    public void setResolution( int resolution )
    {
        this.resolution = resolution;
    }
    
    @Override
    public CLHObject generateHyperObject( int meshId, int objectId, boolean generateMedialAxis )
    {
        CLHMesh m = this.generateBaseCone( meshId, objectId );
        ArrayList<CLHMVertex> verts = m.getVertices();
        
        // Built only when no quaternion is held; after that, changing topVertex or baseCenter does
        // not refresh it unless setQuaternion(null) is called first.
        if( this.quaternion == null )
        {
            float[] finalVec = new float[3];
            finalVec[0] = this.topVertex[0] - this.baseCenter[0];
            finalVec[1] = this.topVertex[1] - this.baseCenter[1];
            finalVec[2] = this.topVertex[2] - this.baseCenter[2];
            finalVec = CAlgebra.normalize( finalVec );
            
            float[] a = new float[] { 0, 0, 1 };
            float[] rotationAxis = CAlgebra.cross( a, finalVec );
            rotationAxis = CAlgebra.normalize( rotationAxis );
            // acos gives the angle between +z and the unit axis direction; the sine and cosine of
            // half that angle form an axis-angle quaternion.
            double rotationAngle = Math.acos( CAlgebra.dot( a, finalVec ) );
            if( rotationAngle > Math.PI )
                rotationAngle -= Math.PI;
            
            float x = 1;
            float y = 0;
            float z = 0;
            float w = 0;
            
            // When the axis points along -z the cross product gives no usable axis, so the preset
            // (1,0,0,0), a half turn about x, is kept.
            if( rotationAngle == Math.PI )
            {
                w = z = 0;
            }
            else if( rotationAngle == 2 * Math.PI || rotationAngle == 0 ) // no
                                                                          // rotation
            {
                x = y = z = 0;
                w = 1;
            }
            else
            {
                // Example: an angle of 90 degrees gives w = cos(45°) ≈ 0.7071 and x, y, z equal to
                // 0.7071 times the rotation axis.
                x = ( float )( Math.sin( rotationAngle / 2 ) * rotationAxis[0] );
                y = ( float )( Math.sin( rotationAngle / 2 ) * rotationAxis[1] );
                z = ( float )( Math.sin( rotationAngle / 2 ) * rotationAxis[2] );
                w = ( float )Math.cos( rotationAngle / 2 );
            }
            
            this.quaternion = new CQuaternion( x, y, z, w );
            this.quaternion.normalize();
        }
        
        float[] modelMatrix = this.quaternion.toMatrix();
        
        for( CLHMVertex v : verts )
        {
            // translate
            float[] coord = new float[3];
            coord[0] = v.getX();
            coord[1] = v.getY();
            coord[2] = v.getZ();
            
            coord = CAlgebra.matrixVectorMult( modelMatrix, coord );
            // Vertex 0 is the apex and is placed directly at topVertex, so its rotated coordinate
            // is discarded; ring vertices are rotated and then shifted by baseCenter.
            if( v.getVertexID() == 0 )
            {
                v.setX( this.topVertex[0] );
                v.setY( this.topVertex[1] );
                v.setZ( this.topVertex[2] );
            }
            else
            {
                v.setX( coord[0] + this.baseCenter[0] );
                v.setY( coord[1] + this.baseCenter[1] );
                v.setZ( coord[2] + this.baseCenter[2] );
            }
        }
        
        if( generateMedialAxis )
            this.generateMedialAxis( m );
        
        return m;
    }
    
    /**
     * generate base cone
     */
    private CLHMesh generateBaseCone( int meshId, int objectId )
    {
        CLHMesh m = new CLHMesh( meshId, objectId );
        
        int RESOLUTION = this.resolution;
        // Ring points sit at radius times √2, so a base radius of 1 gives ring points about 1.414
        // from the axis.
        float cone_radius = ( float )( this.radius * Math.sqrt( 2 ) );
        float step = ( float )( ( Math.PI * 2 ) / RESOLUTION );
        
        ArrayList<CLHMVertex> baseCylinderVertices = new ArrayList<CLHMVertex>();
        ArrayList<CLHMFace> baseCylinderFaces = new ArrayList<CLHMFace>();
        int lastVertexIndex, lastFaceIndex;
        
        // top vertex
        float finalVec[] = new float[3];
        finalVec[0] = this.topVertex[0] - this.baseCenter[0];
        finalVec[1] = this.topVertex[1] - this.baseCenter[1];
        finalVec[2] = this.topVertex[2] - this.baseCenter[2];
        
        // The apex height equals the distance from baseCenter to topVertex, so after rotation the
        // apex lands on the axis at that distance.
        float norm = ( float )Math.sqrt( finalVec[0] * finalVec[0] + finalVec[1] * finalVec[1] + finalVec[2] * finalVec[2] );
        
        baseCylinderVertices.add( new CLHMVertex( 0, meshId, 0, 0, norm ) );
        lastVertexIndex = 1;
        lastFaceIndex = 0;
        
        float theta = 0f;
        // index only counts resolution passes; theta rises from 0 in steps of 2π/resolution, and
        // ring vertices get ids 1 through resolution.
        for( int index = RESOLUTION - 1; index >= 0; index-- )
        {
            float x = ( float )( cone_radius * Math.cos( theta ) );
            float y = ( float )( cone_radius * Math.sin( theta ) );
            
            // Coordinates within 0.0001 of zero are snapped to exactly 0.
            float yFinal = ( y < 0.0001d && y > -0.0001d ) ? 0 : y;
            float xFinal = ( x < 0.0001d && x > -0.0001d ) ? 0 : x;
            
            // coloc intai ultimul vertex - adica in sens trigonometric
            baseCylinderVertices.add( new CLHMVertex( lastVertexIndex, meshId, xFinal, yFinal, 0 ) );
            lastVertexIndex++;
            
            theta += step;
        }
        
        // generate faces
        Integer firstVertex = 0;
        
        // cerc exterior
        for( int index = 1; index < lastVertexIndex - 1; lastFaceIndex++ )
        {
            // Fan of side triangles (0, i, i+1). With resolution 10, lastVertexIndex is 11 and the
            // loop makes faces 0 to 8, from (0,1,2) to (0,9,10); the modulo never wraps for these
            // indices.
            CLHMFace f = new CLHMFace( lastFaceIndex, meshId, IMeshFaceType.TRIANGLE );
            
            f.addVertex( firstVertex );
            f.addVertex( index );
            index++;
            f.addVertex( index % lastVertexIndex );
            
            baseCylinderFaces.add( f );
        }
        
        // ultimul triunghi pentru cerc exterior
        CLHMFace f = new CLHMFace( lastFaceIndex, meshId, IMeshFaceType.TRIANGLE );
        // The closing triangle (0, last ring vertex, 1) joins the fan back to its start; with
        // resolution 10 it is (0,10,1) with face id 9.
        lastFaceIndex++;
        
        f.addVertex( firstVertex );
        f.addVertex( lastVertexIndex - 1 );
        f.addVertex( 1 );
        
        baseCylinderFaces.add( f );
        
        if( this.hasLowerFace )
        {
            // cerc bottom
            CLHMFace bottomFace = new CLHMFace( lastFaceIndex, meshId, IMeshFaceType.POLYGON );
            // The bottom polygon lists ring vertices 1 through resolution in ring order and takes
            // the next face id, 10 for resolution 10.
            for( int index = 1; index < lastVertexIndex; index++ )
            {
                bottomFace.addVertex( index );
            }
            
            baseCylinderFaces.add( bottomFace );
        }
        
        // generate mesh
        m.setMeshID( meshId );
        m.setFaces( baseCylinderFaces );
        m.setVertices( baseCylinderVertices );
        
        return m;
    }
    
    /**
     * generate medial axis
     */
    private void generateMedialAxis( CLHObject object )
    {
        float finalVec[] = new float[3];
        finalVec[0] = this.baseCenter[0] - this.topVertex[0];
        finalVec[1] = this.baseCenter[1] - this.topVertex[1];
        finalVec[2] = this.baseCenter[2] - this.topVertex[2];
        
        float norm = ( float )Math.sqrt( finalVec[0] * finalVec[0] + finalVec[1] * finalVec[1] + finalVec[2] * finalVec[2] );
        
        // Both medial axis ids are the object's id; the single axis runs from baseCenter to
        // topVertex and carries their distance.
        CLHMedialAxis ma = new CLHMedialAxis( object.getObjectID(), object.getObjectID() );
        CLHAxis axis = new CLHAxis( 0 );
        
        axis.setVert1( this.baseCenter[0], this.baseCenter[1], this.baseCenter[2] );
        axis.setVert2( this.topVertex[0], this.topVertex[1], this.topVertex[2] );
        axis.setDistance( norm );
        
        ma.addAxis( axis );
        object.setMedialAxis( ma );
    }
    
    public CQuaternion getQuaternion()
    {
        return this.quaternion;
    }
    
    public void setQuaternion( CQuaternion quaternion )
    {
        this.quaternion = quaternion;
    }
    
    public boolean isNeedInvertion()
    {
        return this.needInvertion;
    }
    
    public void setNeedInvertion( boolean needInvertion )
    {
        this.needInvertion = needInvertion;
    }
}
