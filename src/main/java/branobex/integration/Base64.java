package branobex.integration;

/**
 * Base64 for Basic credentials, handed on to java.util.Base64.
 */
public class Base64 {

    /**
     * Encode the bytes on one line.  The options are the callers' 8,
     * "never break lines", which is all this encoder does.
     */
    public static String encodeBytes(byte[] source, int options) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
