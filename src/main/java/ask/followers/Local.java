package ask.followers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers each attachment's URI in the private preferences file "local". An unknown attachment
 * gives "".
 */
public class Local {

    private final Context context;

    public Local(Context context) {
        this.context = context;
    }

    public String getUri(String name) {
        return prefs().getString(name, "");
    }

    public void setUri(String name, String uri) {
        prefs().edit().putString(name, uri).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("local", Context.MODE_PRIVATE);
    }
}
