/*
 * Binds Msg items to message_line rows: the text, a relative age from PrettyTime, alignment by
 * sender and a row of attachment images. setAll hands in the list, and the caller must then call
 * notifyDataSetChanged. Each attachment is loaded by Glide from the URI that Local stores under
 * its name. If that load fails, a download URL is fetched from the activity's storage reference,
 * stored back in Local and loaded into the same view. The activity given to the constructor
 * supplies the inflater, the storage and the Glide context.
 */
package ask.followers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import ask.followers.data.Msg;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    private String contact;

    private LayoutInflater mInflater;

    /**
     * Null until setAll is called, and getItemCount reports 0 in that case; the reference is kept
     * as passed in.
     */
    private List<Msg> all;

    private LoginActivity activity;

    public ChatAdapter(LoginActivity context, String contact) {
        this.contact = contact;
        mInflater = LayoutInflater.from(context);
        activity = context;
    }

    public void setAll(List<Msg> all) {
        this.all = all;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.message_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        Msg item = all.get(pos);
        holder.text.setText(item.getText());

        PrettyTime format = new PrettyTime();
        // The Msg time is read as epoch milliseconds; PrettyTime renders it relative to now, for
        // example "5 minutes ago".
        holder.date.setText(format.format(new Date(item.getTime())));

        // New params are built on every bind, so alignment rules from a recycled row never carry
        // over.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // A message with a sender is aligned left with a 50 px right margin; one without a sender
        // is aligned right with a 50 px left margin. The margins are in pixels, not dp.
        if (item.getFrom() != null) {
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.rightMargin = 50;
        } else {
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param.leftMargin = 50;
        }

        holder.root.setLayoutParams(param);

        new Local(activity);
        // Rows are recycled, so the attachment views from a previous message are removed before
        // this message's views are added.
        holder.attachments.removeAllViews();
        if (item.getAttachments() != null && item.getAttachments().size() > 0) {
            System.out.println("attach " + item.getAttachments().size());
            int attachN = 0;
            for (String attachName : item.getAttachments()) {
                // The index becomes the image view's tag, so three attachments are tagged 0, 1 and
                // 2.
                showImage(item,
                          attachName,
                          holder,
                          attachN);
                attachN++;
            }
        }
    }

    private void showImage(Msg item, String attachName, ViewHolder holder,  int attachN) {
        ImageView imageView = createImageView();
        imageView.setTag(attachN);
        holder.attachments.addView(imageView);

        final Local local = new Local(activity);
        activity.loadMetadata(attachName);
        activity.loadUri(attachName);
        Uri.parse(local.getUri(attachName));
        Glide.with(activity).load(Uri.parse(local.getUri(attachName))).placeholder(placeholder())
                .override(AppData.IMAGE_SIZE_UI).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Skips the fallback download once the activity is finishing.
                if (activity.isFinishing()) return false;

                StorageReference storage = activity.getStorage().child(attachName);
                storage.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        try {
                            // getResult throws if the URL lookup failed; the catch prints the
                            // error and the view keeps its current drawable.
                            Uri uri = task.getResult();
                            // Caching the URL in Local lets the next bind of this attachment load
                            // it on the first try.
                            local.setUri(attachName, uri.toString());

                            Glide.with(activity).load(uri)
                                    .placeholder(placeholder())
                                    .override(AppData.IMAGE_SIZE_UI)
                                    .into(imageView);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Returning false leaves the failure to Glide's normal handling, while the
                // download lookup runs on its own.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * A new spinner is created for each request and started, so it animates while the image loads.
     */
    private CircularProgressDrawable placeholder() {
        CircularProgressDrawable drawable = new CircularProgressDrawable(activity);
        drawable.setStrokeWidth(6f);
        drawable.setCenterRadius(32f);
        drawable.start();
        return drawable;
    }

    private ImageView createImageView() {
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        // 280 dp in pixels: on a 480 dpi screen, 280 * 480 / 160 = 840 px per side.
        int pixels = (int) convertDpToPixel(280, activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixels, pixels);
        // Set margin.
        params.setMargins(2, 2, 2, 2);
        // Set layout params.
        imageView.setLayoutParams(params);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    public static float convertDpToPixel(float dp,Context context){
        // 160 dpi is the baseline where one dp equals one pixel.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    @Override
    public int getItemCount() {
        return all == null ? 0 : all.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView text;

        TextView date;

        View root;

        LinearLayout attachments;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            date = itemView.findViewById(R.id.date);
            root = itemView.findViewById(R.id.root);
            attachments = itemView.findViewById(R.id.attachments);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
