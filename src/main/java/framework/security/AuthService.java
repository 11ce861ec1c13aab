/*
 * Declares what callers can ask of the current authentication context.
 */
package framework.security;

public interface AuthService {

    boolean isSupperAdmin();

    long getAccountId();

    boolean isAuthenticated();

    String getSecret();

    long getSid();
}
