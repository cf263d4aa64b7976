/*
 * Reads a file through a read-only memory-mapped stream, with the same seek, reset and read
 * behaviour as the stream-copy buffer, and dumps errors rather than throwing them. It owns the
 * file stream and closes it together with the mapped stream.
 */
package selveria.c3d.graphics.nativefile.base;

import com.jogamp.common.ExceptionUtils;
import com.jogamp.common.nio.MappedByteBufferInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CByteBufferMemMap implements IByteBuffer {

    private MappedByteBufferInputStream is;
    private FileInputStream fisParent;

    public CByteBufferMemMap(FileInputStream fis) throws IOException {
        this.fisParent = fis;
        final FileChannel channel = fis.getChannel();

        // Maps the whole channel read-only, using jogamp's FLUSH_PRE_HARD cache mode and the
        // default slice size.
        this.is = new MappedByteBufferInputStream(
                channel,
                FileChannel.MapMode.READ_ONLY,
                MappedByteBufferInputStream.CacheMode.FLUSH_PRE_HARD,
                MappedByteBufferInputStream.DEFAULT_SLICE_SHIFT);
        // Marks offset 0, so reset and seek always rewind to the start of the file.
        this.is.mark(Integer.MAX_VALUE);
    }

    @Override
    public void get(byte[] buffer, int offset, int len) {
        try {
            int done = 0;
            while (done < len) {
                // Repeats until len bytes are read, because one read may return fewer.
                int ret = is.read(buffer, offset + done, len - done);

                if (ret < 0) {
                    throw new IOException("EOS");
                }

                done += ret;
            }
        } catch (Exception ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }
    }

    @Override
    public void seek(long offset) {

        this.reset();

        try {

            // The skipped count is ignored; position asks the mapped stream directly, so no
            // counter is needed here.
            is.skip(offset);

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

                b = (byte) ret;

            }
        } catch (Exception ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }
        return b;
    }

    @Override
    public long position() {
        try {
            // If the stream fails, 0 is returned after the error is dumped.
            return is.position();
        } catch (IOException ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }
        return 0;
    }

    @Override
    public void reset() {

        try {
            is.reset();
        } catch (Exception ex) {
            ExceptionUtils.dumpThrowable("", ex);
        }
    }

    @Override
    public void flush() {
        MappedByteBufferInputStream lis = this.is;
        if (lis != null) {
            try {
                lis.flush(false);
            } catch (Exception e) {
                ExceptionUtils.dumpThrowable("", e);
            }
        }
    }

    @Override
    public void close() {

        // The mapped stream is closed before the file stream that backs it. Each field is nulled
        // in a finally block, so a second close does nothing.
        MappedByteBufferInputStream lis = this.is;
        if (lis != null) {

            try {
                lis.close();
            } catch (Exception e) {
                ExceptionUtils.dumpThrowable("", e);
            } finally {
                this.is = null;
            }
        }

        FileInputStream lifis = this.fisParent;

        if (lifis != null) {

            try {
                lifis.close();
            } catch (Exception e) {
                ExceptionUtils.dumpThrowable("", e);
            } finally {
                this.fisParent = null;
            }
        }
    }
}
