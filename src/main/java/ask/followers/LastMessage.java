package ask.followers;

import ask.followers.data.Msg;

import java.io.Serializable;

/**
 * A contact and the newest message of that thread. Orders newest first, as Msg does.
 */
public class LastMessage implements Serializable, Comparable<LastMessage> {

    private String contact;

    private Msg message;

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Msg getMessage() {
        return message;
    }

    public void setMessage(Msg message) {
        this.message = message;
    }

    @Override
    public int compareTo(LastMessage o) {
        return message.compareTo(o.message);
    }
}
