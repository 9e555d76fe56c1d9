/*
 * Sets up the application process: it enables multidex and turns on Firebase Realtime Database
 * disk persistence with a fixed cache size. It also hands a task to the shared AppData executor,
 * and that task copies a share image from the assets into internal storage. The copy prefers the
 * asset for the device language and falls back to a generic one. getSharedImage returns the file
 * reference, which stays null until the background task assigns it.
 */
package ask.followers;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.Locale;

public class App extends MultiDexApplication {

    private File sharedImage;

    @Override
    public void onCreate() {
        super.onCreate();

        // init Firebase
        FirebaseApp.initializeApp(getApplicationContext());
        // Persistence settings must be applied before this database instance is used for any read
        // or write, which is why they come straight after initialization.
        FirebaseDatabase fb = FirebaseDatabase.getInstance();
        fb.setPersistenceEnabled(true);
        // 100 * 1024 * 1024 gives a cache of 104,857,600 bytes.
        fb.setPersistenceCacheSizeBytes(100 * 1024 * 1024);

        // prepare image to share
        AppData.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(getFilesDir(), "shared");
                    dir.mkdir();

                    String lang = Locale.getDefault().getLanguage();
                    sharedImage = new File(dir, "shared.jpg");
                    // An existing file is kept, so the copy runs only once; a later change of
                    // device language keeps the first image.
                    if (!sharedImage.exists()) {
                        AssetManager assets = getApplicationContext().getAssets();
                        try {
                            // With language "de" this opens story_image_de.jpg; if that asset is
                            // missing, open throws and the generic story_image.jpg is copied
                            // instead.
                            FileUtils.copyInputStreamToFile(assets.open("story_image_" + lang + ".jpg"), sharedImage);
                        } catch (Exception e) {
                            FileUtils.copyInputStreamToFile(assets.open("story_image.jpg"), sharedImage);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public File getSharedImage() {
        return sharedImage;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(getBaseContext());
    }

}
