/*
 * Holds an indexed polygon mesh: face and vertex arrays, per-vertex and per-face normals, a
 * bounding box built on first use, an optional medial axis and an optional cached triangle list.
 * Vertices and faces are stored at the array slot given by their own ID, so the array constructors
 * must size the arrays before addVertex and addFace are called. Normals instead fill in order
 * through a running count. getDistance uses the medial axis or the bounding box depending on the
 * sampling type. explodeComplexVertices rewrites faces that have holes so they point at fresh
 * vertex copies added after the existing vertices.
 */
package selveria.c3d.graphics.core.hyper;

import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.common.CMedialAxis;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CHyperMesh extends CHyperObject implements Serializable{

    static final long serialVersionUID = 1L;
    
    private int meshId;
    private CHMFace[] faces;
    private CHMVertex[] vertices;
    private C3DNormal[] fnormals;
    private C3DNormal[] normals;
    /**
     * Next free slot for addNormal; the array constructors leave it at zero, and setNormals sets
     * it to the array length; being transient, it restarts at zero after deserialization.
     */
    private transient int numNormals = 0;
    private CBoundingBox box;
    private int samplingType;
    private CMedialAxis medialAxis;
    private String layerID;
    private boolean visible = true;
    private boolean vertexNormalsCalculated;
    /**
     * The cached flag is set by setCache only for a non-null list, but setCached can change it on
     * its own, so the flag and the list can disagree.
     */
    private ArrayList<CHMTriangle> triangles=null;
    private boolean cached = false;

    public int getMeshID() {
        return meshId;
    }

    public void setMeshID(int id) {
        meshId = id;
    }


    public CHyperMesh() {
    }

    
    /**
     * Normals stay null here, so isValid returns false until setNormals supplies one normal per
     * vertex.
     */
    public CHyperMesh (int meshID, int numSolids, int numFaces, int numVertices) {
        meshId = meshID;
        faces = new CHMFace[numFaces];
        vertices = new CHMVertex[numVertices];
    }
    
    /**
     * @param numSolids - not used
     */
    
    public CHyperMesh(int meshID, int numSolids, int numFaces,
            int numVertices, int numNormals) {
        meshId = meshID;
        faces = new CHMFace[numFaces];
        vertices = new CHMVertex[numVertices];
        this.normals = new C3DNormal[numNormals];
    }

    

   

    public CHMFace[] getFaces() {
        return faces;
    }

    public void setFaces(CHMFace[] faces) {
        this.faces = faces;
    }

    
    public C3DNormal[] getVerticesNormals() {
        return normals;
    }

    public void setNormals(C3DNormal[] normals) {
        this.normals = normals;
        // Passing null throws a NullPointerException on this line; the count becomes the full
        // length, so addNormal is meant for arrays sized by the five-argument constructor.
        numNormals = normals.length;
    }

    public void setNormalsCalculated(boolean isValid)
    {
        vertexNormalsCalculated=isValid;
    }
    
    public boolean getVertexNormalsCalcualted()
    {
        return vertexNormalsCalculated;
    }
    
    public CHMVertex[] getVertices() {
        return vertices;
    }

    public void setVertices(CHMVertex[] vertices) {
        this.vertices = vertices;
    }

    /**
     * The vertex ID is used directly as the index, so IDs must lie in 0..length-1; a duplicate ID
     * overwrites the earlier vertex.
     */
    public void addVertex(CHMVertex vertex) {
        vertices[vertex.getVertexID()] = vertex;
    }

    public void addFace(CHMFace face) {
        // The face ID is the array index, as in addVertex; an out-of-range ID throws
        // ArrayIndexOutOfBoundsException.
        faces[face.getFaceID()] = face;
    }

    public void addNormal(C3DNormal normal) {
        // Writes at the current count and then increments it, so normals fill slots 0, 1, 2 and so
        // on in call order.
        normals[numNormals++] = normal;
    }

    public int getBoundingBox() {
        return meshId;
    }

    public CBoundingBox getBox() {
        // The box is computed once from every vertex and then reused; replacing vertices later
        // does not refresh it unless setBox is called.
        if (box == null) {
            CBoundingBox box1 = new CBoundingBox();
            
            for(int z = 0; z < vertices.length; z++) {
                box1.checkBounding(vertices[z].getX(), vertices[z].getY(),
                                  vertices[z].getZ());
            }
            setBox(box1);
        }
        return box;
    }

    public void setBox(CBoundingBox box1) {
        this.box = box1;
    }

    public CMedialAxis getMedialAxis() {
        return this.medialAxis;
    }

    public void setMedialAxis(CMedialAxis medialAxis) {
        this.medialAxis = medialAxis;
    }

    /**
     *
     * @return layer id
     */
    
    public String getLayerID() {
        return this.layerID;
    }

    public void setLayerID(String ID) {
        this.layerID = ID;
    }

    public int getObjectID() {
        return meshId;
    }

    public CHMVertex getVertex(int id) {
        return vertices[id];
    }

    public CHMFace getFace(int id) {
        return faces[id];
    }

    public int getSamplingType() {
        return samplingType;
    }

    /**
     * Set the type of sampling used to compute distance.
     * @param type denotes  the sampling type.  
     */
    
    public void setSamplingType(int type) {
        samplingType = type;
    }

    public float getDistance() {
        // Sampling type 0 reads the medial axis and any other value reads the box field directly,
        // so the box must already exist through getBox or setBox.
        if(samplingType == 0)
            return medialAxis.getDistance();
        else
            return box.getMaxDistance();
    }
    
    /**
     * Returns whether the mesh is visible in the 3d space.
     * 
     * @return whether object is visble
     */
    
    public boolean isVisible()
    {
        return this.visible;
    }
    
    /**
     * Sets mesh as visible not not.
     * @param value denotes whether to make an object visible or not.
     */
    
    public void setVisible(boolean value)
    {
        this.visible = value;
    }

    public void setFnormals(C3DNormal[] fnormals) {
        this.fnormals = fnormals;
    }

    public C3DNormal[] getFaceNormals() {
        return fnormals;
    }

    /**
     * Linear scan over every vertex; the strict less-than keeps the first vertex on ties, and an
     * empty vertex array returns null.
     */
    public float[] getClosestVertex(float[] point)
    {
        float[] pos=null;
        float minDistance=Float.MAX_VALUE;
        float[] vertexPoint;
        float distance;
        for(CHMVertex vertex:vertices)
        {
            // A new array is built for each vertex, so the returned position is separate from the
            // vertex object.
            vertexPoint=new float[]{vertex.getX(),vertex.getY(),vertex.getZ()};
            distance=CAlgebra.computeLength(vertexPoint,point);
            
            if(distance<minDistance)
            {
                minDistance=distance;
                pos=vertexPoint;
            }
        }
        return pos;
    }

    public void setCache(ArrayList<CHMTriangle> cache) {
        this.triangles = cache;
        if(this.triangles!= null)
        {
            this.cached = true;
        }
    }

    public ArrayList<CHMTriangle> getCache() {
        return triangles;
    }

    public boolean isCached() {
        return this.cached;
    }

    public void setCached(boolean value)
    {
        this.cached = value;
    }

    /**
     * Gives every face with holes, and its holes, their own copies of the
     * vertices they use.
     */
    
    public void explodeComplexVertices()
    {
        // Serves as the ID and index of the next new vertex, so each copy's ID matches its
        // position in the grown array.
        int verticesArrayLength=vertices.length;
        CHMFace []faces=this.faces;
        CHMFace holeFace;
        ArrayList<CHMVertex> vertexList=null;
        CHMVertex [] nVertices;
        CHMVertex curVertex;
        //skip any odd instances
        if(faces==null||faces.length==0)
            return;
        
        for(CHMFace face:faces)
        {
            
            if(face.getNumHoles()==0)
            {
                continue;
            }
            
            // The list is created only when the first face with holes appears, so a mesh without
            // holes keeps its original vertex array.
            if(vertexList==null)
            {
                vertexList=new ArrayList(Arrays.asList(vertices));
            }
            int[] faceVertices=face.getVertices();
            if(faceVertices==null)
                continue;
            int[] nFaceVertices=new int[faceVertices.length];
            for (int i = 0; i < faceVertices.length; i++) {
                // Coordinates are read from the unchanged original array; it is replaced only
                // after the loop, so old indices stay valid throughout.
                curVertex=vertices[faceVertices[i]];
                vertexList.add(new CHMVertex(
                        verticesArrayLength,
                        curVertex.getX(),curVertex.getY(),curVertex.getZ()
                        ));
                // Example: with 8 vertices, a face using [0,1,2,3] becomes [8,9,10,11], and its
                // hole [4,5,6] becomes [12,13,14], which gives 15 vertices in all.
                nFaceVertices[i]=verticesArrayLength++;
                
            }
            face.setVertices(nFaceVertices);
            for(int z=0;z<face.getHoles().size();z++)
            {
                holeFace=face.getHoles().get(z);
                faceVertices=holeFace.getVertices();
                
                if(faceVertices==null)
                    continue;
                
                nFaceVertices=new int[faceVertices.length];
                for (int i = 0; i < faceVertices.length; i++) {
                    curVertex=vertices[faceVertices[i]];
                    vertexList.add(new CHMVertex(
                        verticesArrayLength,
                        curVertex.getX(),curVertex.getY(),curVertex.getZ()
                        ));
                    nFaceVertices[i]=verticesArrayLength++;
                }
                holeFace.setVertices(nFaceVertices);
            }
        }
        // Originals are kept, so faces without holes still point at them; the normals array is not
        // extended, so isValid compares it with the larger vertex count.
        if(vertexList!=null)
        {
            nVertices= new CHMVertex[vertexList.size()];
            vertexList.toArray(nVertices);
            this.setVertices(nVertices);
        }
    }
    
     public void setObjectId(int id) {
        meshId = id;
    }
     
     public boolean isValid()
     {
         if(this.normals==null)
             return false;
         if(this.vertices==null)
             return false;
         if(this.normals.length!=this.vertices.length)
             return false;
         return true;
     }
}
