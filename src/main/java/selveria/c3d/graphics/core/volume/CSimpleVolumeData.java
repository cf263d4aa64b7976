/*
 * Holds a volume tagged BOX, given by two corner points and an angle, and writes it out as CSV
 * text. The corners and the angle arrive through the full constructor, the setters or setProperty.
 * In setProperty, vertex index 0 sets x1/y1/z1, index 1 sets x2/y2/z2, and an angle row takes its
 * value from c. serialize always writes three rows, two vertex rows and then one angle row. Their
 * fields line up with setProperty's type, index and a, b, c arguments.
 */
package selveria.c3d.graphics.core.volume;

public class CSimpleVolumeData extends CVolumeData {

    /**
     * The coordinates are boxed Float and start null until set, while angle starts at 0.
     */
    private Float x1;
    private Float x2;
    private Float y1;
    private Float y2;
    private Float z1;
    private Float z2;

    private Float angle = 0f;

    public CSimpleVolumeData() {
    }

    public CSimpleVolumeData(String desc, String className, String componentId) {
        this.setDesc(desc);
        this.setClassName(className);
        // The ID is built the same way as the name part that getName cuts after the first colon,
        // so "Room" and "A1" give "Room:A1" and the name "A1".
        this.setComponentID(className + ":" + componentId);
    }

    public CSimpleVolumeData(String desc, String className,
            String component, Float x1, Float y1, Float z1,
            Float x2, Float y2, Float z2, Float angle) {
        this.setDesc(desc);
        this.setClassName(className);
        this.setComponentID(className + ":" + component);
        this.setX1(x1);
        this.setY1(y1);
        this.setZ1(z1);
        this.setX2(x2);
        this.setY2(y2);
        this.setZ2(z2);
        // Each boxed argument is stored as given, so a null passed in stays null until a setter or
        // setProperty replaces it.
        this.setAngle(angle);
    }

    @Override
    public void setProperty(String type, int index, float a, float b, float c) {
        if (type.equalsIgnoreCase(TYPE_VERTEX)) {
            // Only indices 0 and 1 are used, and any other index leaves the corners unchanged.
            if (index == 0) {
                this.setX1(a);
                this.setY1(b);
                this.setZ1(c);
            } else if (index == 1) {
                this.setX2(a);
                this.setY2(b);
                this.setZ2(c);
            }
        } else if (type.equalsIgnoreCase(TYPE_ANGLE)) {
            // The angle is read from c rather than a, which matches serialize placing it as the
            // third value after two zeros.
            this.setAngle(c);
        }
    }

    public Float getX1() {
        return x1;
    }

    public void setX1(Float x1) {
        this.x1 = x1;
    }

    public Float getX2() {
        return x2;
    }

    public void setX2(Float x2) {
        this.x2 = x2;
    }

    public Float getY1() {
        return y1;
    }

    public void setY1(Float y1) {
        this.y1 = y1;
    }

    public Float getY2() {
        return y2;
    }

    public void setY2(Float y2) {
        this.y2 = y2;
    }

    public Float getZ1() {
        return z1;
    }

    public void setZ1(Float z1) {
        this.z1 = z1;
    }

    public Float getZ2() {
        return z2;
    }

    public void setZ2(Float z2) {
        this.z2 = z2;
    }

    public Float getAngle() {
        return angle;
    }

    public void setAngle(Float angle) {
        this.angle = angle;
    }

    public String serialize() {
        CSVStringBuidler sb = new CSVStringBuidler();
        //vertex 0
        sb.append("BOX");
        sb.append(this.getClassName());
        sb.append(this.getName());
        //property
        sb.append(TYPE_VERTEX);
        //index
        sb.append("0");
        //value
        sb.append(this.getX1());
        sb.append(this.getY1());
        sb.appendN(this.getZ1());
        //vertex 1
        sb.append("BOX");
        sb.append(this.getClassName());
        sb.append(this.getName());
        //property
        sb.append(TYPE_VERTEX);
        //index
        sb.append("1");
        //value
        sb.append(this.getX2());
        sb.append(this.getY2());
        sb.appendN(this.getZ2());
        //angle
        sb.append("BOX");
        sb.append(this.getClassName());
        sb.append(this.getName());
        //property
        sb.append(TYPE_ANGLE);
        //index
        sb.append("0");
        //value
        sb.append("0");
        sb.append("0");
        // Because put appends without a separator, the text ends with no newline, and with the
        // default angle the last row reads BOX,Room,A1,angle,0,0,0,0.0.
        sb.put(this.getAngle());//angle is stored as z
        return sb.getString();
    }

    /**
     * append writes a value and a comma, appendN a value and a newline, and put writes the value
     * alone.
     */
    private class CSVStringBuidler {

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
