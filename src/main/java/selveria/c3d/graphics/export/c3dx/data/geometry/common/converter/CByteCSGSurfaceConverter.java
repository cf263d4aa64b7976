/*
 * Decodes a big-endian binary stream into a list of CSG surface objects. The public entry wraps
 * the byte array in a buffer and expects a component marker. readComponent then reads a 4-byte
 * surface count, and for each entry a start marker, a surface record and one trailing byte.
 * readCSGSurface reads a one-byte type code and hands off to a per-type reader; nested surfaces
 * recurse and curves are delegated to CByteCSGCurveConverter. Every reader advances the same
 * shared buffer, so each must consume its record's bytes in wire order or every later field is
 * misread.
 */
package selveria.c3d.graphics.export.c3dx.data.geometry.common.converter;

import selveria.c3d.core.i18n.CI18n;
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
import selveria.c3d.graphics.nativefile.base.CByteBufferMemCopy;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;
import com.selveria.c3d.graphics.export.c3dx.converter.ICSGObjectsIdentifiers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Stateless: every method is static, and all decoding state lives in the IByteBuffer passed down
 * the call chain.
 */
public class CByteCSGSurfaceConverter {

    /**
     * Returns the surfaces of one component, or null in three cases: the first byte is the
     * end-component marker, it is any other unknown byte, or readComponent gives up on an unknown
     * per-surface marker. A negative checked count or a bad plane marker raises
     * CCSGConverterException instead.
     */
    public static ArrayList <CSGSurface> convertBytesToCSGSurfaces ( byte [ ] bytes ) throws CCSGConverterException {

        ArrayList < CSGSurface > component = null ;

        ByteArrayInputStream bais = new ByteArrayInputStream ( bytes ) ;

        // Every later read pulls bytes from this one buffer, so it carries the decode position
        // across all helpers.
        IByteBuffer cbuffer = new CByteBufferMemCopy ( bais ) ;

        // expected: CSG Component
        byte enumByte = cbuffer.get ( ) ;

        switch ( enumByte ) {

        case ICSGObjectsIdentifiers.START_COMPONENT_CODE : {

            // If readComponent meets an unknown surface marker it returns null, which leaves
            // component null, and the method then returns null.
            component = readComponent ( cbuffer ) ;
            // skip the trailing byte of the component
            cbuffer.get ( ) ;

            break ;

        }
        // An empty component: nothing follows, component stays null, and the method returns null
        // rather than an empty list.
        case ICSGObjectsIdentifiers.END_COMPONENT_CODE : {

            break ;

        }

        default : {
            return null ;
        }
        }

        // Equivalent to returning component directly, since both paths give null when nothing was
        // read.
        if ( component != null ) {
            return component ;
        }

        return null ;
    }

    /**
     * Reads a 4-byte surface count and then that many marked entries. Surfaces whose reader
     * returns null are skipped, so the list can be shorter than the count; e.g. a count of 3 where
     * one entry is a Brep record with zero vertices yields a list of 2.
     */
    private static ArrayList < CSGSurface > readComponent ( IByteBuffer cbuffer ) throws CCSGConverterException {
        byte [ ] bytes ;

        ArrayList < CSGSurface > surfaces = new ArrayList < CSGSurface > ( ) ;

        // surface count
        bytes = new byte [ 4 ] ;
        cbuffer.get ( bytes, 0, bytes.length ) ;
        // Unlike readCount, this count is not checked; a negative value makes the loop run zero
        // times and returns an empty list.
        int nSurfs = CByteToPrimitiveConverter.convertBytesToInt ( bytes ) ;

        for ( int i = 0 ; i < nSurfs ; ++i ) {

            byte enumByte = cbuffer.get ( ) ;

            CSGSurface surface = null ;
            switch ( enumByte ) {

            // The surface body is followed by one byte, which is consumed unchecked before the
            // next entry's marker.
            case ICSGObjectsIdentifiers.START_SURFACE_CODE : {

                surface = readCSGSurface ( cbuffer ) ;
                // skip the trailing byte of the surface
                cbuffer.get ( ) ;

                break ;

            }
            // An end marker in a slot counts toward nSurfs but reads no body and adds nothing.
            case ICSGObjectsIdentifiers.END_SURFACE_CODE : {

                break ;

            }
            // Any other byte abandons the whole component, discarding the surfaces already
            // decoded.
            default : {
                return null ;
            }
            }

            if ( surface != null ) {
                surfaces.add ( surface ) ;
            }

        }

        return surfaces ;

    }

    /**
     * Reads one type code and calls the matching reader. It is also called recursively by the
     * boolean-subtraction and plane-trimmed readers for their nested operands.
     */
    private static CSGSurface readCSGSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGSurface surface = null ;
        byte enumByte = cbuffer.get ( ) ;

        switch ( enumByte ) {

        case ICSGObjectsIdentifiers.CSG_BOOLEAN_SUBTRACTION_CODE : {

            surface = readBooleanSubtraction ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_BSPLINE_SURFACE_CODE : {

            surface = readBSplineSurface ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_CONE_CODE : {

            surface = readCone ( cbuffer ) ;
            break ;

        }
        case ICSGObjectsIdentifiers.CSG_CYLINDER_CODE : {

            surface = readCylinder ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_EXTRUDED_SURFACE_CODE : {

            surface = readExtrudedSurface ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_POLYGON_ARRAY_CODE : {

            surface = readPolygonArray ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_REVOLVED_SURFACE_CODE : {

            surface = readRevolvedSurface ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_RULED_SURFACE_CODE : {

            surface = readRuledSurface ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_SKEWED_CONE_CODE : {

            surface = readSkewedCone ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_SPHERE_CODE : {

            surface = readSphere ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_SWEPT_SURFACE_CODE : {

            surface = readSweptSurface ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_TORUS_CODE : {

            surface = readTorus ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_TRIANGULAR_ARRAY_CODE : {

            surface = readTriangularArray ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_TRIMMED_BY_PLANE_SURFACE_CODE : {

            surface = readTrimmedByPlaneSurface ( cbuffer ) ;

            break ;

        }
        case ICSGObjectsIdentifiers.CSG_BREP_SURFACE_CODE : {

            surface = readBrepSurface ( cbuffer ) ;

            break ;

        }
        // An unknown code consumes only its code byte and yields null, which callers receive as an
        // absent surface.
        default : {
            // nothing to be done
            ;
        }
        }

        return surface ;
    }

    /**
     * Both operand surfaces, the resolution int and the hollow flag are read before the null test.
     * This moves the buffer past the whole record even when the first operand is unknown and the
     * result is dropped.
     */
    private static CSGBooleanSubtraction readBooleanSubtraction ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGSurface first = readCSGSurface ( cbuffer ) ;
        CSGSurface second = readCSGSurface ( cbuffer ) ;
        int resolution = readInt ( cbuffer ) ;
        boolean hollow = readBoolean ( cbuffer ) ;
        if ( first == null ) {
            return null ;
        }
        CSGBooleanSubtraction sur = new CSGBooleanSubtraction ( first , second ) ;
        sur.setResolution ( resolution ) ;
        sur.setHollow ( hollow ) ;

        return sur ;

    }

    /**
     * Wire order: the s-knot count and its doubles, then the t-knot count and its doubles. Five
     * ints follow (s order, t order, s knot count, t knot count, resolution). Last come a row
     * count, a column count, and rows × columns control points of four doubles each.
     */
    private static CSGBSplineSurface readBSplineSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {
        byte [ ] bytes ;
        int cnt = readCount ( cbuffer ) ;
        ArrayList < Double > sknotList = new ArrayList < Double > ( ) ;
        for ( int i = 0 ; i < cnt ; i++ ) {

            bytes = new byte [ 8 ] ;
            cbuffer.get ( bytes, 0, bytes.length ) ;
            sknotList.add ( CByteToPrimitiveConverter.convertBytesToDouble ( bytes ) ) ;
        }
        Double [ ] sknotv = sknotList.toArray ( new Double [ sknotList.size ( ) ] ) ;

        cnt = readCount ( cbuffer ) ;
        ArrayList < Double > tknotList = new ArrayList < Double > ( ) ;
        for ( int i = 0 ; i < cnt ; i++ ) {

            bytes = new byte [ 8 ] ;
            cbuffer.get ( bytes, 0, bytes.length ) ;
            tknotList.add ( CByteToPrimitiveConverter.convertBytesToDouble ( bytes ) ) ;
        }
        Double [ ] tknotv = tknotList.toArray ( new Double [ tknotList.size ( ) ] ) ;

        CSGBSplineSurface sur = new CSGBSplineSurface ( ) ;

        // The knot counts set below come from their own ints, not from the lengths of these
        // arrays.
        sur.setSKnotVector ( sknotv ) ;
        sur.setTKnotVector ( tknotv ) ;

        int sorder = readInt ( cbuffer ) ;
        int torder = readInt ( cbuffer ) ;
        int sknotc = readInt ( cbuffer ) ;
        int tknotc = readInt ( cbuffer ) ;
        int res = readInt ( cbuffer ) ;

        sur.setSOrder ( sorder ) ;
        sur.setTOrder ( torder ) ;
        sur.setSKnotCount ( sknotc ) ;
        sur.setTKnotCount ( tknotc ) ;
        sur.setResolution ( res ) ;

        // Both grid dimensions pass through readCount, so a negative value raises
        // CCSGConverterException before any point is read.
        cnt = readCount ( cbuffer ) ;
        int cnt2 = readCount ( cbuffer ) ;

        ArrayList < CVector4d [ ] > rows = new ArrayList < CVector4d [ ] > ( ) ;

        // Row-major order: a 3 × 4 grid reads 12 points of 32 bytes, 384 bytes in total, into
        // cps[0..2][0..3].
        for ( int i = 0 ; i < cnt ; i++ ) {

            ArrayList < CVector4d > row = new ArrayList < CVector4d > ( ) ;
            for ( int j = 0 ; j < cnt2 ; j++ ) {

                row.add ( readVector4D ( cbuffer ) ) ;
            }
            rows.add ( row.toArray ( new CVector4d [ row.size ( ) ] ) ) ;

        }

        CVector4d [ ] [ ] cps = rows.toArray ( new CVector4d [ rows.size ( ) ] [ ] ) ;

        sur.setControlPoints ( cps ) ;

        return sur ;
    }

    /**
     * Reads two radii, a center vertex, a direction vertex, a tagged quaternion and a resolution.
     * The constructor interleaves them as major radius, center, minor radius, direction,
     * quaternion.
     */
    private static CSGCone readCone ( IByteBuffer cbuffer ) throws CCSGConverterException {

        float rMaj = readFloat ( cbuffer ) ;
        float rMin = readFloat ( cbuffer ) ;

        CSGVertex center = readVertex ( cbuffer ) ;
        CSGVertex direction = readVertex ( cbuffer ) ;
        CQuaternion q = readQuaternion ( cbuffer ) ;
        int res = readInt ( cbuffer ) ;

        CSGCone sur = new CSGCone ( rMaj , center , rMin , direction , q ) ;
        sur.setResolution ( res ) ;
        return sur ;
    }

    /**
     * Record: radius, height, tagged quaternion, lower-center float triple and resolution, then
     * mesh, lower-face and top-face flags of one byte each.
     */
    private static CSGCylinder readCylinder ( IByteBuffer cbuffer ) throws CCSGConverterException {
        float radius = readFloat ( cbuffer ) ;
        float height = readFloat ( cbuffer ) ;
        CQuaternion q = readQuaternion ( cbuffer ) ;
        float [ ] low = read3FVector ( cbuffer ) ;
        int resolution = readInt ( cbuffer ) ;
        boolean makemesh = readBoolean ( cbuffer ) ;
        boolean haslow = readBoolean ( cbuffer ) ;
        boolean hastop = readBoolean ( cbuffer ) ;

        CSGCylinder sur = new CSGCylinder ( radius , height , q , low ) ;
        sur.setResolution ( resolution ) ;
        sur.setMakeMesh ( makemesh ) ;
        sur.setHasLowerFace ( haslow ) ;
        sur.setHasTopFace ( hastop ) ;
        return sur ;
    }

    private static CSGExtrudedSurface readExtrudedSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {

        // The generating curve comes first and is decoded from the same buffer, which must leave
        // the position at the start of the orientation triple.
        CSGCurve gencurve = CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;
        float [ ] orientation = read3FVector ( cbuffer ) ;

        float [ ] lowcenter = read3FVector ( cbuffer ) ;

        boolean closed = readBoolean ( cbuffer ) ;
        boolean haslowface = readBoolean ( cbuffer ) ;
        boolean hastopface = readBoolean ( cbuffer ) ;

        CSGExtrudedSurface sur = new CSGExtrudedSurface ( gencurve , orientation ) ;

        sur.setLowCenter ( lowcenter ) ;
        sur.setClosedSurface ( closed ) ;
        sur.setHasLowerFace ( haslowface ) ;
        sur.setHasTopFace ( hastopface ) ;

        return sur ;
    }

    /**
     * Reads a checked polygon count and that many curve records, then an unchecked loop count and
     * that many loop records. Returns null only when neither count is positive. A zero polygon
     * count with loops present builds an empty array and adds the loops to it.
     */
    private static CSGPolygonArray readPolygonArray ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGPolygonArray sur = null ;
        int cnt = readCount ( cbuffer ) ;
        ArrayList < CSGPolygon > polygons = new ArrayList < CSGPolygon > ( ) ;
        if ( cnt > 0 ) {

            for ( int i = 0 ; i < cnt ; i++ ) {

                // Each curve record is cast to CSGPolygon; a record of another curve type raises
                // ClassCastException rather than CCSGConverterException.
                polygons.add ( ( CSGPolygon ) CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ) ;

            }

            sur = new CSGPolygonArray ( polygons.toArray ( new CSGPolygon [ polygons.size ( ) ] ) ) ;

        }

        // Read with readInt, so a negative loop count is treated like zero instead of raising an
        // error.
        cnt = readInt ( cbuffer ) ;

        if ( cnt > 0 ) {

            if ( sur == null ) {
                sur = new CSGPolygonArray ( ) ;
            }

            for ( int i = 0 ; i < cnt ; i++ ) {

                CSGLoops l = ( CSGLoops ) CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;

                sur.addLoop ( l ) ;

            }

        }

        return sur ;

    }

    /**
     * Reads the profile curve, sweep angle, center, axis, resolution and face flags. Only the axis
     * coordinates are passed on, not the axis vertex itself.
     */
    private static CSGRevolvedSurface readRevolvedSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGCurve profile = CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;
        float frangle = readFloat ( cbuffer ) ;
        CSGVertex center = readVertex ( cbuffer ) ;
        CSGVertex axis = readVertex ( cbuffer ) ;
        float [ ] axf = axis.getCoord ( ) ;

        int res = readInt ( cbuffer ) ;
        boolean haslow = readBoolean ( cbuffer ) ;
        boolean hastop = readBoolean ( cbuffer ) ;

        CSGRevolvedSurface sur = new CSGRevolvedSurface ( profile , frangle , center , axf ) ;
        sur.setResolution ( res ) ;
        sur.setHasLowerFace ( haslow ) ;
        sur.setHasTopFace ( hastop ) ;

        return sur ;
    }

    /**
     * Two curve records, then an int count of lines, then the low and top face flags.
     */
    private static CSGRuledSurface readRuledSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {

        CSGCurve first = CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;
        CSGCurve second = CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;

        // Unchecked count: a negative value reads no lines and leaves the list empty.
        int count = readInt ( cbuffer ) ;
        ArrayList < CSGLine > lines = new ArrayList < > ( ) ;
        for ( int i = 0 ; i < count ; i++ ) {
            CSGLine line = readLine ( cbuffer ) ;
            lines.add ( line ) ;
        }

        boolean haslow = readBoolean ( cbuffer ) ;
        boolean hastop = readBoolean ( cbuffer ) ;

        CSGRuledSurface sur = new CSGRuledSurface ( first , second ) ;
        sur.setLines ( lines ) ;
        sur.setHasLowFace ( haslow ) ;
        sur.setHasTopFace ( hastop ) ;

        return sur ;
    }

    /**
     * On the wire xcap comes before ycap, but the constructor takes ycap before xcap, so the read
     * order and the argument order differ.
     */
    private static CSGSkewedCone readSkewedCone ( IByteBuffer cbuffer ) throws CCSGConverterException {

        CSGVertex pos = readVertex ( cbuffer ) ;
        CSGVertex axis = readVertex ( cbuffer ) ;
        float radius = readFloat ( cbuffer ) ;
        float height = readFloat ( cbuffer ) ;
        float [ ] xcap = read3FVector ( cbuffer ) ;
        float  [ ] ycap = read3FVector ( cbuffer ) ;
        int res = readInt ( cbuffer ) ;

        CSGSkewedCone sur = new CSGSkewedCone ( pos , axis , radius , height , ycap , xcap ) ;

        sur.setResolution ( res ) ;

        return sur ;
    }

    /**
     * Four float triples (center, polar, zero, north), the radius and the mesh flag come first.
     * Then surface resolution is read before curve resolution; readTorus reads those two
     * resolutions in the opposite order.
     */
    private static CSGSphere readSphere ( IByteBuffer cbuffer ) throws CCSGConverterException {

        float [ ] center = read3FVector ( cbuffer ) ;
        float [ ] polar = read3FVector ( cbuffer ) ;
        float [ ] zero = read3FVector ( cbuffer ) ;
        float [ ] north = read3FVector ( cbuffer ) ;
        float r = readFloat ( cbuffer ) ;

        boolean makemesh = readBoolean ( cbuffer ) ;
        int surfres = readInt ( cbuffer ) ;
        int curveres = readInt ( cbuffer ) ;

        CSGSphere sur = new CSGSphere ( center , polar , r , zero , north , makemesh ) ;
        sur.setSurfaceResolution ( surfres ) ;
        sur.setCurveResolution ( curveres ) ;

        return sur ;
    }

    /**
     * An int profile-curve count and that many curve records, one trajectory curve record, then
     * the low and top face flags.
     */
    private static CSGSweptSurface readSweptSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGSweptSurface sur = new CSGSweptSurface ( ) ;

        int count = readInt ( cbuffer ) ;
        for ( int i = 0 ; i < count ; ++i ) {
            CSGCurve curve = CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;
            sur.addProfileCurve ( curve ) ;
        }

        CSGCurve curve = CByteCSGCurveConverter.convertBytesToCSGCurve ( cbuffer ) ;
        sur.setTrajectoryCurve ( curve ) ;

        Boolean lowface = readBoolean ( cbuffer ) ;
        Boolean hasface = readBoolean ( cbuffer ) ;

        sur.setLowFace ( lowface ) ;
        sur.setTopFace ( hasface ) ;

        return sur ;
    }

    /**
     * Same leading layout as readSphere but with no mesh flag, and curve resolution is read before
     * surface resolution.
     */
    private static CSGTorus readTorus ( IByteBuffer cbuffer ) throws CCSGConverterException {

        float [ ] center = read3FVector ( cbuffer ) ;
        float [ ] polar = read3FVector ( cbuffer ) ;
        float [ ] zero = read3FVector ( cbuffer ) ;
        float [ ] north = read3FVector ( cbuffer ) ;
        float r = readFloat ( cbuffer ) ;

        int curveres = readInt ( cbuffer ) ;
        int surfres = readInt ( cbuffer ) ;

        CSGTorus sur = new CSGTorus ( center , polar , r , zero , north ) ;
        sur.setCurveResolution ( curveres ) ;
        sur.setSurfaceResolution ( surfres ) ;

        return sur ;
    }

    /**
     * A checked triangle count, then triangles of three vertices, 36 bytes each; e.g. a count of 2
     * consumes 72 bytes after the count.
     */
    private static CSGTriangularArray readTriangularArray ( IByteBuffer cbuffer ) throws CCSGConverterException {
        int cnt = readCount ( cbuffer ) ;
        ArrayList < CSGTriangle > triangleList = new ArrayList < CSGTriangle > ( ) ;
        for ( int i = 0 ; i < cnt ; i++ ) {

            CSGTriangle t = readTriangle ( cbuffer ) ;
            triangleList.add ( t ) ;

        }
        CSGTriangle [ ] triangles = triangleList.toArray ( new CSGTriangle [ triangleList.size ( ) ] ) ;
        // cnt equals the array length here, because one triangle is added per iteration.
        return new CSGTriangularArray ( cnt , triangles ) ;

    }

    /**
     * A nested surface record (type code and body) followed by a tagged plane.
     */
    private static CSGTrimmedByPlaneSurface readTrimmedByPlaneSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGSurface fts = readCSGSurface ( cbuffer ) ;
        // When the nested code is unknown, null is returned at once and the plane bytes are not
        // read.
        if ( fts == null ) {
            return null ;
        }

        CPlane plane = readPlane ( cbuffer ) ;
        return new CSGTrimmedByPlaneSurface ( fts , plane ) ;

    }

    /**
     * Record: an int vertex count and that many x, y, z float triples, then an int face count and
     * that many face records.
     */
    private static CSGBrepSurface readBrepSurface ( IByteBuffer cbuffer ) throws CCSGConverterException {

        CSGBrepSurface sur = new CSGBrepSurface ( ) ;

        int count = readInt ( cbuffer ) ;

        // With no vertices, the face records are still read and discarded so the buffer ends after
        // this record. The null result makes readComponent skip the surface.
        if ( count == 0 ) {
            int nFaces = readInt ( cbuffer ) ;
            for ( int i = 0 ; i < nFaces ; ++i ) {
                readBrepFace ( cbuffer ) ;
            }
            return null ;
        }

        ArrayList < CSGVertex > verts = new ArrayList < CSGVertex > ( ) ;

        for ( int i = 0 ; i < count ; ++i ) {

            // Java evaluates the three readFloat arguments left to right, so they take x, y and z
            // in wire order.
            CSGVertex vtemp = new CSGVertex ( readFloat ( cbuffer ) , readFloat ( cbuffer ) , readFloat ( cbuffer ) ) ;
            verts.add ( vtemp ) ;
        }

        sur.setVertices ( verts ) ;

        // The vertex and face counts use readInt, not readCount, so a negative count reads
        // nothing.
        count = readInt ( cbuffer ) ;

        ArrayList < CSGBrepSurface.CSGBrepFace > bfaces = new ArrayList < CSGBrepSurface.CSGBrepFace > ( ) ;

        for ( int i = 0 ; i < count ; ++i ) {

            CSGBrepSurface.CSGBrepFace f = readBrepFace ( cbuffer ) ;
            bfaces.add ( f ) ;
        }

        sur.setFaces ( bfaces ) ;

        return sur ;
    }

    /**
     * Reads an int index count and that many int indices, then an int hole count and that many
     * hole records. Each hole uses the same index-list layout but has no nested holes.
     */
    private static CSGBrepSurface.CSGBrepFace readBrepFace ( IByteBuffer cbuffer ) throws CCSGConverterException {

        CSGBrepSurface.CSGBrepFace face = new CSGBrepSurface.CSGBrepFace ( false ) ;

        int count = readInt ( cbuffer ) ;
        ArrayList < Integer > ilist = new ArrayList < Integer > ( ) ;

        for ( int i = 0 ; i < count ; ++i ) {

            int inde = readInt ( cbuffer ) ;
            ilist.add ( inde ) ;

        }
        face.setFaceIndices ( ilist ) ;

        count = readInt ( cbuffer ) ;

        ArrayList < CSGBrepSurface.CSGBrepFace > hlist = new ArrayList < CSGBrepSurface.CSGBrepFace > ( ) ;
        for ( int i = 0 ; i < count ; ++i ) {

            CSGBrepSurface.CSGBrepFace f = readBrepHole ( cbuffer ) ;
            hlist.add ( f ) ;
        }

        // setHoles is called only when at least one hole was read, so a face with zero holes keeps
        // whatever its constructor set.
        if ( hlist.size ( ) > 0 ) {
            face.setHoles ( hlist ) ;
        }

        return face ;
    }

    /**
     * Same as readBrepFace without the hole section, so a hole record holds only an index count
     * and its indices.
     */
    private static CSGBrepSurface.CSGBrepFace readBrepHole ( IByteBuffer cbuffer ) throws CCSGConverterException {
        CSGBrepSurface.CSGBrepFace face = new CSGBrepSurface.CSGBrepFace ( false ) ;

        int count = readInt ( cbuffer ) ;
        ArrayList < Integer > ilist = new ArrayList < Integer > ( ) ;

        for ( int i = 0 ; i < count ; ++i ) {

            int inde = readInt ( cbuffer ) ;
            ilist.add ( inde ) ;

        }
        face.setFaceIndices ( ilist ) ;

        return face ;
    }

    /**
     * Expects the plane marker byte, then the offset and the normal; the constructor takes them
     * the other way round, normal first and offset second.
     */
    private static CPlane readPlane ( IByteBuffer cbuffer ) throws CCSGConverterException {
        // expect plane
        byte code = cbuffer.get ( ) ;
        // A wrong marker throws instead of returning null, which aborts the whole decode.
        if ( code != ICSGObjectsIdentifiers.CPLANE_CODE ) {
            CCSGConverterException exception = new CCSGConverterException ( ) ;
            exception.setMessage ( CI18n.getString ( "File Corrupted: Could not read plane." ) ) ;
            throw exception ;
        }

        float offset = readFloat ( cbuffer ) ;
        CVector3f normal = readVector3F ( cbuffer ) ;
        return new CPlane ( normal , offset ) ;
    }

    /**
     * Three vertices of three floats each, 36 bytes.
     */
    private static CSGTriangle readTriangle ( IByteBuffer cbuffer ) throws CCSGConverterException {

        CSGVertex v1 ;
        CSGVertex v2 ;
        CSGVertex v3 ;

        // v1

        v1 = readVertex ( cbuffer ) ;

        // v2
        v2 = readVertex ( cbuffer ) ;

        // v3
        v3 = readVertex ( cbuffer ) ;

        return new CSGTriangle ( v1 , v2 , v3 ) ;

    }

    private static CSGVertex readVertex ( IByteBuffer cbuffer ) throws CCSGConverterException {
        float [ ] values = read3FVector ( cbuffer ) ;
        return new CSGVertex ( values ) ;
    }

    /**
     * Two vertices and one selection byte, 25 bytes in all.
     */
    private static CSGLine readLine ( IByteBuffer cbuffer ) throws CCSGConverterException {
        
        CSGVertex v1 ;
        CSGVertex v2 ;

        // v1

        v1 = readVertex ( cbuffer ) ;

        // v2
        v2 = readVertex ( cbuffer ) ;

        Boolean selected = readBoolean ( cbuffer ) ;
        
        CSGLine line = new CSGLine( v1, v2 );
        line.setSelected( selected );
        return line ;

    }

    /**
     * Reads a marker byte. If it is the quaternion marker, four floats follow and become the
     * components in wire order. Any other byte yields null after consuming only that byte, and the
     * calling readers pass the null on to their constructors.
     */
    private static CQuaternion readQuaternion ( IByteBuffer cbuffer ) throws CCSGConverterException {
        byte enumByte = cbuffer.get ( ) ;
        if ( enumByte == ICSGObjectsIdentifiers.QUATERNION_CODE ) {
            int ucount = 4 ;
            float [ ] values = new float [ ucount ] ;
            byte [ ] bytes = new byte [ 4 ] ;

            for ( int i = 0 ; i < values.length ; i++ ) {

                cbuffer.get ( bytes , 0 , bytes.length ) ;
                values [ i ] = CByteToPrimitiveConverter.convertBytesTofloat ( bytes ) ;
            }

            return new CQuaternion ( values [ 0 ] , values [ 1 ] , values [ 2 ] , values [ 3 ] ) ;
        }
        return null ;
    }

    /**
     * Three big-endian floats, 12 bytes. The scratch array is reused because each value is decoded
     * before the next read overwrites it.
     */
    private static float [ ] read3FVector ( IByteBuffer cbuffer ) throws CCSGConverterException {
        int ucount = 3 ;
        float [ ] values = new float [ ucount ] ;
        byte [ ] bytes = new byte [ 4 ] ;

        for ( int i = 0 ; i < values.length ; i++ ) {

            cbuffer.get ( bytes , 0 , bytes.length ) ;
            values [ i ] = CByteToPrimitiveConverter.convertBytesTofloat ( bytes ) ;
        }
        return values ;
    }

    /**
     * Four big-endian doubles, 32 bytes; readVector4D is its only caller.
     */
    private static double [ ] readDoubleVector ( IByteBuffer cbuffer ) throws CCSGConverterException {
        int ucount = 4 ;
        double [ ] values = new double [ ucount ] ;
        byte [ ] bytes = new byte [ 8 ] ;

        for ( int i = 0 ; i < values.length ; i++ ) {

            cbuffer.get ( bytes , 0 , bytes.length ) ;
            values [ i ] = CByteToPrimitiveConverter.convertBytesToDouble ( bytes ) ;
        }
        return values ;
    }

    /**
     * Wraps the four doubles as one B-spline control point.
     */
    private static CVector4d readVector4D ( IByteBuffer cbuffer ) throws CCSGConverterException {

        double [ ] values = readDoubleVector ( cbuffer ) ;

        return new CVector4d ( values ) ;



    }

    private static CVector3f readVector3F ( IByteBuffer cbuffer ) throws CCSGConverterException {
        float [ ] values = read3FVector ( cbuffer ) ;
        return new CVector3f ( values ) ;
    }

    /**
     * Four bytes decoded as a big-endian IEEE 754 float.
     */
    private static float readFloat ( IByteBuffer cbuffer ) throws CCSGConverterException {
        byte [ ] bytes = new byte [ 4 ] ;
        cbuffer.get ( bytes , 0 , bytes.length ) ;
        return CByteToPrimitiveConverter.convertBytesTofloat ( bytes ) ;
    }

    /**
     * Big-endian: bytes 00 00 01 02 decode to 258, and a leading byte of 0xFF gives a negative
     * value.
     */
    private static int readInt ( IByteBuffer cbuffer ) throws CCSGConverterException {
        byte [ ] bytes = new byte [ 4 ] ;
        cbuffer.get ( bytes , 0 , bytes.length ) ;
        return CByteToPrimitiveConverter.convertBytesToInt ( bytes ) ;
    }

    /**
     * readInt plus a check for negative values. It is used for knot, control-point, polygon and
     * triangle counts; the other counts skip the check.
     */
    private static int readCount ( IByteBuffer cbuffer ) throws CCSGConverterException {
        int count = readInt ( cbuffer ) ;
        if ( count < 0 ) {
            CCSGConverterException exception = new CCSGConverterException ( ) ;
            exception.setMessage ( CI18n.getString ( "File Corrupted: Invalid element count." ) ) ;
            throw exception ;
        }
        return count ;
    }

    /**
     * Only the byte value 1 is true; 0, 2 or any other byte is false.
     */
    private static boolean readBoolean ( IByteBuffer cbuffer ) throws CCSGConverterException {
        return CByteToPrimitiveConverter.convertByteToBoolean ( cbuffer.get ( ) ) ;
    }

}
