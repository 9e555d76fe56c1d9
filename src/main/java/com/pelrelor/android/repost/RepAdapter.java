/*
 * ListView adapter for saved repost items. Each row shows the item's comment and its local image
 * loaded through Picasso, and has repost, open and share buttons. Click listeners are attached
 * once when a row is inflated. They find their item through the position that every bind stores in
 * each button's tag. A video item is fetched on first use by downloadVideo into a file next to its
 * image. Image items use their stored file directly. Rows come from the list given to setItems
 * rather than ArrayAdapter's own storage, which is why getCount is overridden.
 */
package com.pelrelor.android.repost;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrelor.android.R;
import com.pelrelor.android.utils.NetUtils;
import com.squareup.picasso.Picasso;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RepAdapter extends ArrayAdapter<String> {
    public static final String TYPE_VIDEO = "video/mp4";
    public static final String TYPE_IMAGE = "image/jpeg";

    private List<RepostItem> items;
    private RepActivity activity;

    /**
     * Only replaces the reference, so callers must call notifyDataSetChanged afterwards, as
     * RepActivity.updateAdapter does. Passing null makes getCount return 0.
     */
    public void setItems(List<RepostItem> items) {
        this.items = items;
    }

    public List<RepostItem> getItems() {
        return items;
    }

    public RepAdapter(RepActivity activity) {
        super(activity, R.layout.repost_row);
        this.activity = activity;
        items = new ArrayList<>();
    }

    private void startActionSendIntent(String typeValue, File file) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setPackage("com.instagram.android");

        Uri uri = Uri.fromFile(file);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType(typeValue);
        activity.startActivity(sendIntent);
    }

    private void startActionViewIntent(String type, File file) {
        Intent actionView = new Intent();
        actionView.setAction(Intent.ACTION_VIEW);
        actionView.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), type);
        activity.startActivity(actionView);
    }

    private void copyText(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text serves as both the clip label and the clip content.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
    }

    public void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }


    private void copyTextAndToast(String text) {
        copyText(text);
        toast("Text has been copied to clipboard");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its listeners attached only when no recycled view is supplied.
        // Otherwise the cached holder is reused.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.repost_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.comment = convertView.findViewById(R.id.comment);
            viewHolder.image = convertView.findViewById(R.id.image);

            viewHolder.share = convertView.findViewById(R.id.share);

            viewHolder.repost = convertView.findViewById(R.id.repost);
            viewHolder.repost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YandexMetrica.reportEvent("repost_activity button pressed");
                    // The item is resolved at click time from the tag, so a recycled row acts on
                    // whatever position it was last bound to.
                    final RepostItem item = getCurrentItem(view);
                    if (item == null) return;
                    if (item.isVideo()) {
                        downloadVideo(item, new onDownloadListener() {
                            @Override
                            public void onDownloadComplete(File file) {
                                // The comment goes to the clipboard before the Instagram screen
                                // opens, so it is ready to paste there.
                                copyTextAndToast(item.getComment());
                                startActionSendIntent(TYPE_VIDEO, file);
                            }
                        });
                    } else {
                        copyTextAndToast(item.getComment());
                        // For image items, getImageUri holds a local file path that is used as is.
                        File file = new File(item.getImageUri());
                        startActionSendIntent(TYPE_IMAGE, file);
                    }
                }
            });
            viewHolder.open = convertView.findViewById(R.id.open);
            viewHolder.open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YandexMetrica.reportEvent("repost_activity open button pressed");
                    final RepostItem item = getCurrentItem(view);
                    if (item == null) return;
                    if (item.isVideo()) {
                        downloadVideo(item, new onDownloadListener() {
                            @Override
                            public void onDownloadComplete(File file) {
                                startActionViewIntent(TYPE_VIDEO, file);
                            }
                        });
                    } else {
                        File imageFile = new File(item.getImageUri());
                        startActionViewIntent(TYPE_IMAGE, imageFile);
                    }
                }
            });
            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YandexMetrica.reportEvent("repost_activity share button pressed");
                    final RepostItem item = getCurrentItem(view);
                    if (item == null) return;
                    if (item.isVideo()) {
                        downloadVideo(item, new onDownloadListener() {
                            @Override
                            public void onDownloadComplete(File file) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(TYPE_VIDEO);
                                share.putExtra(
                                        Intent.EXTRA_STREAM,
                                        Uri.fromFile(videoFile(item)));
                                activity.startActivity(Intent.createChooser(share, "Share Image"));
                            }
                        });
                    } else {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType(TYPE_IMAGE);
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getImageUri())));
                        activity.startActivity(Intent.createChooser(share, "Share Image"));
                    }
                }
            });

            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        // An out-of-range position gives null. The row then keeps its recycled text and image, but
        // its tags below are still updated.
        final RepostItem row = getRowByPosition(position);
        if (row != null) {
            viewHolder.comment.setText(row.getComment());
            String uri = Uri.fromFile(new File(row.getImageUri())).toString();
            Picasso.with(activity).load(uri).fit().centerCrop().noFade().into(viewHolder.image);
        }
        // Tags are set on every bind because the listeners were created once per inflated view and
        // depend on the tag for the current position.
        viewHolder.open.setTag(position);
        viewHolder.repost.setTag(position);
        viewHolder.share.setTag(position);


        return convertView;
    }

    /**
     * The video path is the image path plus ".mp4"; for example, "/dir/abc.jpg" becomes
     * "/dir/abc.jpg.mp4".
     */
    public static File videoFile(RepostItem repostItem) {
        RepManager.getDownloadDirectory();
        String imageUri = repostItem.getImageUri();
        return new File(imageUri + ".mp4");
    }

    /**
     * An existing file counts as downloaded, and no network call is made. Otherwise the listener
     * runs on the UI thread after a successful attempt. After a failure the file has already been
     * deleted, and a toast says so instead.
     */
    private void downloadVideo(final RepostItem item, final onDownloadListener listener) {
        final File videoFile = videoFile(item);
        if (videoFile.exists()) {
            listener.onDownloadComplete(videoFile);
        } else {
            activity.showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The file is created before downloading. The catch deletes it on any
                        // failure, so its later existence is what signals success.
                        videoFile.createNewFile();
                        NetUtils.downloadFile(item.getVideoUrl(), videoFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        videoFile.delete();
                    }
                    // The spinner is hidden before the callback runs. hideLoading posts itself, so
                    // calling it from this worker thread is fine.
                    activity.hideLoading();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videoFile.exists()) listener.onDownloadComplete(videoFile);
                            else toast("Video download failed");
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Reads the position stored in the button's tag at bind time and indexes the current items
     * list with it.
     */
    private RepostItem getCurrentItem(View view) {
        int tag = (int) view.getTag();
        System.out.println(efe());
        return items.get(tag);
    }

    private RepostItem getRowByPosition(int position) {
        try {
            System.out.println("pos: " + position);
            return items.get(position);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        if (items == null) return 0;
        return items.size();
    }

    public int efe() {
        return 34234;
    }


    /**
     * Called on the UI thread with the local video file once it exists.
     */
    interface onDownloadListener {
        void onDownloadComplete(File file);
    }

    /**
     * Caches a row's view lookups so findViewById runs only when the row is inflated, not on every
     * bind.
     */
    static class ViewHolder {
        ImageView image;
        TextView comment;
        Button open;
        Button repost;
        Button share;
    }
}
