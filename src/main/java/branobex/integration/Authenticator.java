package branobex.integration;

/**
 * Implementations return whether the credentials are accepted; errors while checking are thrown.
 */
public interface Authenticator {

    /**
     * Authenticate the given username and password.
     */
    public boolean authenticate(String username, String password) throws Exception;
}
