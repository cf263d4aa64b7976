package selveria.c3d.graphics.nativefile.lib.byteLib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The writing side of CBytePrimitiveConverter: primitives to big-endian bytes in the layout its
 * functions read back.
 */
public class CPrimitiveByteConverter
{
    public byte[] convertIntToBytes(final int value)
    {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public byte[] convertFloatToBytes(final float value)
    {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    public byte[] convertLongToByte(final long value)
    {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Two big-endian bytes a character, as convertBytesToString reads them.
     */
    public byte[] convertStringToBytes(final String value)
    {
        return value.getBytes(StandardCharsets.UTF_16BE);
    }

    public byte convertBooleanToByte(final boolean value)
    {
        return value ? (byte) 0x01 : (byte) 0x00;
    }

    /**
     * n zero bytes.
     */
    public byte[] pad(final int n)
    {
        return new byte[n];
    }
}
