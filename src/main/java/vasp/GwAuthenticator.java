/*
 * Authenticator extension adding an app-aware login status code and service-id lookup.
 */
package vasp;

public interface GwAuthenticator extends Authenticator{

    public int authen(String username,String password,String loginName,String appId);

    public String[] getServiceIds(String appId);
}
