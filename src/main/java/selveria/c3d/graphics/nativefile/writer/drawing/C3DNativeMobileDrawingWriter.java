/*
 * Serializes a CHyperDrawing to a binary layout: a fixed 100-byte version header, a
 * drawing-details block with the name, shape count, bounding box and layers, then the sorted 2D
 * shapes between start and end marker bytes. writeHyperDrawing runs these steps in order; when a
 * ZipOutputStream is also passed, each block goes to it before outStream. Every writer method
 * returns the bytes it wrote, and only the outStream counts are added to currentByteCount. Any
 * failure is rethrown as CNativeFileException, which carries the cause and names the block.
 */
package selveria.c3d.graphics.nativefile.writer.drawing;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.imports.writers.database.geometry.common.converter.CCSGCurveByteConverter;
import selveria.c3d.graphics.nativefile.lib.byteLib.CPrimitiveByteConverter;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipOutputStream;

public class C3DNativeMobileDrawingWriter 
//======================================================================
//======================================================================
{

    /**
     * Converts ints, floats and strings into the byte arrays written to both streams.
     */
    private CPrimitiveByteConverter pbc = new CPrimitiveByteConverter();
    /**
     * Total bytes written to outStream; only ever increased, so it accumulates across calls on the
     * same instance.
     */
    private long currentByteCount = 0;
    /**
     * Version 0.1 is written into every header.
     */
    private int majorVersion = 0;
    private int minorVersion = 1;

    /**
     * Offset added to each shape's ID, replaced at the start of each writeHyperDrawing call.
     */
    private int maxShapeId = 0;

    public C3DNativeMobileDrawingWriter() 
    //================================
    {
    }

    public void writeHyperDrawing(CHyperDrawing hyperDrawing, int maxShapeId, 
            ZipOutputStream zippedOutStream, OutputStream outStream 
            ) throws CNativeFileException 
    //--------------------------------------------------------------------------------
    {
        this.maxShapeId = maxShapeId;

        // The zip stream gets its copy first; the count returned for it is not kept.
        if (zippedOutStream != null)
            writeSmallHeader(zippedOutStream);
        this.currentByteCount += writeSmallHeader(outStream);

        // The box is recomputed before getDrawingBBox is read, so the details block reflects the
        // current shapes.
        hyperDrawing.recomputeDrawingBoundingBox();
        if (zippedOutStream != null)
            writeDrawingDetails(hyperDrawing.getDrawingName(), hyperDrawing.getNumShapes(),
                hyperDrawing.getDrawingBBox(), hyperDrawing.getLayers(), zippedOutStream);
        this.currentByteCount += writeDrawingDetails(hyperDrawing.getDrawingName(), hyperDrawing.getNumShapes(),
                hyperDrawing.getDrawingBBox(), hyperDrawing.getLayers(), outStream);

        ArrayList<CHyperShape2D> shapes2DList = hyperDrawing.getShapes2DList();

        try {
            //write the start marker of the shapes 2D
            if (zippedOutStream != null)
                zippedOutStream.write(I3DObjectsIdentifiers.START_SHAPE2D_CODE);
            outStream.write(I3DObjectsIdentifiers.START_SHAPE2D_CODE);
            this.currentByteCount++;
            
            // Sorts the drawing's list in place by CHyperShape2D's natural ordering, which fixes
            // the order shapes appear in the output.
            Collections.sort(shapes2DList);
            for (CHyperShape2D shape2D : shapes2DList) {
                if (zippedOutStream != null)
                    writeShape2D(zippedOutStream, shape2D);
                // Each shape is encoded separately for each stream rather than buffered once.
                this.currentByteCount += writeShape2D(outStream, shape2D);
            }
            
            //write the end marker of the shapes 2D
            if (zippedOutStream != null)
                zippedOutStream.write(I3DObjectsIdentifiers.END_SHAPE2D_CODE);
            outStream.write(I3DObjectsIdentifiers.END_SHAPE2D_CODE);
            this.currentByteCount++;

        } catch (Exception ex) {
            // A CNativeFileException thrown by writeShape2D is wrapped once more with the "SHAPES
            // 2D" message.
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"SHAPES 2D\" object on the ouput file.");
            throw nfe;
        }
    }

    /**
     * Layout per shape: code byte, offset ID (4 bytes), bounding box, curve count (4 bytes), the
     * curves, then the layer name; shape ID 7 with maxShapeId 50 is written as 57.
     */
    private int writeShape2D(OutputStream out, CHyperShape2D shape2D) throws CNativeFileException 
    //-------------------------------------------------------------------------------------------
    {
        int byteCount = 0;
        try {
            out.write(I3DObjectsIdentifiers.HYPER_SHAPE2D_CODE);
            byteCount++;

            out.write(this.pbc.convertIntToBytes(this.maxShapeId + shape2D.getShapeID()));
            byteCount += 4;

            //write the shape2D BoundingBox
            CBoundingBox hyperBBox = shape2D.getBoundingBox();
            // A new box is always written, so a shape with no box still produces a bounding-box
            // block holding a freshly built CBoundingBox's values.
            CBoundingBox smallBBox = new CBoundingBox();
            if (hyperBBox != null) {
                smallBBox.setLow(hyperBBox.getLow());
                smallBBox.setHigh(hyperBBox.getHigh());
            }
            byteCount += this.writeBoundingBox(out, smallBBox);

            //write the numcurves of the shape2d
            out.write(this.pbc.convertIntToBytes(shape2D.getNumCurves()));
            byteCount += 4;
            
            //write all curves
            for (CSGCurve csgCurve : shape2D.getCurves()) {
                // The bytes for each curve are counted from the real buffer length, because the
                // size of a curve's encoding varies.
                byteCount += writeCSGCurve(csgCurve, out);
            }

            // The layer name ends the shape record as a length-prefixed string without a code
            // byte.
            byteCount += writeLayer(out, shape2D.getLayer());
        } catch (Exception ex) {
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"SHAPE 2D\" object on the ouput file.");
            throw nfe;
        }

        return byteCount;
    }

    /**
     * Buffers the encoded curve in memory so its length can be counted; the curve bytes go out
     * without a length prefix.
     */
    private int writeCSGCurve(CSGCurve curve, OutputStream out) throws CNativeFileException, IOException, CCSGConverterException {
        int byteCount = 0;
        ByteArrayOutputStream curveStream = new ByteArrayOutputStream();
        CCSGCurveByteConverter.writeCSGCurve(curve, curveStream);
        byte[] bytes = curveStream.toByteArray();
        out.write(bytes);
        byteCount += bytes.length;
        return byteCount;
    }

    /**
     * Fixed-size header of 1 + 4 + 4 + 91 = 100 bytes: code byte, two version ints and padding.
     */
    private int writeSmallHeader(OutputStream out) throws CNativeFileException {
        int byteCount = 0;
        try {
            //write the type for the header
            out.write(I3DObjectsIdentifiers.VERSION_ID_CODE);
            byteCount++;

            //write the major version of the file
            out.write(this.pbc.convertIntToBytes(this.majorVersion));
            byteCount += 4;

            //write the minor version of the file
            out.write(this.pbc.convertIntToBytes(this.minorVersion));
            byteCount += 4;

            //write the padding bytes
            out.write(this.pbc.pad(91));
            // The padding brings the header to exactly 100 bytes.
            byteCount += 91;

        } catch (Exception ex) {
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"INITIAL HEADER\" object on the ouput file.");
            throw nfe;
        }

        return byteCount;
    }

    /**
     * Writes a code byte, the name length in characters, the name, the shape count, the drawing
     * box and the layers, summing their sizes.
     */
    private int writeDrawingDetails(String drawingName, int numShapes, CBoundingBox drawingBbox, ArrayList<String> layers,
            OutputStream out) throws CNativeFileException 
    //--------------------------------------------------------
    {
        int byteCount = 0;
        try {
            //write the type of drawing details
            out.write(I3DObjectsIdentifiers.DRAWING_DETAILS_CODE);
            byteCount++;

            //write the length of the name
            out.write(this.pbc.convertIntToBytes(drawingName.length()));
            byteCount += 4;

            //write the name of the drawing
            out.write(this.pbc.convertStringToBytes(drawingName));
            // Two bytes are counted per character, so the name "Site" is written with length 4 and
            // counted as 8 bytes.
            byteCount += drawingName.length() * 2;

            //write the numShapes on the drawing
            out.write(this.pbc.convertIntToBytes(numShapes));
            byteCount += 4;
            
            //write the bbox of the drawing
            byteCount += this.writeBoundingBox(out, drawingBbox);
            
            //write the Layers in the drawing
            byteCount += writeLayers(out, layers);

        } catch (Exception ex) {
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"DRAWING DETAILS\" object on the ouput file.");
            throw nfe;
        }
        return byteCount;
    }
    
    /**
     * Writes a code byte and then the low and high floats, each counted as 4 bytes; three-element
     * arrays give 1 + 12 + 12 = 25 bytes.
     */
    protected int writeBoundingBox(OutputStream out, CBoundingBox bbox) throws CNativeFileException 
    //-----------------------------------------------------------------------------------------
    {
        int byteCount = 0;
        try {
            //write the geometry type (BOUNDING_BOX_TYPE)
            out.write(I3DObjectsIdentifiers.BOUNDING_BOX_CODE);
            byteCount++;

            float low[] = bbox.getLow();
            //write the BBox low values
            for (int i = 0; i < low.length; i++) {
                float f = low[i];
                out.write(this.pbc.convertFloatToBytes(f));
                byteCount += 4;
            }
            
            float high[] = bbox.getHigh();
            //write the BBox high values
            for (int i = 0; i < high.length; i++) {
                float f = high[i];
                out.write(this.pbc.convertFloatToBytes(f));
                byteCount += 4;
            }
        } catch (Exception ex) {
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"Bounding Box\" object on the ouput file.");
            throw nfe;
        }

        return byteCount;
    }

    /**
     * Writes a code byte, the number of layers and each layer through writeLayer; with no layers
     * only 5 bytes are written.
     */
    protected int writeLayers(OutputStream out, ArrayList<String> layerList) throws CNativeFileException 
    //--------------------------------------------------------------------------------------------------
    {
        int byteCount = 0;
        try {
            //write the geometry type (LAYERS_TYPE)
            out.write(I3DObjectsIdentifiers.DRAWING_LAYERS_CODE);
            byteCount++;

            //write the numer of layers
            out.write(this.pbc.convertIntToBytes(layerList.size()));
            byteCount += 4;
            
            //write all layers
            if (layerList.size() != 0) {
                for (String layer : layerList) {
                    byteCount += writeLayer(out, layer);
                }
            }
            
        } catch (Exception ex) {
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"Layer Name\" on the ouput file.");
            throw nfe;
        }

        return byteCount;
    }
    
    /**
     * Writes the name length in characters and then the name itself; "Roof" takes 4 + 8 = 12
     * bytes.
     */
    protected int writeLayer(OutputStream out, String layerName) throws CNativeFileException 
    //-------------------------------------------------------------------------------------------
    {
        int byteCount = 0;
        
        try {
            //write the name length of the layer
            out.write(this.pbc.convertIntToBytes(layerName.length()));
            byteCount += 4;
            
            //write name of the layer itself
            out.write(this.pbc.convertStringToBytes(layerName));
            byteCount += layerName.length() * 2;
        } catch (Exception ex) {
            CNativeFileException nfe = new CNativeFileException();
            nfe.setPreviousException(ex);
            nfe.setMessage("Unable to write \"Layer Name\" on the ouput file.");
            throw nfe;
        }
        return byteCount;
    }
}
