package sun.misc;

/**
 * Stand-in for the JDK's old sun.misc.BASE64Encoder, which later JDKs dropped: only the member
 * DesEncrypter calls, handed on to java.util.Base64. Compiled into jdk.unsupported with
 * --patch-module (see pom.xml).
 */
public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
