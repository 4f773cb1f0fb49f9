package branobex.integration;

/**
 * Implementation of an Authenticator that is only to be used as a test.
 * It checks if the username starts with 'X' and returns false if it does,
 * otherwise it returns true.
 */
public class TestAuthenticator implements Authenticator {

    /**
     * Checks if the username starts with 'X' and returns false if it does, 
     * otherwise returning true.
     */
    public boolean authenticate(String username, String password) throws Exception {
        
        // The match is case-sensitive: "Xavier" is rejected, while "xavier" and null are accepted.
        // The password is never looked at.
        if(null != username && username.startsWith("X")) {
            return false;
        } else {
            return true;
        }
    }
}
