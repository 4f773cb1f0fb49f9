package branobex.integration;

/*
 * Utility class to retrieve authorization information from the request.
 */
public class AuthenticationUtil
{

    // param values that can be provided as an alternative authentication mechanism
    public static final String PARAM_AUTHN_USER = "authnUsername";
    public static final String PARAM_AUTHN_PASSWORD = "authnPassword";

    /**
     * Retrieve authorization credentials from the Authorization header,
     * falling back to the given user and password parameters.
     */
    public static String[] getCredentials(String authHeader, String authnUserParam, String authnPasswordParam) throws Exception {

        String[] creds = null;

        if ((null != authHeader) && (0 != authHeader.length())) {
            if (isBasicAuth(authHeader)) {

                creds = decodeHeader(ApacheHttpClient.BASIC, ":", authHeader);

            } else {
                throw new IllegalArgumentException("Authorization header does not contain BASIC authorization information.");
            }
        }

        if ((null == creds) && (null != authnUserParam) && (null != authnPasswordParam)) {

            // use values passed as parameters instead of the header
            creds = new String[2];
            creds[0] = authnUserParam;
            creds[1] = authnPasswordParam;
        }

        if (null == creds) {
            throw new Exception("Authorization information not provided on request.");
        }

        return creds;
    }

    public static String[] decodeHeader(String authMethod, String regExSeparator, String authHeader) throws Exception {
        // Skips the method name and the one space after it, so "Basic abc" yields "abc".
        final String encodedHeader = authHeader.substring(authMethod.length() + 1);

        final byte[] decodedBytes = Base64.decode(encodedHeader);
        final String decodedAuthHeader = new String(decodedBytes, ApacheHttpClient.UTF8);

        // Limit 2 splits at the first separator only, so a password may contain ":". With no
        // separator there is one element and the header counts as corrupt.
        final String[] creds = decodedAuthHeader.split(regExSeparator, 2);

        if ((null != creds) && (2 == creds.length)) {
            return creds;
        }

        throw new Exception("Authorization header is corrupt.");
    }

    /**
     * Check Authorization header for BASIC auth type.
     */
    public static boolean isBasicAuth(String authHeader) {
        // The check is case-sensitive and needs the space after the word.
        return (null != authHeader) && (authHeader.trim().startsWith("Basic "));
    }

    /**
     * Check Authorization header for BEARER type.
     */
    public static boolean isBearerAuth(String authHeader) {
        return (null != authHeader) && (authHeader.trim().startsWith("Bearer "));
    }

}
