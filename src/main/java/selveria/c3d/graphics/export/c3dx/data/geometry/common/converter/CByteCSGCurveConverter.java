/*
 * Rebuilds a CSGCurve tree from a tagged binary stream in an IByteBuffer. The public entry point
 * expects a start-curve tag byte, then readCurve reads a type byte and hands off to a reader for
 * that curve type, and one more byte is consumed after the body. Composite readers (poly curve,
 * trimmed curve) call the public entry point again for each child, so every nested curve carries
 * its own start tag and trailing byte. The buffer position is the only shared state, so every
 * reader must take its fields in exactly the order they were written; each failed tag check raises
 * CCSGConverterException.
 */
package selveria.c3d.graphics.export.c3dx.data.geometry.common.converter;

import selveria.c3d.core.i18n.CI18n;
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
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.core.common.CImportExportException;
import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;
import com.selveria.c3d.graphics.export.c3dx.converter.ICSGObjectsIdentifiers;

import java.util.ArrayList;

/**
 * This utility class is responsible to parse and convert geometry bytes into {@link CSGCurve}.
 */
public class CByteCSGCurveConverter {

    /**
     * Utility method to read and convert specific geometry data type to {@link CSGCurve}.
     * @param buffer buffer of geometry raw data
     * @return A {@link CSGCurve} object
     * @throws CCSGConverterException if the curve data could not be read
     */
    public static CSGCurve convertBytesToCSGCurve(IByteBuffer buffer) throws CCSGConverterException{
        CSGCurve curve;
        // The first byte frames the curve; only START_CURVE_CODE leads on to reading a body.
        byte b = buffer.get();
        switch (b) {
        case ICSGObjectsIdentifiers.START_CURVE_CODE:
            curve = readCurve(buffer);
            buffer.get(); //consume the trailing tag byte
            break;
        // END_CURVE_CODE and any unknown byte both leave curve null, which falls through to the
        // exception below.
        case ICSGObjectsIdentifiers.END_CURVE_CODE:
        default:
            curve = null;
        }

        // A null can also come from readCurve when the type byte is not recognized, so an unknown
        // curve type is reported with the same "START CURVE" message.
        if (curve != null)
            return curve;
        else {
            CCSGConverterException exception = new CCSGConverterException();
            exception.setMessage(CI18n.getString("File Corrupted: \"START CURVE\" not found."));
            throw exception;
        }
    }

    /**
     * Reads the type byte that follows the start tag and calls the matching reader, which consumes
     * the rest of the body; an unrecognized code returns null and leaves the buffer just past that
     * byte.
     */
    private static CSGCurve readCurve(IByteBuffer buffer) throws CCSGConverterException {
        byte b = buffer.get();
        CSGCurve curve;
        switch (b) {
        case ICSGObjectsIdentifiers.CSG_CONTOUR_CODE:
            curve = readContour(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_LOOPS_CODE:
            curve = readLoops(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_POLYCURVE_CODE:
            curve = readPolyCurve(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_TRIMMED_CURVE_CODE:
            curve = readCSGTrimmedCurve(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_TRIANGLE_CODE:
            curve = readTriangle(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_ARC_CODE:
            curve = readArc(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_ELLIPSE_CODE:
            curve = readEllipse(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_BSPLINE_CODE:
            curve = readBSpline(buffer);
            break;
        case ICSGObjectsIdentifiers.CP_TRIM_LOOP_CODE:
            curve = readCPTrimLoop(buffer);
            break;
        case ICSGObjectsIdentifiers.CSG_POINTSTRING_BASED_CODE:
            curve = readPointBasedCurve(buffer);
            break;
        case ICSGObjectsIdentifiers.CP_TRIM_CURVE_CODE:
            curve = readCPTrimCurve(buffer);
            break;
        default:
            curve = null;
        }
        return curve;
    }

    /**
     * Layout: radius, start angle, sweep angle (4-byte floats), a 16-byte quaternion, a 12-byte
     * location, a 4-byte int resolution, a 1-byte boolean, then a tagged matrix. That is 45 bytes
     * before the matrix; a 16-value matrix adds 1 + 4 + 64 = 69 more, for 114 in all.
     */
    private static CSGArc readArc(IByteBuffer buffer) throws CCSGConverterException {
        float radius, startAngle, sweepAngle;
        CQuaternion orientation;
        float loc[];
        int resolution;
        boolean inverse;
        float[] matrix;

        radius = readFloat(buffer);
        startAngle = readFloat(buffer);
        sweepAngle = readFloat(buffer);
        orientation = readQuaternion(buffer);
        loc = read3FVector(buffer);
        resolution = readInt(buffer);
        inverse = readBoolean(buffer);
        matrix = readMatrix(buffer);

        // Only radius, angles, orientation and location go to the constructor; resolution, inverse
        // flag and matrix are applied afterwards through setters.
        CSGArc arc = new CSGArc(radius, startAngle, sweepAngle, orientation, loc);
        arc.setResolution(resolution);
        arc.setInverse(inverse);
        arc.setMatrix(matrix);

        return arc;
    }

    /**
     * Field order is degree, declared control-point count, knot count, the knots as 8-byte
     * doubles, then a second control-point count that drives the loop. Control points are 12-byte
     * float vectors, unlike the double vectors in readCPTrimCurve.
     */
    private static CSGBSpline readBSpline(IByteBuffer buffer) throws CCSGConverterException {
        int degree, numKnots, numControlPts, controlPtCount;
        Double knots[];
        ArrayList<CVector3f> controlPts;
        degree = readInt(buffer);
        numControlPts = readInt(buffer);
        numKnots = readInt(buffer);
        knots = readKnots(buffer, numKnots);
        // The list length follows this second count, while the constructor receives the first
        // count as read, so the two values are never compared here.
        controlPtCount = readInt(buffer);
        controlPts = new ArrayList<CVector3f>();
        for (int i=0; i < controlPtCount; i++)
            controlPts.add(readVector3F(buffer));
        return new CSGBSpline(degree, numControlPts, knots, controlPts);
    }

    /**
     * An int count followed by that many 12-byte vertices, with no tag per vertex; three vertices
     * take 4 + 36 = 40 bytes, and a zero or negative count gives an empty contour.
     */
    private static CSGContour readContour(IByteBuffer buffer) throws CCSGConverterException {
        int vtxCount;
        ArrayList<CSGVertex> vtxList;
        vtxCount = readInt(buffer);
        vtxList = new ArrayList<CSGVertex>();
        for (int i=0; i < vtxCount; i++)
            vtxList.add(readVertex(buffer));
        CSGContour contour = new CSGContour();
        contour.setVertices(vtxList);
        return contour;
    }

    /**
     * Same layout as readArc with a second radius after the first, so 49 bytes precede the tagged
     * matrix.
     */
    private static CSGEllipse readEllipse(IByteBuffer buffer) throws CCSGConverterException {
        float radius1, radius2, startAngle, sweepAngle;
        CQuaternion orientation;
        float loc[];
        int resolution;
        boolean inverse;
        float[] matrix;

        radius1 = readFloat(buffer);
        radius2 = readFloat(buffer);
        startAngle = readFloat(buffer);
        sweepAngle = readFloat(buffer);
        orientation = readQuaternion(buffer);
        loc = read3FVector(buffer);
        resolution = readInt(buffer);
        inverse = readBoolean(buffer);
        matrix = readMatrix(buffer);

        CSGEllipse ellipse = new CSGEllipse(radius1, radius2, startAngle, sweepAngle, orientation, loc);
        ellipse.setResolution(resolution);
        ellipse.setInverse(inverse);
        ellipse.setMatrix(matrix);

        return ellipse;
    }

    /**
     * Two ints precede the contours: the first sizes the CSGLoops constructor, the second sets how
     * many contours follow. Each contour is introduced by its own CSG_CONTOUR_CODE byte instead of
     * the start tag and trailing byte used for curves.
     */
    private static CSGLoops readLoops(IByteBuffer buffer) throws CCSGConverterException {
        int numLoops;
        numLoops = readInt(buffer);
        CSGLoops loops = new CSGLoops(numLoops);
        // The variable is reused; the first value has already been handed to the constructor, so
        // overwriting it here only changes the loop bound.
        numLoops = readInt(buffer);
        for (int i=0; i < numLoops; i++) {
            byte b = buffer.get();
            // A non-contour byte stops the read at once, and the contours added before it are
            // discarded with the exception.
            if (b != ICSGObjectsIdentifiers.CSG_CONTOUR_CODE) {
                CCSGConverterException exception = new CCSGConverterException();
                exception.setMessage(CI18n.getString("File corrupted: Error reading loops."));
                throw exception;
            } else
                loops.addContour(readContour(buffer));
        }
        return loops;
    }

    /**
     * A sub-type byte picks polygon or polyline, and either is followed by a tagged point string
     * read by readSCGPointString.
     */
    private static CSGPointStringBasedCurve readPointBasedCurve(IByteBuffer buffer) throws CCSGConverterException {
        byte b = buffer.get();
        switch (b) {
        case ICSGObjectsIdentifiers.CSG_POLYGON_CODE:
            return new CSGPolygon(readSCGPointString(buffer));
        case ICSGObjectsIdentifiers.CSG_POLYLINE_CODE:
            // The polyline constructor can throw CImportExportException; it is rethrown as
            // CCSGConverterException with its detail text copied so callers deal with one
            // exception type.
            try {
                return new CSGPolyline(readSCGPointString(buffer));
            } catch (CImportExportException e) {
                CCSGConverterException exception = new CCSGConverterException();
                exception.setMessage(
                        CI18n.getString("File corrupted: Error reading loops."));
                exception.setMessageDetail(e.getMessageDetail());
                throw exception;
            }
        // Any other sub-type byte ends the read with an exception.
        default:
            CCSGConverterException exception = new CCSGConverterException();
            exception.setMessage(CI18n.getString("File corrupted: Error reading point based curve."));
            throw exception;
        }
    }

    /**
     * Reads the continuity flag, closed flag, float tolerance and child count, then each child as
     * a fully framed curve through the public entry point, so nesting depth in the data becomes
     * recursion depth here.
     */
    private static CSGPolyCurve readPolyCurve(IByteBuffer buffer) throws CCSGConverterException {
        boolean c3Continuity, closed;
        float tolerance;
        int numCurve;
        ArrayList<CSGCurve> curves;
        c3Continuity = readBoolean(buffer);
        closed = readBoolean(buffer);
        tolerance = readFloat(buffer);
        numCurve = readInt(buffer);
        curves = new ArrayList<CSGCurve>();
        for (int i=0; i < numCurve; i++)
            curves.add(convertBytesToCSGCurve(buffer));
        // The constructor takes its arguments in a different order from the stream: curves first,
        // then tolerance, continuity and closed.
        return new CSGPolyCurve(curves, tolerance, c3Continuity, closed);
    }

    /**
     * Two float parameters, two 12-byte points and three boolean flags (35 bytes) come before the
     * basis curve, which is stored last as a fully framed curve and read recursively.
     */
    private static CSGTrimmedCurve readCSGTrimmedCurve(IByteBuffer buffer) throws CCSGConverterException {
        float param1, param2;
        float[] pt1, pt2;
        boolean swap, sameSense, senseAgreement;
        CSGCurve basisCurve;

        param1 = readFloat(buffer);
        param2 = readFloat(buffer);
        pt1 = read3FVector(buffer);
        pt2 = read3FVector(buffer);
        swap = readBoolean(buffer);
        sameSense = readBoolean(buffer);
        senseAgreement=readBoolean(buffer);
        basisCurve = convertBytesToCSGCurve(buffer);

        return new CSGTrimmedCurve(basisCurve, param1, param2, pt1, pt2, swap, sameSense, senseAgreement);
    }

    /**
     * Order is degree, knot count, the knots as doubles, then the control-point count and that
     * many 24-byte double vectors. The body is the same whether it is reached from readCurve or
     * from readCPTrimLoop after its tag byte.
     */
    private static CPTrimCurve readCPTrimCurve(IByteBuffer buffer) throws CCSGConverterException {
        int degree, numKnots, numControlPts;
        Double knots[];
        ArrayList<CVector3d> controlPts;
        degree = readInt(buffer);
        numKnots = readInt(buffer);
        knots = readKnots(buffer, numKnots);
        numControlPts = readInt(buffer);
        controlPts = new ArrayList<CVector3d>();
        for (int i=0; i < numControlPts; i++)
            controlPts.add(readVector3D(buffer));
        return new CPTrimCurve(degree, numKnots, knots, controlPts);
    }

    /**
     * An outer/inner flag and a count, then each trim curve preceded only by a CP_TRIM_CURVE_CODE
     * byte, with no start tag or trailing byte.
     */
    private static CPTrimLoop readCPTrimLoop(IByteBuffer buffer) throws CCSGConverterException {
        boolean outer;
        int numCurve;
        ArrayList<CPTrimCurve> trimCurves;
        outer = readBoolean(buffer);
        numCurve = readInt(buffer);
        trimCurves = new ArrayList<CPTrimCurve>();
        for (int i=0; i < numCurve; i++) {
            byte b = buffer.get();
            if (b != ICSGObjectsIdentifiers.CP_TRIM_CURVE_CODE) {
                CCSGConverterException exception = new CCSGConverterException();
                exception.setMessage(CI18n.getString("File corrupted: Error reading trim loops."));
                throw exception;
            }
            trimCurves.add(readCPTrimCurve(buffer));
        }
        return new CPTrimLoop(trimCurves, outer);
    }

    /**
     * The point string must open with CSG_POINTSTRING_CODE, then a boolean, an int vertex count
     * and that many 12-byte vertices.
     */
    private static CSGPointString readSCGPointString(IByteBuffer buffer) throws CCSGConverterException {
        boolean closed;
        int vtxCount;
        ArrayList<CSGVertex> vertices;
        byte b = buffer.get();
        if (b!=ICSGObjectsIdentifiers.CSG_POINTSTRING_CODE) {
            CCSGConverterException exception = new CCSGConverterException();
            exception.setMessage(CI18n.getString("File corrupted: Error reading pointString."));
            throw exception;
        } else {
            closed = readBoolean(buffer);
            vtxCount = readInt(buffer);
            vertices = new ArrayList<CSGVertex>();
            for (int i=0; i < vtxCount; i++)
                vertices.add(readVertex(buffer));
            CSGPointString pointString = new CSGPointString(vertices);
            // The boolean read right after the tag is passed to setReverse on the new point
            // string.
            pointString.setReverse(closed);
            return pointString;
        }
    }

    /**
     * A matrix is a MATRIX_CODE tag, an int value count and that many floats; no fixed size such
     * as 16 is enforced, so any non-negative count is accepted.
     */
    private static float[] readMatrix(IByteBuffer buffer) throws CCSGConverterException {
        byte b = buffer.get();
        if (b != ICSGObjectsIdentifiers.MATRIX_CODE) {
            CCSGConverterException exception = new CCSGConverterException();
            exception.setMessage(CI18n.getString("File Corrupted: Could not read matrix."));
            throw exception;
        }
        int matSize = readInt(buffer);
        // Negative sizes are rejected here, whereas the vertex and curve counts elsewhere simply
        // yield empty lists.
        if (matSize < 0) {
            CCSGConverterException exception = new CCSGConverterException();
            exception.setMessage(CI18n.getString("File Corrupted: Could not read matrix."));
            throw exception;
        }
        // Values are collected as boxed Floats and then copied into a primitive array of the same
        // length; a size of zero returns an empty array.
        ArrayList<Float> values = new ArrayList<Float>();
        for (int i=0; i < matSize; i++) {
            values.add(readFloat(buffer));
        }
        float[] matrix = new float[values.size()];
        for (int i=0; i < matrix.length; i++) {
            matrix[i] = values.get(i);
        }
        return matrix;
    }

    /**
     * The count is read by the caller and passed in; a negative value is rejected before any bytes
     * are consumed, and zero gives an empty array. Eight knots take 64 bytes.
     */
    private static Double[] readKnots(IByteBuffer buffer, int numKnots) throws CCSGConverterException {
        if (numKnots < 0) {
            CCSGConverterException exception = new CCSGConverterException();
            exception.setMessage(CI18n.getString("File corrupted: Error reading knots."));
            throw exception;
        }
        ArrayList<Double> knots = new ArrayList<Double>();
        for (int i=0; i < numKnots; i++)
            knots.add(readDouble(buffer));
        return knots.toArray(new Double[knots.size()]);
    }

    /**
     * Three vertices with no tag or count, 36 bytes in all, in the order they go to the
     * constructor.
     */
    private static CSGTriangle readTriangle(IByteBuffer buffer) throws CCSGConverterException {
        CSGVertex p1, p2, p3;
        p1 = readVertex(buffer);
        p2 = readVertex(buffer);
        p3 = readVertex(buffer);
        return new CSGTriangle(p1, p2, p3);
    }

    /**
     * A vertex is stored as a bare 12-byte float triple.
     */
    private static CSGVertex readVertex(IByteBuffer buffer) throws CCSGConverterException {
        float[] sav = read3FVector(buffer);
        return new CSGVertex(sav);
    }

    /**
     * Reads four 4-byte floats and passes them to CQuaternion in stored order; the scratch array
     * is reused because each value is converted before the next read overwrites it.
     */
    private static CQuaternion readQuaternion(IByteBuffer buffer) throws CCSGConverterException {
        byte[] buf;
        float[] qtn;

        buf = new byte[4];
        qtn = new float[4];
        for (int i=0; i < qtn.length; i++) {
            buffer.get(buf, 0, 4);
            qtn[i] = CByteToPrimitiveConverter.convertBytesTofloat(buf);
        }

        return new CQuaternion(qtn[0], qtn[1], qtn[2], qtn[3]);
    }

    /**
     * Reads three consecutive 4-byte floats (12 bytes) into a fresh array; vertices, arc and
     * ellipse locations and trimmed-curve endpoints all use this layout.
     */
    private static float[] read3FVector(IByteBuffer buffer) throws CCSGConverterException {
        byte[] buf;
        float[] sav;

        buf = new byte[4];
        sav = new float[3];
        for (int i=0; i < sav.length; i++) {
            buffer.get(buf, 0, 4);
            sav[i] = CByteToPrimitiveConverter.convertBytesTofloat(buf);
        }

        return sav;
    }

    /**
     * Reads three 8-byte doubles (24 bytes); only trim-curve control points use this
     * double-precision form.
     */
    private static CVector3d readVector3D(IByteBuffer buffer) throws CCSGConverterException {
        byte[] buf;
        double[] sav;

        buf = new byte[8];
        sav = new double[3];
        for (int i=0; i < sav.length; i++) {
            buffer.get(buf, 0, 8);
            sav[i] = CByteToPrimitiveConverter.convertBytesToDouble(buf);
        }
        return new CVector3d(sav);
    }

    private static CVector3f readVector3F(IByteBuffer buffer) throws CCSGConverterException {
        float[] sav = read3FVector(buffer);
        return new CVector3f(sav);
    }

    /**
     * Knots are read as 8-byte doubles and returned boxed to fill the Double list in readKnots.
     */
    private static Double readDouble(IByteBuffer buffer) throws CCSGConverterException {
        byte[] buf = new byte[8];
        buffer.get(buf, 0, buf.length);
        return CByteToPrimitiveConverter.convertBytesToDouble(buf);
    }

    /**
     * Byte order and decoding for this and the other primitive readers are decided by
     * CByteToPrimitiveConverter, not here.
     */
    private static float readFloat(IByteBuffer buffer) throws CCSGConverterException {
        byte[] buf = new byte[4];
        buffer.get(buf, 0, buf.length);
        return CByteToPrimitiveConverter.convertBytesTofloat(buf);
    }

    /**
     * Every count and resolution in the format is a 4-byte int read this way.
     */
    private static int readInt(IByteBuffer buffer) throws CCSGConverterException {
        byte[] buf = new byte[4];
        buffer.get(buf, 0, buf.length);
        return CByteToPrimitiveConverter.convertBytesToInt(buf);
    }

    /**
     * Booleans take a single byte, unlike the 4-byte ints and floats around them, which matters
     * when counting byte offsets.
     */
    private static boolean readBoolean(IByteBuffer buffer) throws CCSGConverterException {
        byte b = buffer.get();
        return CByteToPrimitiveConverter.convertByteToBoolean(b);
    }
}
