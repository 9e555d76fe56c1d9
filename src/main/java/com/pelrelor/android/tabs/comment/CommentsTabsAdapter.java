/*
 * Renders each stored comment as a row with the commenter's name in bold, followed by the comment
 * text and a 100 by 100 thumbnail of the commented post. Rows are recycled through a
 * CommentViewHolder kept in the row's tag, and the click listener is attached once per inflated
 * row. That listener reads the row position from the root view's tag, which getView rewrites on
 * every call, and opens the post by its code.
 */
package com.pelrelor.android.tabs.comment;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelor.android.R;
import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.ipaclient.object.Comment;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.repost.InstaUtils;
import com.pelrelor.android.tabs.BaseTabsAdapter;
import com.squareup.picasso.Picasso;

public class CommentsTabsAdapter extends BaseTabsAdapter {

    @Override
    public int wow() {
        return 324;
    }

    public CommentsTabsAdapter(MainActivity activity, int rowId) {
        super(activity, rowId);
        mainActivity = activity;
        System.out.println(wow());
    }

    public static class CommentViewHolder {
        public View rootView;
        public ImageView image;
        public TextView text;
        public TextView time;
    }


    @Override
    public int getCount() {
        // A null list, before any load, shows no rows instead of failing.
        if (mainActivity.getCommentsList() == null) return 0;
        return mainActivity.getCommentsList().size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_comment, parent, false);
            holder = new CommentViewHolder();
            holder.rootView = convertView.findViewById(R.id.comment_root_row);
            // Attached only when a row is inflated; recycled rows keep this listener, so it looks
            // up the comment by the position tag set at the end of getView, not by a captured
            // position.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                   Comment comment = mainActivity.getCommentsList().get((Integer) arg0.getTag());
                   InstaUtils.openMedia(mainActivity, comment.getItemCode());
                }
            });

            holder.text = convertView.findViewById(R.id.comment_text);
            holder.image = convertView.findViewById(R.id.comment_image);

            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        Comment comment = mainActivity.getCommentsList().get(position);
        if(comment != null) {
            String username = "@" + comment.getUser().getUsername();

            SpannableStringBuilder ssb = new SpannableStringBuilder(username + " " + comment.getText());

            // Bold covers only the "@" plus username prefix: for user anna and text nice, the text
            // is "@anna nice" and characters 0 to 5 are bold.
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(ssb);

            if(comment.getItemImageUrl() != null) {
                Picasso.with(mainActivity).load(comment.getItemImageUrl()).noFade().resize(100,100).into(holder.image);
            }
            else {
                // Clearing the drawable keeps a recycled row from showing the previous comment's
                // thumbnail.
                holder.image.setImageDrawable(null);
            }
        }

        // Must be refreshed each time a row is bound, because the click listener above depends on
        // it after recycling.
        holder.rootView.setTag(position);
        return convertView;
    }

    @Override
    public User getSelectedRow(View v) {
        return null;
    }
}
