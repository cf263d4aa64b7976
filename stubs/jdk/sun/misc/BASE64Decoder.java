package sun.misc;

import java.io.IOException;

/**
 * Stand-in for the JDK's old sun.misc.BASE64Decoder, which later JDKs dropped: only the member
 * DesEncrypter calls, handed on to java.util.Base64 (the MIME decoder, so line breaks are
 * skipped). Compiled into jdk.unsupported with --patch-module (see pom.xml).
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
