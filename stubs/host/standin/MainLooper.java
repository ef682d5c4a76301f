/*
 * Host plumbing for runs under Robolectric (the Android host here): drives the main looper the
 * way Android would, while background threads (AsyncTask, OkHttp, the SDK's thread) do their work.
 */
package standin;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class MainLooper {
    private MainLooper() {
    }

    /** runs the main looper until done holds or timeoutMillis pass; returns done's last answer */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** runs the main looper for millis, letting background work finish */
    public static void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }
}
