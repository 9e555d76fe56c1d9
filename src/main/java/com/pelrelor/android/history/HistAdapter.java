/*
 * Binds HistItem entries to history_row views: the username with an "@" prefix, the full name, a
 * relative unfollow time from PrettyTime and a profile picture loaded by Picasso. Rows are reused
 * through a view holder kept in the row's tag. Each row's position is stored in its root view's
 * tag so the click listener can map a tap back to its item and open that user's page. The row
 * count comes from the list passed to setItems, not from ArrayAdapter's own storage.
 */
package com.pelrelor.android.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelor.android.R;
import com.pelrelor.android.repost.InstaUtils;
import com.pelrelor.android.view.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class HistAdapter extends ArrayAdapter<String> {
    private HistActivity activity;

    private List<HistItem> items;
    private PrettyTime prettyTime;

    private long wow(){return System.currentTimeMillis();}

    public HistAdapter(HistActivity activity, int resource) {
        super(activity, resource);
        this.activity = activity;
        prettyTime = new PrettyTime();
        System.out.println(wow());
    }


    /**
     * The list is held by reference rather than copied, and getCount and getView read it directly.
     */
    public void setItems(List<HistItem> items) {
        this.items = items;
    }

    /**
     * Reads the position that getView stored on the root view's tag. Any failure is printed and
     * null is returned: a missing tag, a non-Integer tag, or an out-of-range index such as tag 3
     * with a two-item list.
     */
    public HistItem getSelectedRow(View child) {

        try {
            Integer selectedPosition = (Integer) child.getTag();
            return items.get(selectedPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overridden because the items live in this field rather than in ArrayAdapter; before setItems
     * is called it reports 0 rows.
     */
    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        HistoryViewHolder holder;
        // Only newly inflated rows get a holder and a listener; recycled rows already carry their
        // holder in the tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.history_row, parent, false);

            holder = new HistoryViewHolder();
            holder.rootView = rowView.findViewById(R.id.history_root);
            holder.username = rowView.findViewById(R.id.username);
            holder.fullname = rowView.findViewById(R.id.fullname);
            holder.userPicture = rowView.findViewById(R.id.user_picture);
            holder.time = rowView.findViewById(R.id.unfollow_time);


            // The listener captures no position and reads the root view's tag at click time, so it
            // stays correct after the row is recycled for another position.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        HistItem selectedRow = getSelectedRow(view);
                        if (selectedRow != null) {
                            InstaUtils.openUserPage(activity, selectedRow.getUser());
                        }
                }
            });
            rowView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) rowView.getTag();
        }

        HistItem item = items.get(position);
        if (item != null) {
            holder.username.setText("@" + item.getUser().getUsername());
            holder.fullname.setText(item.getUser().getFull_name());
            // PrettyTime formats the date relative to now, giving text such as "3 days ago".
            holder.time.setText(prettyTime.format(item.getUnfollowDate()));

            // noFade skips Picasso's fade-in, and the image passes through CircleTransform before
            // it is set on userPicture.
            Picasso.with(getContext()).load(item.getUser().getProfile_pic_url()).noFade().transform(new CircleTransform()).into(holder.userPicture);
        }


        // The row position is read back by the click listener
        holder.rootView.setTag(position);


        return rowView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    public static class HistoryViewHolder {
        public ImageView userPicture;
        public View rootView;
        public TextView username;
        public TextView fullname;
        public TextView time;
    }


}
