/*
 * Receives a thread's messages on load, or the error text on cancellation.
 */
package ask.followers;

import ask.followers.data.Msg;

import java.util.List;

public interface LoadMessagesListener {

    void onLoad(List<Msg> all);

    void onCancelled(String message);
}
