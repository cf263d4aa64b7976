/*
 * Contract for byte reading, bulk reads, absolute seek, position, reset, flush and close.
 */
package selveria.c3d.graphics.nativefile.base;

public interface IByteBuffer {

    byte get();

    void get(byte[] b, int offset, int len);

    void seek(long p);

    long position();

    void reset();

    void close();

    void flush();
}
