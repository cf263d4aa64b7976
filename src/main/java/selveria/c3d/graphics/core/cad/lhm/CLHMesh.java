/*
 * Holds a polygon mesh as vertex, face and normal lists, along with ids, layer, colour, material
 * and sampling settings, and optionally the CSGSurface it came from. Hole faces stay in the face
 * list but are left out of numFaces, which only addFace and setFaces maintain. The three transform
 * methods rewrite vertex coordinates and then pass the same arguments to the original surface when
 * one is set, so the two stay aligned. isEmpty reports a mesh with no vertices or no faces, and
 * CLHComponent.addLHObject rejects such a mesh.
 */
package selveria.c3d.graphics.core.cad.lhm;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

public class CLHMesh extends CLHObject {
    /**
     * Null until setBoundingBox is called, and getBoundingBoxID dereferences it.
     */
    private CLHBoundingBox boundingBox;
    private CSGSurface originalGeometry;
    private int color;
    private String layer_id;
    private int material;
    private CLHMedialAxis medial_axis;
    private ArrayList<CLHMVertex> myVertices=new ArrayList<CLHMVertex>();
    private ArrayList<CLHMFace> myFaces=new ArrayList<CLHMFace>();
    private ArrayList<CLHNormal> myNormals=new ArrayList<CLHNormal>();
    /**
     * Counts only faces whose getHoleTo() is -1. Adding to the list returned by getFaces does not
     * update it.
     */
    private int numFaces=0;
    private int samplingType=ISamplingType.BOUNDING_BOX_SAMPLING;
    private boolean needInversion=false;
    private boolean compressNormals=true;
    /**
     * updateSpatialPosition rotates face normals only when this is true.
     */
    private boolean normalsPresent=false;
    
    private int mesh_id,component_id;
    
    public CLHMesh()
    {
    }

    public CLHMesh(int mesh_id,int component_id)
    {
        this.mesh_id=mesh_id;
        this.component_id=component_id;
    }

    @Override
    public CLHBoundingBox getBoundingBox()
    {
        return boundingBox;
    }

    public void setBoundingBox(CLHBoundingBox boundingBox)
    {
        this.boundingBox=boundingBox;
    }

    @Override
    public int getComponentID()
    {
        return component_id;
    }

    @Override
    public void setComponentID(int component_id)
    {
        this.component_id=component_id;
    }

    @Override
    public CLHMedialAxis getMedialAxis()
    {
        return medial_axis;
    }

    @Override
    public void setMedialAxis(CLHMedialAxis medial_axis)
    {
        this.medial_axis=medial_axis;
    }

    public int getMeshID()
    {
        return mesh_id;
    }
    
    public void setNormalsPresent(boolean normalsPresent)
    {
        this.normalsPresent=normalsPresent;
    }
    
    public boolean getNormalsPresent()
    {
        return normalsPresent;
    }

    public void setMeshID(int mesh_id)
    {
        this.mesh_id=mesh_id;
    }

    public ArrayList<CLHMFace> getFaces()
    {
        return myFaces;
    }

    /**
     * Recounts non-hole faces from zero, because the new list replaces the old one entirely.
     */
    public void setFaces(ArrayList<CLHMFace> faces)
    {
        this.numFaces=0;
        this.myFaces=faces;
        for(CLHMFace face:faces)
        {
            if(face.getHoleTo()==-1)
                numFaces++;
        }
    }

    public ArrayList<CLHNormal> getNormals()
    {
        return myNormals;
    }

    public void setNormals(ArrayList<CLHNormal> normals)
    {
        this.myNormals=normals;
    }

    public ArrayList<CLHMVertex> getVertices()
    {
        return myVertices;
    }

    public void setVertices(ArrayList<CLHMVertex> vertices)
    {
        this.myVertices=vertices;
    }

    public void addVertex(CLHMVertex vertex)
    {
        myVertices.add(vertex);
    }
    
    public void removeVertex(CLHMVertex vertex)
    {
        myVertices.remove(vertex);
    }
    
    public void addFace(CLHMFace face)
    {
        myFaces.add(face);
        if(face.getHoleTo()==-1)
            numFaces++;
    }
    
    public int getNumFaces()
    {
        return numFaces;
    }
    
    public void addNormal(CLHNormal normal)
    {
        myNormals.add(normal);
    }
    
    public void removeNormal(CLHNormal normal)
    {
        myNormals.remove(normal);
    }

    /**
     * Returns the same value as getMeshID, and setObjectId writes that same field.
     */
    @Override
    public int getObjectID()
    {
        return mesh_id;
    }

    @Override
    public int getBoundingBoxID()
    {
        return boundingBox.getBoxID();
    }

    @Override
    public String getLayerID()
    {
        return layer_id;
    }

    @Override
    public void setLayerID(String layer_id)
    {
        this.layer_id=layer_id;
    }

    @Override
    public int getMaterial()
    {
        return material;
    }

    @Override
    public void setMaterial(int material)
    {
        this.material=material;
    }

    @Override
    public void setColor(int color)
    {
        this.color=color;
    }

    @Override
    public int getColor()
    {
        return color;
    }

    /**
     * Sets colour and material in one call, with the same effect as calling setColor and
     * setMaterial.
     */
    @Override
    public void setAppearence(int color,int material)
    {
        this.color=color;
        this.material=material;
    }

    @Override
    public int getSamplingType()
    {
        return samplingType;
    }
    
    @Override
    public void setSamplingType(int type)
    {
        this.samplingType=type;
    }
    public boolean isNeedInversion()
    {
        return needInversion;
    }

    @Override
    public void setObjectId(int id)
    {
        this.mesh_id=id;
    }

    public void setNeedInversion(boolean needInversion)
    {
        this.needInversion=needInversion;
    }

    /**
     * Each vertex is first multiplied by rotateMatrix, then translation is added, then origin is
     * subtracted. For example, with no rotation, translation (2,0,0) and origin (1,0,0), the
     * vertex (1,0,0) becomes (2,0,0).
     */
    @Override
    public void updateSpatialPosition(float[] rotateMatrix,float[] translation,double[] origin)
    {
        // Skips all work, including the original surface, when there is no rotation and both
        // translation and origin are null or all zero.
        if(rotateMatrix==null&&(origin==null||origin[0]==0&&origin[1]==0&&origin[2]==0)&&(translation==null||translation[0]==0&&translation[1]==0&&translation[2]==0))
            return;
        for(CLHMVertex vertex:myVertices)
        {
            float[] coord=vertex.getCoord();
            if(rotateMatrix!=null)
                coord=CAlgebra.matrixVectorMult(rotateMatrix,coord);
            if(translation!=null)
            {
                coord[0]+=translation[0];
                coord[1]+=translation[1];
                coord[2]+=translation[2];
            }
            if(origin!=null)
            {
                coord[0]=(float)(coord[0]-origin[0]);
                coord[1]=(float)(coord[1]-origin[1]);
                coord[2]=(float)(coord[2]-origin[2]);
            }
            vertex.setX(coord[0]);
            vertex.setY(coord[1]);
            vertex.setZ(coord[2]);
        }
        // Translation and origin do not change directions, so normals are touched only when
        // normalsPresent is true and there is a rotation.
        if(normalsPresent&&rotateMatrix!=null)
        {
            // normals only take the linear part of the matrix, without translation
            float[] rtMatrix_linear=new float[rotateMatrix.length];
            for(int ii=0;ii<rtMatrix_linear.length;ii++)
            {
                rtMatrix_linear[ii]=rotateMatrix[ii];
            }
            // Elements 12 to 14 hold the translation, so rotateMatrix must have at least 15
            // entries here. The result is renormalized below in case the linear part also scales.
            rtMatrix_linear[12]=0;
            rtMatrix_linear[13]=0;
            rtMatrix_linear[14]=0;
            for(CLHMFace aFace:myFaces)
            {
                // Hole faces are skipped, so their normals are never rotated.
                if(aFace.isHole())
                    continue;
                float[] coord=aFace.getNormal().getCoord();
                coord=CAlgebra.matrixVectorMult(rtMatrix_linear,coord);
                coord=CAlgebra.normalize(coord);
                aFace.getNormal().setCoord(coord);
            }
        }
        // The surface receives the original arguments, including translation and origin, so it
        // undergoes the same full transform.
        if(getOriginalGeometry()!=null)
        {
            getOriginalGeometry().updateSpatialPosition(rotateMatrix,translation,origin);
        }
    }
    
    /**
     * Scales each vertex first and then subtracts the offset. For example, scale 0.001 and offset
     * (10,0,0) turn (5000,0,0) into (5,0,0) and then (-5,0,0). When global_invert is true,
     * vertices are left alone, but the original surface is still repositioned.
     */
    @Override
    public void reposition(float scale,double[] offset,boolean global_invert)
    {
        // Scale 1 with no offset, or an all-zero offset, is the identity, so nothing is done.
        if(scale==1&&(offset==null||offset[0]==0&&offset[1]==0&&offset[2]==0))
            return;
        if(!global_invert)
        {
            for(CLHMVertex vertex:myVertices)
            {
                float[] coord=vertex.getCoord();
                if(scale!=1)
                {
                    coord[0]*=scale;
                    coord[1]*=scale;
                    coord[2]*=scale;
                }
                if(offset!=null&&(offset[0]!=0||offset[1]!=0||offset[2]!=0))
                {
                    coord[0]=(float)(coord[0]-offset[0]);
                    coord[1]=(float)(coord[1]-offset[1]);
                    coord[2]=(float)(coord[2]-offset[2]);
                }
            }
        }
        if(getOriginalGeometry()!=null)
        {
            getOriginalGeometry().reposition(scale,offset);
        }
    }

    /**
     * Passes a scale of 1, so no scaling matrix is built.
     */
    @Override
    public void reposition(CVector3f offset,float[] rotation)
    {
        reposition(offset,rotation,1);
    }
    
    /**
     * Each vertex is transformed in a fixed order: scaled, then multiplied by the composed
     * rotation, then translated by offset. rotation must hold at least three angles, for the X, Y
     * and Z axes in that order.
     */
    public void reposition(CVector3f offset,float[] rotation,float scale)
    {
        CMat4 mat4_scale=null;
        if(scale!=1)
            mat4_scale=new CMat4().setToScaling(scale,scale,scale);
        CMat4 mat4_rotation=null;
        
        if(rotation!=null)
        {
            // rotation
            CMat4 mat4_x=new CMat4().setToRotation(new CVector3f(1,0,0),rotation[0]);
            CMat4 mat4_y=new CMat4().setToRotation(new CVector3f(0,1,0),rotation[1]);
            CMat4 mat4_z=new CMat4().setToRotation(new CVector3f(0,0,1),rotation[2]);
            // The three axis rotations are composed into one matrix once, so each vertex needs
            // only one rotation multiply.
            mat4_rotation=new CMat4().mul(mat4_x).mul(mat4_y).mul(mat4_z);
        }
        // A single scratch vector is reused for every vertex instead of allocating one per vertex.
        CVector3f tmp=new CVector3f();
        for(CLHMVertex vertex:myVertices)
        {
            // to cvector
            tmp.set(vertex.getCoord());
            if(mat4_scale!=null)
            {
                tmp.mul(mat4_scale);
            }
            if(mat4_rotation!=null)
            {
                tmp.mul(mat4_rotation);
            }
            if(offset!=null)
            {
                tmp.add(offset);
            }
            vertex.setX(tmp.x);
            vertex.setY(tmp.y);
            vertex.setZ(tmp.z);
        }
        // The surface receives the same offset, rotation and scale.
        if(getOriginalGeometry()!=null)
            getOriginalGeometry().reposition(offset,rotation,scale);
    }

    public boolean isEmpty()
    {
        return myVertices.isEmpty()||myFaces.isEmpty();
    }

    public boolean isCompressNormals()
    {
        return compressNormals;
    }

    public void setCompressNormals(boolean compressNormals)
    {
        this.compressNormals=compressNormals;
    }

    @Override
    public void setOriginalGeometry(CSGSurface surface)
    {
        this.originalGeometry=surface;
    }

    @Override
    public CSGSurface getOriginalGeometry()
    {
        return originalGeometry;
    }

    /**
     * Reads the quantitiesProperties field inherited from CLHObject, which CLHComponent iterates
     * when it merges quantities.
     */
    @Override
    public ArrayList<CLHCompositeProperty> getQuantitiesProperties()
    {
        return this.quantitiesProperties;
    }

    /**
     * Replaces the whole list rather than appending to it.
     */
    @Override
    public void addQuantityProperty(ArrayList<CLHCompositeProperty> quantities)
    {
        this.quantitiesProperties=quantities;
    }

}
