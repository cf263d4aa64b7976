package selveria.c3d.graphics.core.hyper.HMS;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class of "face" i.e. geometric primitive
 *
 */

public class CHMFace implements Serializable{

    static final long serialVersionUID = 1L;
    //ID of "face"
    private int faceID;
    //Type of face
    private int faceType;
    //Vertices of face
    private int vertices[];
    //The number of vertices
    private int numVertices = 0;
    //Normal of face
    private int normal;
    //The face is concave
    private boolean concave = false;
    /**
     * Stays null until the first addHole or setHoles; numHoles is a separate counter kept next to
     * it.
     */
    private ArrayList<CHMFace> holes = null;
    private int numHoles = 0;

    /**
     * Leaves vertices null, so addVertex cannot be used until setVertices is called.
     */
    public CHMFace(){
        numVertices = 0;
        numHoles = 0;
    }

    /**
     * The array has room for numVertex entries while numVertices starts at zero; an add past that
     * capacity throws ArrayIndexOutOfBoundsException.
     */
    public CHMFace(int faceID, int faceType, int numVertex) {
        this.faceID = faceID;
        this.faceType = faceType;
        vertices = new int[numVertex];
        numHoles = 0;
    }

    /**
     * Getter of ID field
     */
    public int getFaceID() {
        return faceID;
    }

    /**
     * Setter of ID field
     *
     * @param faceID
     *                ID of face
     */
    public void setFaceID(int faceID) {
        this.faceID = faceID;
    }

    /**
     * Getter of number ID vertices
     */
    public int[] getVertices() {
        return vertices;
    }

    /**
     * Setter of number ID vertices
     *
     * @param vertices
     *                number ID vertices
     */
    public void setVertices(int vertices[]) {
        this.vertices = vertices;
        // The count follows the new array's length; a null array throws NullPointerException here.
        this.numVertices = this.vertices.length;
    }

    /**
     * Getter of number ID normal
     */
    public int getNormal() {
        return normal;
    }

    /**
     * Setter of number ID normal
     *
     * @param normal
     *                number ID normal
     */
    public void setNormal(int normal) {
        this.normal = normal;
    }

    /**
     * adds vertex to polygon
     *
     * @param vertex
     */
    public void addVertex(int vertex){
        // Appends at the next free slot: with room for four and three already added, the next
        // vertex goes to index 3.
        vertices[numVertices] = vertex;
        numVertices++;
    }

    /**
     * The count rises on every call, even when that slot was written before.
     */
    public void addVertex(int numArray, int vertex){
        vertices[numArray] = vertex;
        numVertices++;
    }

    public void addHole(CHMFace hole){
        if (holes == null)
            holes = new ArrayList<>();
        holes.add(hole);
        numHoles++;
    }

    public void removeHole(CHMFace hole){
        holes.remove(hole);
        // The counter drops by one on every call, whether or not the hole was in the list.
        numHoles--;
    }

    /**
     * Getter of type of face
     */
    public int getFaceType(){
        return faceType;
    }

    public void setFaceType(int faceType){
        this.faceType = faceType;
    }

    public boolean isConcave() {
        return concave;
    }

    public void setConcave(boolean concave) {
        this.concave = concave;
    }

    public CHMFace getHole(int id){
        // Returns the first hole with a matching ID, or null when none matches.
        if (holes == null)
            return null;
        for (CHMFace hole : holes)
            if (hole.getFaceID() == id)
                return hole;
        return null;
    }

    public ArrayList<CHMFace> getHoles() {
        return holes;
    }

    public void setHoles(ArrayList<CHMFace> holes) {
        this.holes = holes;
        // The counter is recomputed from the list; a null list resets it to zero.
        if (this.holes != null)
            numHoles = this.holes.size();
        else
            numHoles = 0;
    }

    public int getNumHoles() {
        return numHoles;
    }

    /**
     * Sets the counter alone; the holes list is left as it is. setNumVertices works the same way
     * for the vertex array.
     */
    public void setNumHoles(int numHoles) {
        this.numHoles = numHoles;
    }

    public int getNumVertices(){
        return numVertices;
    }
    public void setNumVertices(int numVertices){
        this.numVertices = numVertices;
    }
}
