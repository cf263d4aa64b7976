/*
 * Serializes a list of CSG surface objects into one byte array made of tagged, count-prefixed
 * records. convertCSGToByte frames the list and hands each surface to writeCSGSurface. That method
 * wraps the surface in begin and end bytes and dispatches on its runtime type to a per-type
 * writer, which emits a tag byte and then its fields in a fixed order. Nested surfaces, such as
 * subtraction operands or the surface inside a plane trim, re-enter writeCSGSurface, so framing
 * repeats at each depth. Curves go to CCSGCurveByteConverter and numbers to
 * CPrimitiveToByteConverter. Every writer appends to the one ByteArrayOutputStream passed down, so
 * the field order here is the byte layout.
 */
package selveria.c3d.graphics.imports.writers.database.geometry.common.converter;

import selveria.c3d.graphics.core.cad.bool.CSGBooleanSubtraction;
import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.common.CSGTriangle;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
import selveria.c3d.graphics.core.cad.csg.surface.CSGBSplineSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGBrepSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGBrepSurface.CSGBrepFace;
import selveria.c3d.graphics.core.cad.csg.surface.CSGCone;
import selveria.c3d.graphics.core.cad.csg.surface.CSGCylinder;
import selveria.c3d.graphics.core.cad.csg.surface.CSGExtrudedSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.cad.csg.surface.CSGRevolvedSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGRuledSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGSkewedCone;
import selveria.c3d.graphics.core.cad.csg.surface.CSGSphere;
import selveria.c3d.graphics.core.cad.csg.surface.CSGSweptSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGTorus;
import selveria.c3d.graphics.core.cad.csg.surface.CSGTriangularArray;
import selveria.c3d.graphics.core.cad.csg.surface.CSGTrimmedByPlaneSurface;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.common.CVector4d;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Has no fields; all methods are static and share only the stream argument they are given.
 */
public class CCSGSurfaceByteConverter {

    /**
     * converts the list of CSGSurface objects to byte content
     */
    public static byte[] convertCSGToByte(ArrayList<CSGSurface> surfaceList)
            throws CCSGConverterException {
        // A null or empty list yields null rather than a framed empty list, so callers must handle
        // a null result.
        if (surfaceList == null || surfaceList.size() <= 0)
            return null;
        // Collects the whole output in memory; no bytes leave this method until every surface has
        // been written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            //Write start of list marker
            bytes.write(0x0a);
            //Write items
            bytes.write(CPrimitiveToByteConverter.convertIntToBytes(surfaceList.size()));
            // The count is written before the loop so the number of framed records is known up
            // front. For two surfaces the layout is 0x0a, count 2, then 0x0c ... 0x0d for each
            // surface in list order, then 0x0b.
            for (CSGSurface csgSurface : surfaceList) {
                writeCSGSurface(csgSurface, bytes);
            }
            //Write end of list marker
            bytes.write(0x0b);

            // toByteArray returns a copy of the buffer. flush and close on a ByteArrayOutputStream
            // have no effect, so taking the array before them loses nothing.
            byte[] contentByte = bytes.toByteArray();
            bytes.flush();
            bytes.close();
            return contentByte;
        } catch (IOException e) {
            // Any IOException is rethrown as CCSGConverterException carrying only the original
            // message text.
            CCSGConverterException converterException = new CCSGConverterException();
            converterException.setMessage(e.getMessage());
            throw converterException;
        }
    }

    /**
     * Converts single CSGSurface data to byte data
     */
    private static void writeCSGSurface(CSGSurface csgSurface, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Every surface record starts with 0x0c and ends with the 0x0d written after the dispatch,
        // whatever its type.
        outputStream.write(0x0c);

        // The first matching instanceof wins, so if one listed type extends another, the earlier
        // branch decides the tag and field layout, and reordering branches can change the output.
        // A surface matching none of these types is written as 0x0c directly followed by 0x0d,
        // with no tag or fields.
        if (csgSurface instanceof CSGBooleanSubtraction) {
            writeBooleanSubtraction((CSGBooleanSubtraction) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGBSplineSurface) {
            writeBSplineSurface((CSGBSplineSurface) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGCone) {
            writeCone((CSGCone) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGCylinder) {
            writeCylinder((CSGCylinder) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGExtrudedSurface) {
            writeExtrudedSurface((CSGExtrudedSurface) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGPolygonArray) {
            writePolygonArray((CSGPolygonArray) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGRevolvedSurface) {
            writeRevolvedSurface((CSGRevolvedSurface) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGRuledSurface) {
            writeRuledSurface((CSGRuledSurface) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGSkewedCone) {
            writeSkewedCone((CSGSkewedCone) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGSphere) {
            writeSphere((CSGSphere) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGSweptSurface) {
            writeSweptSurface((CSGSweptSurface) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGTorus) {
            writeTorus((CSGTorus) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGTriangularArray) {
            writeTriangularArray((CSGTriangularArray) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGTrimmedByPlaneSurface) {
            writeTrimmedByPlaneSurface((CSGTrimmedByPlaneSurface) csgSurface, outputStream);
        } else if (csgSurface instanceof CSGBrepSurface) {
            writeBrepSurface((CSGBrepSurface) csgSurface, outputStream);
        }


        // The closing byte also ends nested records. For example, a subtraction of two surfaces
        // yields 0x0c 0x01, then 0x0c ... 0x0d for each operand, then resolution, hollow flag, and
        // finally this 0x0d.
        outputStream.write(0x0d);
    }

    /**
     * Write the {@link CSGBooleanSubtraction} object
     */
    private static void writeBooleanSubtraction(CSGBooleanSubtraction booleanSubtraction, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x01. Both operands are written recursively as full framed surface records, so the
        // resolution int and hollow flag come after the nested records in the stream.
        outputStream.write(0x01);
        writeCSGSurface(booleanSubtraction.getFirstOperand(), outputStream);
        writeCSGSurface(booleanSubtraction.getSecondOperand(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                booleanSubtraction.getResolution()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                booleanSubtraction.getHollow()));

    }

    /**
     * Write the {@link CSGBSplineSurface} object
     */
    private static void writeBSplineSurface(CSGBSplineSurface csgbSplineSurface,
            ByteArrayOutputStream outputStream) throws CCSGConverterException, IOException {

        // Tag 0x02. Each knot vector is written as its array length followed by that many doubles.
        // The length is read directly from the array, so both knot vectors must be non-null here.
        outputStream.write(0x02);

        //Write sKnotVector
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.getsKnotVector().length));

        writeDoubleVector(csgbSplineSurface.getsKnotVector(), outputStream);

        //Write tKnotVector
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.gettKnotVector().length));
        writeDoubleVector(csgbSplineSurface.gettKnotVector(), outputStream);

        //Write sOrder
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.getsOrder()));
        //Write tOrder
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.gettOrder()));
        //Write sKnot count
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.getSknotCount()));
        //Write tKnot count
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.getTknotCount()));
        //Write resolution
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgbSplineSurface.getResolution()));

        //Write control points
        CVector4d[][] controlPoints = csgbSplineSurface.getControlPoints();
        // Precondition: at least one row, because colCount is read from row 0. Every row is taken
        // to have that same length, so a 3x4 grid writes 3, 4, then 12 vectors.
        int rowCount = controlPoints.length;
        int colCount = controlPoints[0].length;

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(rowCount));
        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(colCount));

        // Row-major order: for a 2x2 grid the points go [0][0], [0][1], [1][0], [1][1]. A null
        // entry is skipped by writeVector4D and contributes no bytes.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                writeVector4D(controlPoints[row][col], outputStream);
            }
        }
    }

    /**
     * Write the {@link CSGCone} object
     */
    private static void writeCone(CSGCone csgCone, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x03. Radii come before the two centres, whereas the skewed cone writes its centres
        // first, so the two layouts differ even though their fields overlap.
        outputStream.write(0x03);
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgCone.getBottomRadius()));

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgCone.getTopRadius()));

        // writeVertex writes nothing for a null centre, so the record is then three floats shorter
        // than usual.
        writeVertex(csgCone.getBottomCenter(), outputStream);

        writeVertex(csgCone.getTopCenter(), outputStream);

        // The quaternion carries its own 0x1a marker ahead of its four floats, unlike the vertices
        // and vectors, which have no marker.
        writeQuaternion(csgCone.getQuaternion(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgCone.getResolution()));
    }

    /**
     * Write the {@link CSGCylinder} object
     */
    private static void writeCylinder(CSGCylinder csgCylinder, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x04: radius, height, rotation, translation, resolution, then three flag bytes in
        // the order mesh, lower face, top face.
        outputStream.write(0x04);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgCylinder.getRadius()));

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgCylinder.getHeight()));

        writeQuaternion(csgCylinder.getQuaternion(), outputStream);

        // The translation is a float array written as three floats; a null array adds no bytes.
        write3FVector(csgCylinder.getTranslationVector(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgCylinder.getResolution()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgCylinder.isMakeMesh()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgCylinder.isHasLowerFace()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgCylinder.isHasTopFace()));
    }

    /**
     * Write the {@link CSGExtrudedSurface} object
     */
    private static void writeExtrudedSurface(CSGExtrudedSurface csgExtrudedSurface,
            ByteArrayOutputStream outputStream) throws CCSGConverterException, IOException {

        // Tag 0x05. The base curve is written first by the curve converter, then the extrusion
        // vector and the lower centre as three floats each, then the closed, lower-face and
        // top-face flags.
        outputStream.write(0x05);

        //Write Base Curve
        CCSGCurveByteConverter.writeCSGCurve(csgExtrudedSurface.getCurve(), outputStream);

        write3FVector(csgExtrudedSurface.getVector(), outputStream);

        write3FVector(csgExtrudedSurface.getLowCenter(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgExtrudedSurface.isClosedSurface()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgExtrudedSurface.isHasLowerFace()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgExtrudedSurface.isHasTopFace()));

    }

    /**
     * Write the {@link CSGBrepSurface} object
     */
    private static void writeBrepSurface(CSGBrepSurface brepSurface,
            ByteArrayOutputStream outputStream) throws CCSGConverterException, IOException {

        // Tag 0x15. Vertex coordinates are written inline as x, y, z floats rather than through
        // writeVertex. A null or empty list writes count 0 and nothing else, so the two cases
        // produce the same bytes.
        outputStream.write(0x15);

        //Process vertices
        ArrayList<CSGVertex> vertices = brepSurface.getVertices();
        if (vertices != null && vertices.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(vertices.size()));
            for (CSGVertex vertex : vertices) {
                outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(vertex.getX()));
                outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(vertex.getY()));
                outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(vertex.getZ()));
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }

        //Process faces
        ArrayList<CSGBrepFace> faces = brepSurface.getFaces();
        // The face count is followed by each face record in list order; a null or empty face list
        // both give count 0.
        if (faces != null && faces.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(faces.size()));
            for (CSGBrepFace csgBrepFace : faces) {
                writeCSGBrepFace(csgBrepFace, outputStream);
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }

    /**
     * Writes the CSGBrepFace object at context
     */
    private static void writeCSGBrepFace(CSGBrepFace brepFace, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // Face layout: index count, the indices as ints, hole count, then each hole. For example,
        // a quad with one triangular hole writes 4, four indices, 1, then 3 and three indices.
        ArrayList<Integer> indices = brepFace.getIndices();
        ArrayList<CSGBrepFace> holes = brepFace.getHoles();
        if (indices != null && indices.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(indices.size()));
            // Each Integer is unboxed when passed, so the index list must not contain null
            // elements.
            for (Integer index : indices) {
                outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(index));
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
        if (holes != null && holes.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(holes.size()));
            for (CSGBrepFace hole : holes) {
                // Holes go through writeCSGBrepHole, which stores only their index lists; holes
                // listed on a hole are not written, so the nesting stops at one level.
                writeCSGBrepHole(hole, outputStream);
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }

    /**
     * Writes the CSGBrepFace object at context
     */
    private static void writeCSGBrepHole(CSGBrepFace brepFace, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // Same index layout as the outer face: a count, then the ints, with count 0 for a null or
        // empty list.
        ArrayList<Integer> indices = brepFace.getIndices();
        if (indices != null && indices.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(indices.size()));
            for (Integer index : indices) {
                outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(index));
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }

    }

    /**
     * Write {@link CSGPolygonArray} at the context of OutputStream
     */
    private static void writePolygonArray(CSGPolygonArray polygonArray,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x06: polygon count and polygons, then loop count and loops, with each element
        // written by the curve converter.
        outputStream.write(0x06);

        ArrayList<CSGPolygon> polygonList = polygonArray.getPolygonArray();
        ArrayList<CSGLoops> loopList = polygonArray.getLoops();

        if (polygonList != null && polygonList.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(polygonList.size()));
            for (CSGPolygon csgPolygon : polygonList) {
                CCSGCurveByteConverter.writeCSGCurve(csgPolygon, outputStream);
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }

        // The loops section always follows the polygons, even when the polygon count is 0, so both
        // counts are always present.
        if (loopList != null && loopList.size() > 0) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(loopList.size()));
            for (CSGLoops csgLoop : loopList) {
                CCSGCurveByteConverter.writeCSGCurve(csgLoop, outputStream);
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }
    }

    /**
     * Write {@link CSGRevolvedSurface} at the context of OutputStream
     */
    private static void writeRevolvedSurface(CSGRevolvedSurface csgRevolvedSurface,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x07: profile curve, sweep angle, origin vertex, axis vector, resolution, then the
        // lower-face and top-face flags.
        outputStream.write(0x07);

        CCSGCurveByteConverter.writeCSGCurve(csgRevolvedSurface.getCurve(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgRevolvedSurface.getAngle()));

        writeVertex(csgRevolvedSurface.getOrigin(), outputStream);

        write3FVector(csgRevolvedSurface.getVector(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgRevolvedSurface.getResolution()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgRevolvedSurface.isHasLowerFace()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgRevolvedSurface.isHasTopFace()));
    }

    /**
     * Write {@link CSGRuledSurface} at the context of output stream
     */
    private static void writeRuledSurface(CSGRuledSurface csgRuledSurface,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x08: beginning curve, ending curve, a counted list of lines, then the two face
        // flags.
        outputStream.write(0x08);
        CCSGCurveByteConverter.writeCSGCurve(
                csgRuledSurface.getBeginningCurve(), outputStream);

        CCSGCurveByteConverter.writeCSGCurve(
                csgRuledSurface.getEndingCurve(), outputStream);

        ArrayList<CSGLine> csgLines = csgRuledSurface.getLines();
        // A null line list writes count 0, the same bytes as an empty list.
        if (csgLines != null) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(csgLines.size()));
            for (CSGLine csgLine : csgLines) {
                writeLine(csgLine, outputStream);
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgRuledSurface.isHasLowFace()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgRuledSurface.isHasTopFace()));

    }

    /**
     * Write {@link CSGSkewedCone} at the context of output stream
     */
    private static void writeSkewedCone(CSGSkewedCone csgSkewedCone,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x09: the centres come before the radii, then the bottom and top axes as three
        // floats each, then the resolution.
        outputStream.write(0x09);
        writeVertex(csgSkewedCone.getBottomCenter(), outputStream);

        writeVertex(csgSkewedCone.getTopCenter(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgSkewedCone.getBottomRadius()));

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgSkewedCone.getTopRadius()));

        write3FVector(csgSkewedCone.getBottomAxis(), outputStream);

        write3FVector(csgSkewedCone.getTopAxis(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgSkewedCone.getResolution()));
    }

    /**
     * Write {@link CSGSphere} at the context of output stream
     */
    private static void writeSphere(CSGSphere csgSphere,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x10 follows 0x09 directly, and no surface here uses a tag from 0x0a to 0x0f. Bytes
        // 0x0a to 0x0d also serve as list and record markers in this file. Sphere layout: up
        // vector, arc vector, arc centre and origin as float triples, then arc radius, semi-sphere
        // flag, surface resolution and curve resolution.
        outputStream.write(0x10);

        write3FVector(csgSphere.getUpVector(), outputStream);

        write3FVector(csgSphere.getArcVector(), outputStream);

        write3FVector(csgSphere.getArcCenter(), outputStream);

        write3FVector(csgSphere.getOrigin(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgSphere.getArcRadius()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgSphere.isSemiSphere()));

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgSphere.getSurfaceResolution()));

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgSphere.getCurveResolution()));
    }

    /**
     * Write {@link CSGSweptSurface} at the context of output stream
     */
    private static void writeSweptSurface(CSGSweptSurface csgSweptSurface,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x11. The profile curves are counted and written in index order, with a null list
        // giving count 0. The trajectory curve and the two face flags follow.
        outputStream.write(0x11);
        ArrayList<CSGCurve> profileCurve = csgSweptSurface.getProfileCurve();
        if (profileCurve != null) {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(profileCurve.size()));
            for (int i = 0; i < profileCurve.size(); i++) {
                CCSGCurveByteConverter.writeCSGCurve(profileCurve.get(i), outputStream);
            }
        } else {
            outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(0));
        }

        CCSGCurveByteConverter.writeCSGCurve(csgSweptSurface.getTrajectoryCurve(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgSweptSurface.isLowFace()));

        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgSweptSurface.isTopFace()));
    }

    /**
     * Write {@link CSGTorus} at the context of output stream
     */
    private static void writeTorus(CSGTorus csgTorus, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x12. Four float triples come first, then the circle radius. Curve resolution is
        // written before surface resolution, the reverse of the sphere's order.
        outputStream.write(0x12);

        write3FVector(csgTorus.getUpVector(), outputStream);

        write3FVector(csgTorus.getCircleVector(), outputStream);

        write3FVector(csgTorus.getCircleCenter(), outputStream);

        write3FVector(csgTorus.getOrigin(), outputStream);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                csgTorus.getCircleRadius()));

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgTorus.getCurveResolution()));

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgTorus.getSurfaceResolution()));
    }

    /**
     * Write {@link CSGTriangularArray} at the context of output stream
     */
    private static void writeTriangularArray(CSGTriangularArray csgTriangularArray,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x13. Both the count written and the loop bound come from getNumTriangles, not the
        // array length, so the array must hold at least that many entries. For example, count 2
        // writes 2, then two triangles of three vertices with three floats each.
        outputStream.write(0x13);

        outputStream.write(CPrimitiveToByteConverter.convertIntToBytes(
                csgTriangularArray.getNumTriangles()));

        CSGTriangle[] trianglesArray = csgTriangularArray.getTriangleStrips();

        for (int i = 0; i < csgTriangularArray.getNumTriangles(); i++) {
            writeTriangle(trianglesArray[i], outputStream);
        }
    }

    /**
     * Write {@link CSGTrimmedByPlaneSurface} at the context of output stream
     */
    private static void writeTrimmedByPlaneSurface(
            CSGTrimmedByPlaneSurface csgTrimmedByPlaneSurface,
            ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Tag 0x14. The inner surface is written recursively as a full framed record, so it sits
        // between this tag and the plane data.
        outputStream.write(0x14);

        writeCSGSurface(csgTrimmedByPlaneSurface.getSurface(), outputStream);

        writePlane(csgTrimmedByPlaneSurface.getPlane(), outputStream);

    }

    /**
     * Write {@link CPlane} data to output stream
     */
    private static void writePlane(CPlane cPlane, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Plane marker 0x1d, then the d coefficient as a float, then the normal as three floats.
        outputStream.write(0x1d);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                cPlane.d));

        writeVector3F(cPlane.getNormal(), outputStream);

    }

    /**
     * Write {@link CSGTriangle} to output stream
     */
    private static void writeTriangle(CSGTriangle csgTriangle, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // Precondition: each triangle's vertex list has at least three entries. Only the first
        // three are written, and a null one adds no bytes.
        writeVertex(csgTriangle.getVertices().get(0), outputStream);
        writeVertex(csgTriangle.getVertices().get(1), outputStream);
        writeVertex(csgTriangle.getVertices().get(2), outputStream);
    }

    /**
     * Write {@link CSGVertex} to output stream
     */
    private static void writeVertex(CSGVertex csgVertex, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // A null vertex writes nothing at all; no placeholder or flag byte is emitted.
        if (csgVertex == null)
            return;

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(csgVertex.getX()));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(csgVertex.getY()));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(csgVertex.getZ()));
    }

    /**
     * Write {@link CSGLine} to output stream
     */
    private static void writeLine(CSGLine csgLine, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // A line is written as its two endpoints followed by the selected flag as one byte.
        writeVertex(csgLine.getPoint1(), outputStream);
        writeVertex(csgLine.getPoint2(), outputStream);
        outputStream.write(CPrimitiveToByteConverter.convertBooleanToByte(
                csgLine.isSelected()));
    }

    /**
     * Write {@link CQuaternion} to output stream
     */
    private static void writeQuaternion(CQuaternion cQuaternion, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {

        // The components follow the 0x1a marker in x, y, z, w order. There is no null check here,
        // so the quaternion must be non-null.
        outputStream.write(0x1a);

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                cQuaternion.getX()));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                cQuaternion.getY()));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                cQuaternion.getZ()));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                cQuaternion.getW()));

    }

    /**
     * Write 3 float vector to output stream
     */
    private static void write3FVector(float[] float3Vector, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // A null array adds no bytes. A non-null one must have at least three elements, and only
        // indices 0 to 2 are written.
        if (float3Vector == null)
            return;

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                float3Vector[0]));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                float3Vector[1]));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(
                float3Vector[2]));

    }

    /**
     * Write a double vector to output stream
     */
    private static void writeDoubleVector(Double doubleVector[], ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // The doubles are written in array order; a null array writes nothing, and the length
        // comes from the caller's separate count field.
        if (doubleVector == null)
            return;

        for (int i = 0; i < doubleVector.length; i++) {
            outputStream.write(CPrimitiveToByteConverter.convertDoubleToBytes(doubleVector[i]));
        }
    }

    /**
     * Write CVector4D Object data to output stream
     */
    private static void writeVector4D(CVector4d cVector4d, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // Four doubles in x, y, z, w order read from the public fields; a null vector writes
        // nothing.
        if (cVector4d == null)
            return;

        outputStream.write(CPrimitiveToByteConverter.convertDoubleToBytes(cVector4d.x));
        outputStream.write(CPrimitiveToByteConverter.convertDoubleToBytes(cVector4d.y));
        outputStream.write(CPrimitiveToByteConverter.convertDoubleToBytes(cVector4d.z));
        outputStream.write(CPrimitiveToByteConverter.convertDoubleToBytes(cVector4d.w));
    }

    /**
     * Write CVector3F Object data to output stream
     */
    private static void writeVector3F(CVector3f cVector3F, ByteArrayOutputStream outputStream)
            throws CCSGConverterException, IOException {
        // Three floats in x, y, z order; a null vector writes nothing.
        if (cVector3F == null)
            return;

        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(cVector3F.x));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(cVector3F.y));
        outputStream.write(CPrimitiveToByteConverter.convertFloatToBytes(cVector3F.z));
    }
}
