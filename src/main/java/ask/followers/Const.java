/*
 * Holds one shared string constant, LIKE, used across the app.
 */
package ask.followers;

public class Const {

    public static final String LIKE = "like_message";

}
