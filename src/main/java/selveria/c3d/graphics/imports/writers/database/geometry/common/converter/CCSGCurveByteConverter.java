/*
 * Serializes CSG curve objects into a byte stream. writeCSGCurve is the single public entry: it
 * wraps every curve in start and end markers and dispatches on runtime type to a private writer
 * that emits a type tag followed by that curve's fields in a fixed order. Primitives go through
 * CPrimitiveToByteConverter, and collections are prefixed with an int count, written as 0 when the
 * list is null. Poly curves and trimmed curves call back into writeCSGCurve for their children, so
 * nested curves carry their own markers, while contours inside loops and trim curves inside trim
 * loops are written directly with only their type tag. The only state is the caller's output
 * stream, and the field order here is the format, so a reader must consume bytes in the same
 * sequence.
 */
package selveria.c3d.graphics.imports.writers.database.geometry.common.converter;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGTriangle;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CPTrimCurve;
import selveria.c3d.graphics.core.cad.csg.curve.CPTrimLoop;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.csg.curve.CSGBSpline;
import selveria.c3d.graphics.core.cad.csg.curve.CSGEllipse;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolyCurve;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolyline;
import selveria.c3d.graphics.core.cad.csg.curve.CSGTrimmedCurve;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;
import com.selveria.c3d.graphics.export.c3dx.converter.ICSGObjectsIdentifiers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds no state; every method is static and appends to the stream it is given.
 */
public class CCSGCurveByteConverter {
    
    /**
     * Type checks run in the order shown and the first match wins, so a curve that is an instance
     * of two listed types is written by the earlier branch. A curve matching none of them produces
     * just the start and end markers with nothing between.
     */
    public static void writeCSGCurve(CSGCurve curve, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        // each curve is enclosed between a start and an end marker byte
        output.write(ICSGObjectsIdentifiers.START_CURVE_CODE);
        if (curve instanceof CSGArc) {
            writeArc((CSGArc) curve, output);
        } else if (curve instanceof CSGBSpline) {
            writeBSpline((CSGBSpline) curve, output);
        } else if (curve instanceof CSGContour) {
            writeContour((CSGContour) curve, output);
        } else if (curve instanceof CSGEllipse) {
            writeEllipse((CSGEllipse) curve, output);
        } else if (curve instanceof CSGLoops) {
            writeLoops((CSGLoops) curve, output);
        } else if (curve instanceof CSGPointStringBasedCurve) {
            // Polygon and polyline both take this branch; the subtype byte is chosen inside
            // writePointBasedCurve.
            writePointBasedCurve((CSGPointStringBasedCurve) curve, output);
        } else if (curve instanceof CSGPolyCurve) {
            writePolyCurve((CSGPolyCurve) curve, output);
        } else if (curve instanceof CSGTriangle) {
            writeTriangle((CSGTriangle) curve, output);
        } else if (curve instanceof CSGTrimmedCurve) {
            writeTrimmedCurve((CSGTrimmedCurve) curve, output);
        } else if (curve instanceof CPTrimCurve) {
            writeCPTrimCurve((CPTrimCurve) curve, output);
        } else if (curve instanceof CPTrimLoop) {
            writeCPTrimLoop((CPTrimLoop) curve, output);
        }
        // Written after the body, so for nested curves the inner end marker precedes the outer
        // one.
        output.write(ICSGObjectsIdentifiers.END_CURVE_CODE);
    }
    
    /**
     * Layout: arc tag, radius, start angle, end angle, tagged quaternion, translation as three
     * floats, resolution int, inverse flag, then the optional tagged matrix.
     */
    private static void writeArc(CSGArc arc, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_ARC_CODE);
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(arc.getRadius()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(arc.getSAngle()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(arc.getEAngle()));
        writeQuaternion(arc.getQuaternion(), output);
        // A null translation writes no bytes here, so the three floats are simply absent.
        writeFloatVector(arc.getTranslationVector(), output);
        output.write(CPrimitiveToByteConverter.convertIntToBytes(arc.getResolution()));
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(arc.isInverse()));
        // Comes last because writeMatrix omits everything, tag included, when the matrix is null.
        writeMatrix(arc.getMatrix(), output);        
    }
    
    /**
     * Order and knot count are written as given, followed by the knot array's own length as a
     * separate int, so a reader sizes the knot list from the third int, not the second. Example:
     * order 3, knot count 7 and a seven-entry knot vector give ints 3, 7, 7 and then seven
     * doubles.
     */
    private static void writeBSpline(CSGBSpline spline, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_BSPLINE_CODE);
        output.write(CPrimitiveToByteConverter.convertIntToBytes(spline.getOrder()));
        output.write(CPrimitiveToByteConverter.convertIntToBytes(spline.getKnotCount()));
        output.write(CPrimitiveToByteConverter.convertIntToBytes(spline.getKnotVector().length));
        writeDoubleVector(spline.getKnotVector(), output);
        // Control points follow as a count and then three floats per point; a null list writes
        // count 0 and no points.
        ArrayList<CVector3f> points = spline.getControlPoints();
        if (points != null) {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(points.size()));
            for (int i = 0; i < points.size(); i++) {
                writeVector3F(points.get(i), output);
            }
        } else {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }
    
    /**
     * Layout: contour tag, vertex count, then x, y, z floats per vertex with no per-vertex tag.
     */
    private static void writeContour(CSGContour contour, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_CONTOUR_CODE);
        ArrayList<CSGVertex> vertices = contour.getVertices();
        if (vertices != null) {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(vertices.size()));
            for (int i = 0; i < vertices.size(); i++) {
                writeVertex(vertices.get(i), output);
            }
        } else {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }
    
    /**
     * Same layout as writeArc except that two radii replace the single radius, so a reader must
     * branch on the tag before reading the first float.
     */
    private static void writeEllipse(CSGEllipse ellipse, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_ELLIPSE_CODE);
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(ellipse.getRadius1()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(ellipse.getRadius2()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(ellipse.getSAngle()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(ellipse.getEAngle()));
        writeQuaternion(ellipse.getQuaternion(), output);
        writeFloatVector(ellipse.getTranslationVector(), output);
        output.write(CPrimitiveToByteConverter.convertIntToBytes(ellipse.getResolution()));
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(ellipse.isInverse()));
        writeMatrix(ellipse.getMatrix(), output);
    }
    
    /**
     * Resolution precedes the contour count. Each contour goes through writeContour directly, so
     * it carries its own contour tag but no start or end curve markers.
     */
    private static void writeLoops(CSGLoops loops, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_LOOPS_CODE);
        output.write(CPrimitiveToByteConverter.convertIntToBytes(loops.getResolution()));
        ArrayList<CSGContour> contours = loops.getContours();
        if (contours != null) {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(contours.size()));
            for (int i = 0; i < contours.size(); i++) {
                writeContour(contours.get(i), output);
            }
        } else {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }
    
    /**
     * Writes the point-string-based tag, then a subtype tag. Polygon is tested first; a subclass
     * that is neither polygon nor polyline writes no subtype byte and goes straight to the point
     * string.
     */
    private static void writePointBasedCurve(CSGPointStringBasedCurve curve, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_POINTSTRING_BASED_CODE);
        if (curve instanceof CSGPolygon) {
            output.write(ICSGObjectsIdentifiers.CSG_POLYGON_CODE);
        } else if (curve instanceof CSGPolyline) {
            output.write(ICSGObjectsIdentifiers.CSG_POLYLINE_CODE);
        }
        writeCSGPointString(curve.getPointString(), output);
    }
    
    /**
     * Layout: tag, segment-connection flag, closed flag, one float, then a sub-curve count and
     * each sub-curve.
     */
    private static void writePolyCurve(CSGPolyCurve curve, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_POLYCURVE_CODE);
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(curve.isCorrectSegmentConnections()));
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(curve.isClosed()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(curve.getSpatialE()));
        
        CSGCurve[] subCurves = curve.getCurves();
        output.write(CPrimitiveToByteConverter.convertIntToBytes(subCurves.length));
        for (int i = 0; i < subCurves.length; i++) {
            // Going through the public entry wraps each sub-curve in its own start and end
            // markers, and a sub-curve may itself be a poly curve.
            writeCSGCurve(subCurves[i], output);
        }
    }
    
    /**
     * Exactly the first three vertices are read, so a list with fewer than three throws
     * IndexOutOfBoundsException.
     */
    private static void writeTriangle(CSGTriangle triangle, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        // Only vertex coordinates are stored, nine floats in total, with no count because the
        // number is fixed.
        output.write(ICSGObjectsIdentifiers.CSG_TRIANGLE_CODE);
        ArrayList<CSGVertex> vertices = triangle.getVertices();
        writeFloatVector(vertices.get(0).getCoord(), output);
        writeFloatVector(vertices.get(1).getCoord(), output);
        writeFloatVector(vertices.get(2).getCoord(), output);
    }
    
    /**
     * Both trim parameters come first, then the two trim points, then three flags; the base curve
     * is written last.
     */
    private static void writeTrimmedCurve(CSGTrimmedCurve curve, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_TRIMMED_CURVE_CODE);
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(curve.getTrim1()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(curve.getTrim2()));
        writeFloatVector(curve.getTrim1Point(), output);
        writeFloatVector(curve.getTrim2Point(), output);
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(curve.isTrim1Parametric()));
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(curve.isTrim2Parametric()));
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(curve.isCCW()));
        // Recursive call, so the base curve's markers and type tag appear nested inside this
        // curve's bytes.
        writeCSGCurve(curve.getBaseCurve(), output);
    }
    
    /**
     * Same header as writeBSpline (order, knot count, knot array length, knots), but control
     * points go through writeVector3D and are written as doubles rather than floats.
     */
    private static void writeCPTrimCurve(CPTrimCurve curve, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CP_TRIM_CURVE_CODE);
        output.write(CPrimitiveToByteConverter.convertIntToBytes(curve.getOrder()));
        output.write(CPrimitiveToByteConverter.convertIntToBytes(curve.getKnotCount()));
        output.write(CPrimitiveToByteConverter.convertIntToBytes(curve.getKnotVector().length));
        writeDoubleVector(curve.getKnotVector(), output);
        ArrayList<CVector3d> points = curve.getControlPoints();
        if (points != null) {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(points.size()));
            for (int i = 0; i < points.size(); i++) {
                writeVector3D(points.get(i), output);
            }
        } else {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }
    
        /**
         * Hole flag, then a count and each trim curve. Trim curves are written by writeCPTrimCurve
         * directly, so each starts with its own tag but has no curve markers.
         */
        private static void writeCPTrimLoop(CPTrimLoop loop, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CP_TRIM_LOOP_CODE);
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(loop.isHole()));
        ArrayList<CPTrimCurve> trimCurves = loop.getTrimCurves();
        if (trimCurves != null) {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(trimCurves.size()));
            for (int i = 0; i < trimCurves.size(); i++) {
                writeCPTrimCurve(trimCurves.get(i), output);
            }
        } else {
            output.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }
    
    /**
     * The count comes from getNumPoints and the loop uses it instead of the array length, so the
     * array must hold at least that many entries and any beyond it are not written. Example:
     * numPoints 4 with a ten-slot array writes the tag, reverse flag, int 4, then twelve floats.
     */
    private static void writeCSGPointString(CSGPointString pointString, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.CSG_POINTSTRING_CODE);
        output.write(CPrimitiveToByteConverter.convertBooleanToByte(pointString.isReverse()));
        output.write(CPrimitiveToByteConverter.convertIntToBytes(pointString.getNumPoints()));
        CSGVertex[] points = pointString.getPoints();
        for (int i = 0; i < pointString.getNumPoints(); i++) {
            writeFloatVector(points[i].getCoord(), output);
        }
    }
    
    /**
     * Writes x, y, z as three floats with no tag; a null vertex writes nothing.
     */
    private static void writeVertex(CSGVertex vertex, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (vertex == null) {
            return;
        }
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(vertex.getX()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(vertex.getY()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(vertex.getZ()));
    }
    
    /**
     * Tag first, then components in x, y, z, w order.
     */
    private static void writeQuaternion(CQuaternion quaternion, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        output.write(ICSGObjectsIdentifiers.QUATERNION_CODE);
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(quaternion.getX()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(quaternion.getY()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(quaternion.getZ()));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(quaternion.getW()));
    }
    
    /**
     * Needs at least three entries; only the first three are written, longer arrays are cut off,
     * and a null array writes nothing.
     */
    private static void writeFloatVector(float[] vector, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (vector == null) {
            return;
        }
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(vector[0]));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(vector[1]));
        output.write(CPrimitiveToByteConverter.convertFloatToBytes(vector[2]));
    }
    
    /**
     * Writes every element as a double with no length prefix, so callers write the length
     * beforehand, as the knot writers do.
     */
    private static void writeDoubleVector(Double[] vector, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.length; i++) {
            output.write(CPrimitiveToByteConverter.convertDoubleToBytes(vector[i].doubleValue()));
        }
    }
    
    /**
     * Primitive overload with the same unprefixed layout.
     */
    private static void writeDoubleVector(double[] vector, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.length; i++) {
            output.write(CPrimitiveToByteConverter.convertDoubleToBytes(vector[i]));
        }
    }
    
    /**
     * Layout: matrix tag, int length, then every entry as a float. Example: a 16-entry matrix
     * writes the tag, int 16 and sixteen floats; a null matrix writes no bytes, not even the tag.
     */
    private static void writeMatrix(float[] matrix, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (matrix == null || matrix.length < 0) {
            return;
        }
        output.write(ICSGObjectsIdentifiers.MATRIX_CODE);
        output.write(CPrimitiveToByteConverter.convertIntToBytes(matrix.length));
        for (int i = 0; i < matrix.length; i++) {
            output.write(CPrimitiveToByteConverter.convertFloatToBytes(matrix[i]));
        }
    }
    
    /**
     * Coordinates go out as doubles with no tag or count; a null vector writes nothing.
     */
    private static void writeVector3D(CVector3d vector, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (vector == null) {
            return;
        }
        writeDoubleVector(vector.getCoord(), output);
    }
    
    /**
     * Float counterpart of writeVector3D: three floats via writeFloatVector, nothing for null.
     */
    private static void writeVector3F(CVector3f vector, ByteArrayOutputStream output) throws CCSGConverterException, IOException {
        if (vector == null) {
            return;
        }
        writeFloatVector(vector.getCoord(), output);
    }
}
