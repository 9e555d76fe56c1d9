/*
 * Binds a list of LastMessage rows to a RecyclerView. setAll installs the list, getItemCount
 * reports its size, and each bind fills the row's three text views from that item. A tap passes
 * the same item to ChatActivity.go.
 */
package ask.followers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * One row per contact: the contact, the last message and its time. A tap opens the thread.
 */
public class LastAdapter extends RecyclerView.Adapter<LastAdapter.ViewHolder> {

    private final LoginActivity activity;

    private List<LastMessage> all;

    public LastAdapter(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing here notifies the adapter, so the caller must signal a data change for the rows to
     * redraw.
     */
    public void setAll(List<LastMessage> all) {
        this.all = all;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.last_line, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        LastMessage item = all.get(pos);
        holder.contact.setText(item.getContact());
        holder.text.setText(item.getMessage().getText());
        // PrettyTime renders the message's epoch-millisecond time relative to now, such as a
        // phrase of minutes or hours ago.
        holder.date.setText(new PrettyTime().format(new Date(item.getMessage().getTime())));
        holder.itemView.setOnClickListener(v -> ChatActivity.go(activity, item));
    }

    @Override
    public int getItemCount() {
        // Until setAll is called the list is null, so the view gets no rows and onBindViewHolder
        // is never reached.
        return all == null ? 0 : all.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView contact;

        TextView text;

        TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            contact = itemView.findViewById(R.id.contact);
            text = itemView.findViewById(R.id.text);
            date = itemView.findViewById(R.id.date);
        }
    }
}
