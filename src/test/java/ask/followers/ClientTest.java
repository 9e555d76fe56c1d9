/*
 * Checks that the Client sends a token refresh to the stub server, reached through the
 * client.server property, only after both tokens are stored, and sends it exactly once.
 */
package ask.followers;

import static ask.followers.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    @Test
    public void updateTokensSendsBothOnlyOnceBothAreStored() throws Exception {
        InstagramServer server = InstagramServer.fromBundledData();
        System.setProperty("client.server", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            Client client = new Client(RuntimeEnvironment.getApplication());
            client.setToken("token-1");
            client.updateTokensAsynch();
            // The first call happens with only the token set; the pause gives any request it might
            // send time to arrive.
            Thread.sleep(500);
            client.setFcmToken("fcm-1");
            client.updateTokensAsynch();
            waitFor(() -> !server.refreshedTokens().isEmpty());
            // The second pause lets a stray duplicate arrive, so the single-entry list proves that
            // exactly one refresh carrying both tokens was sent.
            Thread.sleep(500);
            assertEquals(List.of(Map.of("token", "token-1", "fcmToken", "fcm-1")), server.refreshedTokens());
        } finally {
            server.stop();
        }
    }
}
