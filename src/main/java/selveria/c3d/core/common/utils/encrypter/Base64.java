package selveria.c3d.core.common.utils.encrypter;

/**
 * Base64 for the encrypted values the core stores; it hands on to the JDK's coder.
 */
public class Base64 {

    public static java.util.Base64.Decoder getDecoder() {
        return java.util.Base64.getDecoder();
    }
}
