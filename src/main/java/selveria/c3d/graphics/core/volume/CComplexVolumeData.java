/*
 * Holds a volume outline as a list of vertices in the XY plane, with its height kept separately as
 * a min/max Z range, and writes it out as CSV text. Vertices come in through the array
 * constructor, addVertex or setProperty, and those paths always give them z 0. serialize writes
 * one row per vertex and then a single range row. Each row holds a shape tag, class name, name,
 * property type, index and three values, in the same order as setProperty's arguments.
 */
package selveria.c3d.graphics.core.volume;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;

import java.util.ArrayList;

public class CComplexVolumeData extends CVolumeData {

    private ArrayList<CSGVertex> vertices;
    private float minZ = 0.0f;
    private float maxZ = 1.0f;

    public CComplexVolumeData(String desc, String className, String componentId) {
        this.setDesc(desc);
        this.setClassName(className);
        // getName returns the part after the first colon, so className "Room" and componentId "A1"
        // give the ID "Room:A1", which reads back as the name "A1".
        this.setComponentID(className + ":" + componentId);
    }

    public CComplexVolumeData(String desc, String className, String component, int vertexCount, Float[] x, Float[] y) {
        this(desc, className, component);

        //set z range
        this.setMinZ(minZ);
        this.setMaxZ(maxZ);
        
        // x[i] and y[i] are read for each i below vertexCount, so both arrays need at least that
        // many entries, and each entry is unboxed to float, so a null entry throws.
        for (int i = 0; i < vertexCount; i++) {
            this.addVertex(x[i], y[i]);
        }
    }
    
    public void setVertices(ArrayList<CSGVertex> v) {
        this.vertices = v;
    }
    
    public ArrayList<CSGVertex> getVertices() {
        return this.vertices;
    }
    
    public int getVertexCount() {
        // vertices stays null until a vertex is added or setVertices runs, so calling this before
        // then throws.
        return this.vertices.size();
    }

    public void addVertex(float x, float y) {
        if (this.vertices == null) {
            this.vertices = new ArrayList<CSGVertex>();
        }
        this.vertices.add(new CSGVertex(x, y, 0f));
    }
    
    @Override
    public void setProperty(String type, int index, float a, float b, float c) {
        if (type.equalsIgnoreCase(TYPE_VERTEX)){
            if (this.vertices == null) {
                this.vertices = new ArrayList<CSGVertex>();
            }
            // ArrayList.add(index, ...) inserts at that position and shifts later vertices up, so
            // index must lie between 0 and the current size; c is ignored and z is set to 0.
            this.vertices.add(index, new CSGVertex(a, b, 0f));
        } else if (type.equalsIgnoreCase(TYPE_ZRANGE)){
            //set the min and max z ranges
            this.setMinZ(a);
            // A range row takes a as the minimum and b as the maximum and ignores c, and a type
            // other than vertex or range changes nothing.
            this.setMaxZ(b);
        }
    }
    
    public float getMinZ() {
        return this.minZ;
    }
    
    public float getMaxZ() {
        return this.maxZ;
    }
    
    public void setMinZ(float z) {
        this.minZ = z;
    }
    
    public void setMaxZ(float z) {
        this.maxZ = z;
    }
    
    public String serialize() {
        CSVStringBuidler sb = new CSVStringBuidler();
        Integer i0 = 0;
        
        //vertices
        for (int i = 0; i < this.getVertexCount(); i++) {
            //shape info
            sb.append("COMPLEX");
            sb.append(this.getClassName());
            sb.append(this.getName());
            //property
            sb.append(TYPE_VERTEX);
            //index
            sb.append(i);
            //value        
            sb.append(this.getVertices().get(i).getX());
            sb.append(this.getVertices().get(i).getY());
            // A vertex row reads, for example, COMPLEX,Room,A1,vertex,0,1.0,2.0,0.0 followed by a
            // newline.
            sb.appendN(this.getVertices().get(i).getZ());
        }

        //set the min and max z ranges at index 0
        sb.append("COMPLEX");
        sb.append(this.getClassName());
        sb.append(this.getName());
        //property
        sb.append(TYPE_ZRANGE);
        //index
        sb.append(i0);
        //value
        sb.append(this.getMinZ());
        sb.append(this.getMaxZ());
        
        // put adds the bare 0 for the unused third value with no newline, so with the default
        // range the text ends with COMPLEX,Room,A1,range,0,0.0,1.0,0.
        sb.put(i0);
        
        return sb.getString();
    }
    
    /**
     * append writes a value and a comma, appendN a value and a newline, and put the value with no
     * separator; append and appendN call toString, so they throw on null.
     */
    class CSVStringBuidler {

        StringBuilder sb;

        public CSVStringBuidler() {
            sb = new StringBuilder();
        }

        public void append(Object s) {
            sb.append(s.toString());
            sb.append(",");
        }

        public void appendN(Object s) {
            sb.append(s.toString());
            sb.append("\n");
        }

        public void put(Object s) {
            sb.append(s);
        }

        public String getString() {
            return sb.toString();
        }
    }
    
}
