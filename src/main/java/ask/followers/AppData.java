/*
 * Process-wide singleton that holds the two billing ProductDetails set elsewhere and a cached
 * thread pool for background work; DIR returns a cache folder inside internal storage.
 */
package ask.followers;

import android.content.Context;

import com.android.billingclient.api.ProductDetails;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppData {

    public static final int IMAGE_SIZE_UI = 400;

    public static final String FORMAT = "mp4";

    private ProductDetails purchaseOption1;

    private ProductDetails purchaseOption2;

    /**
     * Cached pool: threads are created on demand and reused when idle, so a task is not queued
     * behind a running one.
     */
    private Executor executor;

    private AppData() {
        executor = Executors.newCachedThreadPool();
    }

    private static AppData instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public ProductDetails getPurchaseOption1() {
        return purchaseOption1;
    }

    public void setPurchaseOption1(ProductDetails purchaseOption1) {
        this.purchaseOption1 = purchaseOption1;
    }

    public ProductDetails getPurchaseOption2() {
        return purchaseOption2;
    }

    public void setPurchaseOption2(ProductDetails purchaseOption2) {
        this.purchaseOption2 = purchaseOption2;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Creates the folder if it is absent; mkdir's result is ignored, so an existing folder is
     * returned as is.
     */
    public static final File DIR(Context context) {
        final File absolutePath = new File(context.getFilesDir(), "cache");
        absolutePath.mkdir();
        return absolutePath;
    }

}
