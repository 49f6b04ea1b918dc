package vasp;

/**
 * Checks a login of the given type (soap, tcp ...).
 */
public interface Authenticator {

    public boolean authen(String username, String password, String type);
}
