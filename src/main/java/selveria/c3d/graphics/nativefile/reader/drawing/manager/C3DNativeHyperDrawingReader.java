package selveria.c3d.graphics.nativefile.reader.drawing.manager;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.export.c3dx.data.geometry.common.converter.CByteCSGCurveConverter;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;
import selveria.c3d.graphics.nativefile.lib.byteLib.CBytePrimitiveConverter;
import selveria.c3d.graphics.nativefile.writer.geometry.common.I3DObjectsIdentifiers;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Reader of the native hyper drawing format.
 * 
 * Binary format :
 * 
 * <pre>
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * | PARTS              | TYPE      | NUMBER        |  DESCRIPTION                                    |
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * | HEADER             | BYTE      | 1             | 0x0A  mark the start of the header              |
 * | MAJOR_VERSION      | INT32     | 1             | Major version of the file                       |
 * | MINOR_VERSION      | INT32     | 1             | Minor version of the file                       |
 * | COMMENT            | BYTE      | 91            | Reserved                                        |
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * | DRAWING DETAILS    | BYTE      | 1             | 0x1C  mark the start of the drawing details     |
 * | DRAWING NAME       | STRING    | 1             | Drawing name                                    |
 * | NUMBER OF SHAPES   | INT32     | 1             | Number of shapes in the drawing                 |
 * | DRAWING BBOX       | BBOX      | 1             | Bounding box of the drawing                     |
 * | LAYERS             | BYTE      | 1             | 0x3A  mark the start of the layers              |
 * |                    | INT32     | 1             | Number of layers                                |
 * |                    | STRING    | SEE ABOVE     | Layer names                                     |
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * | SHAPES START       | BYTE      | 1             | 0x1D  mark the start of the shapes 2d           |
 * | Shape              | SHAPE     | N             | Shapes (see below)                              |
 * | SHAPES END         | BYTE      | 1             | 0x1E  mark the end of the shapes 2d             |
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * </pre>
 * 
 * Each shape is read using below structure.
 * 
 * <pre>
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * | PARTS              | TYPE      | NUMBER        |  DESCRIPTION                                    |
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * | HYPER SHAPE 2D     | BYTE      | 1             | 0x1F  mark the start of the hyper shape 2D      |
 * | SHAPE ID           | INT32     | 1             | ID of the shape                                 |
 * | SHAPE BBOX         | BBOX      | 1             | Bounding box of the shape                       |
 * | NUMBER OF CURVES   | INT32     | 1             | Number of curves present in the shape           |
 * | CURVES             | CURVE     | SEE ABOVE     | Curves of the shape                             |
 * | LAYER NAME         | STRING    | 1             | Name of the layer                               |
 * +--------------------+-----------+---------------+-------------------------------------------------+
 * </pre>
 * 
 * A bounding box (BBOX) is the tag 0x01 followed by 6 FLOAT32 values (minimum and maximum). A STRING is an INT32 number of
 * characters followed by two bytes per character.
 */
public class C3DNativeHyperDrawingReader
{
    /**
     * Major version of the file
     */
    private int majorVersion;

    /**
     * Minor version of the file
     */
    private int minorVersion;

    /**
     * A bytePrimitiveConverter instance
     */
    private CBytePrimitiveConverter bpc = new CBytePrimitiveConverter();

    /**
     * number of shapes in the drawing
     */
    private int numShapes2D = 0;

    /**
     * Read the drawing.
     * 
     * @param inputStream inputStream to read
     * 
     * @return CHyperDrawing read
     * 
     * @throws CNativeFileException if serialization fails
     */
    public CHyperDrawing readDrawing(final IByteBuffer inputStream) throws CNativeFileException
    {
        // Create an instance of hyper drawing
        final CHyperDrawing hyperDrawing = new CHyperDrawing();

        // Read the header of the document or small header to detect the version and other basic information
        readSmallHeader(inputStream);

        // Read additional information about the drawing
        readDrawingDetails(hyperDrawing, inputStream);

        // Read bytes to see whether we get starting of the shape
        byte startOfShapes = inputStream.get();

        if (startOfShapes != I3DObjectsIdentifiers.START_SHAPE2D_CODE)
        {
            CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File Corrupted: \"START SHAPES 2D\" not found.");

            throw nativeFileException;
        }

        // Now read shape one by one
        CHyperShape2D hyperShape2D = null;

        // The architecture is checked once here, not once per shape.
        final boolean isMobileArch = CSystemChecker.isMobileArch();
        // The loop ends only when readShape2D meets the 0x1E end tag. The declared shape count is
        // not compared here.
        do
        {
            hyperShape2D = readShape2D(inputStream);

            if (hyperShape2D != null)
            {
                // Put the shape to the hyper drawing based on the mobile architecture
                hyperDrawing.placeShape(hyperShape2D, isMobileArch);
            }

        }
        while (hyperShape2D != null);

        return hyperDrawing;
    }

    /**
     * Read an instance of hyper shape 2d
     * 
     * @param inputStream inputStream to read
     * 
     * @return CHyperShape2D read, or null at the end of the shapes
     * 
     * @throws CNativeFileException if serialization fails
     */
    public CHyperShape2D readShape2D(final IByteBuffer inputStream) throws CNativeFileException
    {
        // Read the first byte to check whether block is started properly
        byte startOfShape = inputStream.get();

        // Check above variable to check whether were do have shape file to read
        if (startOfShape == I3DObjectsIdentifiers.END_SHAPE2D_CODE)
        {
            // Returning null is what stops the callers' loops.
            return null;
        }
        else if (startOfShape == I3DObjectsIdentifiers.HYPER_SHAPE2D_CODE)
        {
            return readHyperShape2D(inputStream);
        }
        else
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File is corrupted: \"SHAPE 2D\" object not found.");

            throw nativeFileException;
        }
    }

    /**
     * Read an instance of hyper shape 2d
     * 
     * @param inputStream inputStream to read
     * 
     * @return CHyperShape2D read
     * 
     * @throws CNativeFileException if serialization fails
     */
    private CHyperShape2D readHyperShape2D(final IByteBuffer inputStream) throws CNativeFileException
    {
        CHyperShape2D hyperShape2D = new CHyperShape2D();

        try
        {
            // 1. Read shape id
            byte[] shapeID = new byte[4];

            inputStream.get(shapeID, 0, 4);

            hyperShape2D.setShapeID(bpc.convertBytesToInt(shapeID));

            // 2. Shape bounding box
            hyperShape2D.setBoundingBox(readBoundingBox(inputStream));

            // 3. Length of the curves
            byte[] length = new byte[4];

            inputStream.get(length, 0, 4);

            // A negative count reads no curves and leaves the list empty.
            int curveLength = bpc.convertBytesToInt(length);

            ArrayList<CSGCurve> curves = new ArrayList<CSGCurve>();

            for (int i = 0; i < curveLength; i++)
            {
                // The converter advances the stream itself, so the curves must be read one after
                // another in file order.
                curves.add(readCSGCurve(inputStream));
            }

            hyperShape2D.setCurves(curves);

            // 4. Layer name
            hyperShape2D.setLayer(readLayer(inputStream));

            return hyperShape2D;
        }
        catch (Exception e)
        {
            // Any failure, including a CNativeFileException from the nested readers, is wrapped
            // again with the cause kept.
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setPreviousException(e);
            nativeFileException.setMessage("Unable to read \"HYPER SHAPE 2D\" object from the file.");

            throw nativeFileException;
        }
    }

    /**
     * Read the curve.
     * 
     * @param inputStream inputStream to read
     * 
     * @return CSGCurve read
     * 
     * @throws CNativeFileException if serialization fails
     */
    private CSGCurve readCSGCurve(final IByteBuffer inputStream) throws CNativeFileException
    {
        // No additional information, just convert the curve
        try
        {
            return CByteCSGCurveConverter.convertBytesToCSGCurve(inputStream);
        }
        catch (CCSGConverterException cssConverterException)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setPreviousException(cssConverterException);
            nativeFileException.setMessage("File is corrupted: \"CURVE\" not found.");

            throw nativeFileException;
        }
    }

    /**
     * Read document details.
     * 
     * @param hyperDrawing hyperDrawing
     * @param inputStream inputStream to read
     * 
     * @throws CNativeFileException if serialization fails
     */
    public void readDrawingDetails(final CHyperDrawing hyperDrawing, final IByteBuffer inputStream) throws CNativeFileException
    {
        byte documentDetailsTag = inputStream.get();

        if (documentDetailsTag != I3DObjectsIdentifiers.DRAWING_DETAILS_CODE)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File Corrupted: \"DRAWING DETAILS\" not found.");

            throw nativeFileException;
        }

        try
        {
            // Name length
            byte[] length = new byte[4];

            inputStream.get(length, 0, 4);

            int nameLength = bpc.convertBytesToInt(length);

            // Name
            byte[] name = readCharacterBytes(inputStream, nameLength);

            // With a null drawing the name bytes are still read, so the stream stays aligned.
            if (hyperDrawing != null)
            {
                hyperDrawing.setDrawingName(bpc.convertBytesToString(name));
            }

            // Number of shapes
            byte[] nShapes2D = new byte[4];

            inputStream.get(nShapes2D, 0, 4);

            // This field is overwritten on every call. getShapes and getNumShapes rely on it.
            this.numShapes2D = bpc.convertBytesToInt(nShapes2D);

            if (hyperDrawing != null)
            {
                // Read bounding box
                hyperDrawing.setDrawingBBox(readBoundingBox(inputStream));
                // Read the layers
                hyperDrawing.setLayers(readLayers(inputStream));
            }
            else
            {
                // These are read and discarded only to move the stream past them to the shapes
                // section.
                readBoundingBox(inputStream);
                readLayers(inputStream);
            }
        }
        catch (Exception exception)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setPreviousException(exception);
            nativeFileException.setMessage("Unable to read \"Layer\" object from the file.");

            throw nativeFileException;
        }
    }

    /**
     * Read the small header format.
     * 
     * @param inputStream inputStream to read
     * 
     * @throws CNativeFileException if serialization fails
     */
    public void readSmallHeader(final IByteBuffer inputStream) throws CNativeFileException
    {
        // Check the right model start
        byte modelStart = inputStream.get();

        // The start of the header.
        if (modelStart != I3DObjectsIdentifiers.VERSION_ID_CODE)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File Corrupted: \"HEADER INFORMATION\" not found.");

            throw nativeFileException;
        }

        byte[] byteConv = new byte[4];

        inputStream.get(byteConv, 0, 4);

        // byteConv is reused; each get overwrites all four bytes.
        majorVersion = bpc.convertBytesToInt(byteConv);

        inputStream.get(byteConv, 0, 4);

        minorVersion = bpc.convertBytesToInt(byteConv);

        // Read the additional comments in the file
        for (int i = 0; i < 91; i++)
        {
            // This skips the 91 reserved bytes, so the header is 1 + 4 + 4 + 91 = 100 bytes.
            inputStream.get();
        }
    }

    /**
     * Read a bounding box
     * 
     * @param inputStream inputStream to read
     * 
     * @return bounding box
     * 
     * @throws CNativeFileException if serialization fails
     */
    private CBoundingBox readBoundingBox(final IByteBuffer inputStream) throws CNativeFileException
    {
        byte boundingBoxTag = inputStream.get();

        if (boundingBoxTag != I3DObjectsIdentifiers.BOUNDING_BOX_CODE)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File is corrupted: \"BOUNDIND BOX\" not found.");

            throw nativeFileException;
        }

        try
        {
            byte[] byteConv = new byte[4];

            // Minimum points
            float bboxMin[] = new float[3];

            for (int i = 0; i < bboxMin.length; i++)
            {
                inputStream.get(byteConv, 0, 4);

                // This reads the four bytes as a big-endian float.
                bboxMin[i] = bpc.convertBytesTofloat(byteConv);
            }

            // Maximum points
            float bboxMax[] = new float[3];

            for (int i = 0; i < bboxMax.length; i++)
            {
                inputStream.get(byteConv, 0, 4);

                bboxMax[i] = bpc.convertBytesTofloat(byteConv);
            }

            // Convert 3D bounding box to 2D
            bboxMin[2] = 0;
            // The z values are read, which keeps the 24 bytes of coordinates consumed, and then
            // flattened to 0. For example, min (1,2,5) becomes (1,2,0).
            bboxMax[2] = 0;

            // A bounding box uses 25 bytes: the tag plus 6 × 4.
            return new CBoundingBox(bboxMin, bboxMax);
        }
        catch (Exception exception)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setPreviousException(exception);
            nativeFileException.setMessage("Unable to write \"Unable to read \"Bounding Box\" object from the file.");

            throw nativeFileException;
        }
    }

    /**
     * Read the hyper drawing layer.
     * 
     * @param inputStream inputStream to read
     * 
     * @return layer
     * 
     * @throws CNativeFileException if serialization fails
     */
    private String readLayer(final IByteBuffer inputStream) throws CNativeFileException
    {
        byte[] length = new byte[4];

        try
        {
            inputStream.get(length, 0, 4);

            int nameLength = bpc.convertBytesToInt(length);

            // nameLength counts characters; twice as many bytes are read.
            byte[] name = readCharacterBytes(inputStream, nameLength);

            return bpc.convertBytesToString(name);
        }
        catch (Exception exception)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setPreviousException(exception);
            nativeFileException.setMessage("Unable to read \"Layer\" object from the file.");

            throw nativeFileException;
        }
    }

    /**
     * Read the bytes of a string of the given number of characters (two bytes per character).
     * 
     * @param inputStream inputStream to read
     * @param charCount number of characters
     * 
     * @return bytes of the string
     * 
     * @throws CNativeFileException if the length is invalid
     */
    private byte[] readCharacterBytes(final IByteBuffer inputStream, final int charCount) throws CNativeFileException
    {
        // The upper bound keeps 2 * charCount within int range: 1073741823 * 2 = 2147483646.
        if (charCount < 0 || charCount > Integer.MAX_VALUE / 2)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File is corrupted: invalid string length.");

            throw nativeFileException;
        }

        int remaining = 2 * charCount;

        // The chunk is capped at 8192 bytes, so a large declared length does not allocate up
        // front; memory grows only as bytes are copied. For example 10000 characters are 20000
        // bytes, read as 8192, 8192 and 3616. A count of 0 gives an empty chunk and an empty
        // result.
        final byte[] chunk = new byte[Math.min(remaining, 8192)];

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);

        while (remaining > 0)
        {
            final int count = Math.min(remaining, chunk.length);

            inputStream.get(chunk, 0, count);

            bytes.write(chunk, 0, count);

            remaining -= count;
        }

        return bytes.toByteArray();
    }

    /**
     * Read layers of the hyper drawing.
     * 
     * @param inputStream inputStream to read
     * 
     * @return layers hyper drawing layers
     * 
     * @throws CNativeFileException if serialization fails
     */
    private ArrayList<String> readLayers(final IByteBuffer inputStream) throws CNativeFileException
    {
        byte layerStart = inputStream.get();

        if (layerStart != I3DObjectsIdentifiers.DRAWING_LAYERS_CODE)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File is corrupted: \"MODEL LAYERS\" not found.");

            throw nativeFileException;
        }

        ArrayList<String> layers = new ArrayList<String>();

        try
        {
            byte[] length = new byte[4];

            inputStream.get(length, 0, 4);

            int layerNumbers = bpc.convertBytesToInt(length);

            // A negative layer count gives an empty list.
            for (int i = 0; i < layerNumbers; i++)
            {
                String layerName = readLayer(inputStream);

                layers.add(layerName);
            }

            return layers;
        }
        catch (Exception exception)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setPreviousException(exception);
            nativeFileException.setMessage("Unable to read \"Layers\" object from the file.");

            throw nativeFileException;
        }
    }

    /**
     * get the file Number of shapes
     * 
     * @return file Number of shapes
     */
    public int getNumShapes()
    {
        return numShapes2D;
    }

    /**
     * Read the shapes of the drawing.
     * 
     * @param inputStream inputStream to read
     * @param shapeIDs list whose size must match the number of shapes in the drawing
     * 
     * @return shapes array of shapes, or null if the sizes do not match
     * 
     * @throws CNativeFileException if serialization fails
     */
    public CHyperShape2D[] getShapes(final IByteBuffer inputStream, final ArrayList<Integer> shapeIDs) throws CNativeFileException
    {
        // Read the header of the document or small header to detect the version and other basic information
        readSmallHeader(inputStream);

        // Read additional information about the drawing
        readDrawingDetails(new CHyperDrawing(), inputStream);

        // Read bytes to see whether we get starting of the shapes
        byte startOfHyperShapes = inputStream.get();

        if (startOfHyperShapes != I3DObjectsIdentifiers.START_SHAPE2D_CODE)
        {
            final CNativeFileException nativeFileException = new CNativeFileException();

            nativeFileException.setMessage("File Corrupted: \"START SHAPES\" not found.");

            throw nativeFileException;
        }

        // This check runs after the shapes start tag and before any shape is read. On a mismatch
        // nothing more is read. Only the size of shapeIDs is used, and a null list throws
        // NullPointerException.
        if (numShapes2D != shapeIDs.size())
        {
            return null;
        }

        int shapeIndex = 0;

        // numShapes2D equals a list size here, so it cannot be negative.
        CHyperShape2D[] shapes = new CHyperShape2D[numShapes2D];

        // Now read shapes one by one
        CHyperShape2D hyperShape2D = null;

        do
        {
            hyperShape2D = readShape2D(inputStream);

            if (hyperShape2D != null)
            {
                // This check runs before the store, so an extra shape raises the corruption error
                // instead of ArrayIndexOutOfBoundsException.
                if (shapeIndex >= shapes.length)
                {
                    final CNativeFileException nativeFileException = new CNativeFileException();

                    nativeFileException.setMessage("File Corrupted: more shapes than declared.");

                    throw nativeFileException;
                }

                shapes[shapeIndex] = hyperShape2D;

                shapeIndex++;
            }

        }
        while (hyperShape2D != null);

        // If fewer shapes than declared were read, the trailing entries stay null.
        return shapes;
    }
}
