package selveria.c3d.cloud.common.transaction.base;

import java.util.ArrayList;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Converts a list of three floats to and from the x, y and z attributes of a node.
 */
class XYZFloatListConverter implements Converter<ArrayList<Float>> {

    private static final String X_ATTRIBUTE = "x";
    private static final String Y_ATTRIBUTE = "y";
    private static final String Z_ATTRIBUTE = "z";

    /**
     * Reads the x, y and z attributes into indexes 0, 1 and 2, in that order. A missing attribute,
     * or one that is not a float, makes this throw.
     */
    @Override
    public ArrayList<Float> read(final InputNode inputNode) throws Exception {
        final ArrayList<Float> xyzFloatList = new ArrayList<Float>();

        xyzFloatList.add(Float.parseFloat(inputNode.getAttribute(X_ATTRIBUTE).getValue()));
        xyzFloatList.add(Float.parseFloat(inputNode.getAttribute(Y_ATTRIBUTE).getValue()));
        xyzFloatList.add(Float.parseFloat(inputNode.getAttribute(Z_ATTRIBUTE).getValue()));

        return xyzFloatList;
    }

    /**
     * Needs at least three elements and ignores any beyond index 2. Each value is written in
     * Float's string form, so 1.5f becomes "1.5", which read parses back.
     */
    @Override
    public void write(final OutputNode node, final ArrayList<Float> xyzFloatList) throws Exception {
        // remove extra attribute left by simple-xml
        node.getAttributes().remove("length");

        // write x, y and z attributes
        node.setAttribute(X_ATTRIBUTE, "" + xyzFloatList.get(0));
        node.setAttribute(Y_ATTRIBUTE, "" + xyzFloatList.get(1));
        node.setAttribute(Z_ATTRIBUTE, "" + xyzFloatList.get(2));
    }
}
