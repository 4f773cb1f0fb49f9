/*
 * Checks which user and password AuthenticationUtil.getCredentials takes from a Basic header value
 * or from two fallback parameters, and which inputs it refuses.
 */
package branobex.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AuthenticationUtilTest {

    private static String basic(String text) {
        // The options value 8 is ignored by the shown Base64.encodeBytes.
        return "Basic " + Base64.encodeBytes(text.getBytes(), 8);
    }

    @Test
    public void basicHeaderWinsOverParameters() throws Exception {
        // Only the first ':' of "alice:pa:ss" splits user from password, and the header wins over
        // bob/other.
        assertArrayEquals(new String[] {"alice", "pa:ss"},
                AuthenticationUtil.getCredentials(basic("alice:pa:ss"), "bob", "other"));
    }

    @Test
    public void parametersServeWithoutHeader() throws Exception {
        assertArrayEquals(new String[] {"bob", "secret"},
                AuthenticationUtil.getCredentials(null, "bob", "secret"));
    }

    @Test
    public void badHeadersAndNoCredentialsAreRefused() {
        try {
            // A non-Basic header is refused even though both parameters are present.
            AuthenticationUtil.getCredentials("Bearer abc", "bob", "secret");
            fail("a Bearer header was taken");
        } catch (Exception e) {
            assertTrue(e instanceof IllegalArgumentException);
        }
        try {
            AuthenticationUtil.getCredentials(basic("nocolon"), null, null);
            fail("a header without ':' was taken");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Authorization header is corrupt"));
            // substring(6) drops "Basic ", so the message must not contain the encoded
            // credentials.
            assertFalse(e.getMessage().contains(basic("nocolon").substring(6)));
        }
        try {
            // A user without a password is refused as missing credentials.
            AuthenticationUtil.getCredentials(null, "bob", null);
            fail("missing credentials were taken");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Authorization information not provided"));
        }
    }
}
