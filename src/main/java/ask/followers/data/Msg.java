/*
 * Holds one chat message (time, text, sender, hint and attachment links) and builds it from a
 * database value map with parse. The natural order puts newer messages first.
 */
package ask.followers.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Msg implements Comparable<Msg>, Serializable {

    private long time;
    private String text;
    private String from;
    private List<String> attachments;
    private String hint;

    public List<String> getAttachments() {
        return attachments;
    }

    /**
     * A null attachment list counts as zero.
     */
    public int getAttachmentsSize() {
        return attachments == null ? 0 : attachments.size();
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(Msg o) {
        // The comparison is reversed so that larger times sort first: for times 5 and 9, the
        // message at 5 compared with the one at 9 returns 1, so 9 comes before 5.
        return Long.valueOf(o.getTime()).compareTo(time);
    }

    /**
     * Creates the list on the first attachment.
     */
    public void addAttach(String link) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        attachments.add(link);
    }

    /**
     * "time" must be present as a Long, because unboxing a null throws a NullPointerException and
     * any other type throws a ClassCastException. The other fields may be absent and stay null.
     * Attachments are set only when their key exists.
     */
    public static Msg parse(Map<String, Object> value) {
        Msg msg = new Msg();
        msg.setText((String) value.get("text"));
        msg.setTime((Long) value.get("time"));
        msg.setFrom((String) value.get("from"));
        msg.setHint((String) value.get("hint"));
        if (value.containsKey("attachments")) {
            msg.setAttachments((List<String>) value.get("attachments"));
        }
        return msg;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
