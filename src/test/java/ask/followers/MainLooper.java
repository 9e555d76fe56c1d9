/*
 * Test helpers that alternate between advancing the main looper's simulated clock and sleeping the
 * real thread, so main-thread callbacks and background work both make progress.
 */
package ask.followers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's worker threads and servers answer. */
public class MainLooper {

    public static void settle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls for at most 500 rounds, about 15 s of real time, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
        assertTrue(condition.getAsBoolean());
    }
}
