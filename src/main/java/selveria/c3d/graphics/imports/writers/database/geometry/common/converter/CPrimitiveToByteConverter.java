package selveria.c3d.graphics.imports.writers.database.geometry.common.converter;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.graphics.export.c3dx.converter.CCSGConverterException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Static helpers that turn primitives into big-endian bytes, most significant byte first. This is
 * the same order DataOutputStream uses, so all methods here agree on layout.
 */
public class CPrimitiveToByteConverter {

    /**
     * Creates a new instance of the CPrimitiveToByteConverter class.
     */
    public CPrimitiveToByteConverter() {
    }

    /**
     * This method converts an int to its corresponding byte[] primitive.
     *
     * @param value value to convert
     * @return byte array representation
     */
    public static byte[] convertIntToBytes(int value) {

        // Big-endian: 0x01020304 gives {1, 2, 3, 4}. The unsigned shift followed by the byte cast
        // keeps the low eight bits of each step, so -1 gives four 0xFF bytes.
        byte[] array = new byte[4];
        array[0] = (byte) (value >>> 24);
        array[1] = (byte) (value >>> 16);
        array[2] = (byte) (value >>> 8);
        array[3] = (byte) value;

        return array;
    }

    /**
     * This method converts a float to its corresponding byte[] primitive.
     *
     * @param value value to convert
     * @return byte array representation
     * @throws CCSGConverterException
     */
    public static byte[] convertFloatToBytes(float value)
            throws CCSGConverterException {

        // writeFloat stores the IEEE 754 bits from Float.floatToIntBits, so the result is always 4
        // bytes, big-endian. NaN inputs all come out as the canonical NaN pattern.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeFloat(value);

            return bout.toByteArray();

        } catch (Exception ex) {
            CCSGConverterException ex2 = new CCSGConverterException();
            ex2.setPreviousException(ex);
            ex2.setMessage(CI18n
                    .getString("Unable to convert float to byte array."));

            throw ex2;
        }
    }

    /**
     * This method converts a double to byte array.
     *
     * @param value the value to convert
     * @return the byte array representation
     * @throws CCSGConverterException
     */
    public static byte[] convertDoubleToBytes(double value)
            throws CCSGConverterException {

        // Always 8 bytes: the big-endian bits from Double.doubleToLongBits.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeDouble(value);

            return bout.toByteArray();

        } catch (Exception ex) {
            CCSGConverterException ex2 = new CCSGConverterException();
            ex2.setPreviousException(ex);
            ex2.setMessage(CI18n
                    .getString("Unable to convert double to byte array."));

            throw ex2;
        }
    }

    /**
     * This method converts a string to byte array.
     *
     * @param value the value to convert
     * @return the byte array representation
     * @throws CCSGConverterException
     */
    public static byte[] convertStringToBytes(String value)
            throws CCSGConverterException {

        // writeChars writes each char as two bytes, high byte first, with no length prefix or byte
        // order mark. "ab" gives {0, 0x61, 0, 0x62}, an empty string gives an empty array, and a
        // null value is rethrown as CCSGConverterException.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeChars(value);

            return bout.toByteArray();

        } catch (Exception ex) {
            CCSGConverterException ex2 = new CCSGConverterException();
            ex2.setPreviousException(ex);
            ex2.setMessage(CI18n
                    .getString("Unable to convert string to byte array."));

            throw ex2;
        }
    }

    /**
     * This method creates a zero-filled byte array used as padding.
     *
     * @param size the number of padding bytes
     * @return the padding byte array
     */
    public static byte[] pad(int size) {

        // Java zero-fills new arrays. A negative size throws NegativeArraySizeException.
        return new byte[size];
    }

    /**
     * Convert a long to a byte array
     *
     * @param x long to convert
     * @return byte array representation
     */
    public static byte[] convertLongToByte(long x) {

        // Same big-endian layout as convertIntToBytes, over eight bytes: 1L gives seven zero bytes
        // followed by 1.
        return new byte[]{(byte) (x >>> 56), (byte) (x >>> 48),
            (byte) (x >>> 40), (byte) (x >>> 32), (byte) (x >>> 24),
            (byte) (x >>> 16), (byte) (x >>> 8), (byte) x};
    }

    /**
     * Convert boolean value to byte value
     *
     * @param value to convert
     * @return byte value
     */
    public static byte convertBooleanToByte(boolean value) {
        // true is stored as 1 and false as 0.
        return value ? (byte) 1 : (byte) 0;
    }
}
