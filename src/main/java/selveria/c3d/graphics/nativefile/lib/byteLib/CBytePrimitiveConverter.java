package selveria.c3d.graphics.nativefile.lib.byteLib;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * This is the byte converter library class that provides primitive converting functions from byte array to various primitive
 * representations. These functions are used by most of the files.
 */
public class CBytePrimitiveConverter
{
    /**
     * Convert byte array to an int
     * 
     * @param byteArray
     *            byte array
     * @return int
     */
    public static int convertBytesToInt(final byte[] byteArray)
    {
        // The value is big-endian and uses only the first four bytes; a shorter array throws
        // ArrayIndexOutOfBoundsException. Byte 0 is left unmasked because its sign extension gives
        // the sign of the result. For example {0,0,1,2} gives 258 and {FF,FF,FF,FE} gives -2.
        return byteArray[0] << 24 | (byteArray[1] & 0xFF) << 16 | (byteArray[2] & 0xFF) << 8 | (byteArray[3] & 0xFF);
    }

    /**
     * @param byteArray byte array to convert into float
     * @return float
     * @deprecated Instead of this function use the other one with same named but use ByteBuffer
     */
    @Deprecated
    public static float convertBytesTofloat(final byte[] byteArray)
    {
        return ByteBuffer.wrap(byteArray).getFloat(0);
    }

    /**
     * Convert bytebuffer to float
     * 
     * @param byteArray byte buffer to convert into float
     * @return float
     */
    public static float convertBytesTofloat(final ByteBuffer byteArray)
    {
        // The absolute get reads the first four bytes whatever the buffer position is, and does
        // not advance it.
        return byteArray.getFloat(0);
    }

    /**
     * Convert byte array to a string
     * 
     * @param byteArray
     *            byte array
     * @return string
     */
    public static String convertBytesToString(final byte[] byteArray)
    {
        // Each character takes two big-endian bytes. An odd trailing byte is dropped, so 5 bytes
        // give 2 characters.
        final CharBuffer charBuffer = ByteBuffer.wrap(byteArray).asCharBuffer();

        final char[] charArray = new char[byteArray.length / 2];

        charBuffer.get(charArray);

        return String.valueOf(charArray, 0, charArray.length);
    }

    /**
     * Convert byte array to a long
     * 
     * @param byteArray
     *            byte array
     * @return long
     */
    public static long convertByteToLong(final byte[] byteArray)
    {
        // Each byte is widened to long before shifting, because an int shift count wraps at 32.
        return (long) byteArray[0] << 56 | ((long) byteArray[1] & 0xFF) << 48 | ((long) byteArray[2] & 0xFF) << 40
                | ((long) byteArray[3] & 0xFF) << 32 | ((long) byteArray[4] & 0xFF) << 24 | ((long) byteArray[5] & 0xFF) << 16
                | ((long) byteArray[6] & 0xFF) << 8 | ((long) byteArray[7] & 0xFF);
    }

    /**
     * Convert byte to a boolean
     * 
     * @param byteValue byte value
     * @return boolean
     */
    public static boolean convertByteToBoolean(final byte byteValue)
    {
        // Only exactly 1 is true; 2 or -1 give false.
        if (byteValue == 0x01)
        {
            return true;
        }

        return false;
    }
}
