// Stand-in for the policy server agent API (not rebuilt): the credentials a user logs in with.
package talbevel.siteminder.javaagent;

/**
 * The credentials of a user; empty when a session is validated instead.
 */
public class UserCredentials {

    public UserCredentials() {
    }
}
