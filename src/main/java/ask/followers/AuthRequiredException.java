/*
 * Checked exception with a fixed message, signalling that authentication is required.
 */
package ask.followers;

public class AuthRequiredException extends Exception {

    public AuthRequiredException() {
        super("auth needed");
    }

}
