/*
 * Reads bytes from a stream with absolute seeking, keeping its own count of bytes consumed as the
 * position. The constructor marks the start, so reset and seek can return to it. I/O errors are
 * dumped, not thrown.
 */
package selveria.c3d.graphics.nativefile.base;

import com.selveria.c3d.core.common.CSystemChecker;
import com.jogamp.common.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CByteBufferMemCopy
        implements IByteBuffer {

    private InputStream is;
    private long pos = 0;

    public CByteBufferMemCopy(InputStream is) {

        // On mobile architectures the stream is used without extra buffering
        if (CSystemChecker.isMobileArch()) {

            this.is = is;

        } else {

            // On other architectures a BufferedInputStream wraps the stream, so mark and reset
            // work on it.
            this.is = new BufferedInputStream(is);

        }

        // A mark limit of Integer.MAX_VALUE keeps every byte read so far available to reset.
        this.is.mark(Integer.MAX_VALUE);
    }

    @Override
    public void get(byte[] buffer, int offset, int len) {

        try {
            // read may return fewer than len bytes, so it repeats until len bytes are read.
            // pos counts only the bytes actually read.
            int done = 0;

            while (done < len) {
                // read may return fewer bytes than asked, so it repeats until len bytes are in;
                // pos counts only the bytes actually read.
                int ret = is.read(buffer, offset + done, len - done);

                if (ret < 0) {
                    throw new IOException("EOS");
                }

                done += ret;
                pos += ret;
            }

        } catch (Exception ex) {
            // On end of stream the buffer is left only partly filled, and the call returns
            // normally.
            ExceptionUtils.dumpThrowable("", ex);
        }
    }

    @Override
    public void seek(long offset) {

        // The offset counts from the start: reset returns to the mark and sets pos to 0, then skip
        // adds the bytes it really skipped, which may be fewer than offset.
        this.reset();

        try {

            pos += is.skip(offset);

        } catch (IOException ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }
    }

    @Override
    public byte get() {
        byte b = 0;

        try {
            {
                int ret = is.read();

                if (ret < 0) {
                    throw new IOException("EOS");
                }

                pos += 1;
                // On error or end of stream the method returns 0, and pos does not advance.
                b = (byte) ret;

            }
        } catch (Exception ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }

        return b;
    }

    @Override
    public long position() {
        return pos;
    }

    @Override
    public void reset() {

        try {
            is.reset();
            pos = 0;
        } catch (Exception ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {

        InputStream lis = this.is;

        if (lis != null) {

            try {
                pos = 0;

                lis.close();

            } catch (Exception e) {
                ExceptionUtils.dumpThrowable("", e);
            } finally {
                this.is = null;
            }
        }
    }

}
