/*
 * Keeps the session token, the FCM token and the email in the private shared preferences file
 * named "client". updateTokensAsynch posts the two tokens to the server's refreshTokens path on an
 * AppData thread, but only when both are stored. A failed send is retried once after two seconds.
 * Each response code is logged to Firebase Analytics as an event such as update_tks_200.
 */
package ask.followers;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Client {

    public static final String NAME = "client";

    /** The setting client.server, when a run points it elsewhere. */
    public static final String SERVER = System.getProperty("client.server", "https://server.example/");

    private Context context;

    public Client(Context context) {
        this.context = context;
    }

    public String getToken() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("token", null);
    }

    public void setToken(String token) {
        // commit writes synchronously and blocks the calling thread until the value is saved.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    public String getFcmToken() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("fcmToken", null);
    }

    public void setFcmToken(String token) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("fcmToken", token).commit();
    }

    public String getEmail() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("email", null);
    }

    public void setEmail(String email) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("email", email).commit();
    }

    public void updateTokensAsynch() {
        AppData.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendTokens();
                } catch (Exception e) {
                    // One retry after 2000 ms; if it also fails, the first error is printed and
                    // the task ends.
                    try {
                        Thread.sleep(2000);
                        sendTokens();
                    } catch (Exception x) {
                        e.printStackTrace();
                    }
                }
            }

            private void sendTokens() throws Exception {
                String token = getToken();
                String fcmToken = getFcmToken();

                // With either token missing, nothing is sent and no retry happens, because no
                // exception is thrown.
                if (token != null && fcmToken != null) {
                    // Errors here are printed and passed on, so the outer retry runs for them too.
                    try {
                        RequestBody formBody = new FormBody.Builder()
                                .add("token", token)
                                .add("fcmToken", fcmToken)
                                .build();

                        Request request =  new Request.Builder()
                                .url(SERVER + "refreshTokens")
                                .post(formBody)
                                .build();

                        // execute blocks until the response arrives; a status outside 2xx does not
                        // throw, so a 500 is logged rather than retried.
                        Response response = new OkHttpClient.Builder().build().newCall(request).execute();
                        System.out.println(response);

                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                        analytics.logEvent("update_tks_" + response.code(), null);
                        // Closing the response releases its connection.
                        response.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        });
    }

}
