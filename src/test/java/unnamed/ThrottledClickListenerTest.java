/*
 * Checks ThrottledClickListener's one-second throttle by moving the main looper's clock between
 * direct onClick calls and counting how many reach onThrottledClick. At uptime 1001 ms the first
 * click passes, at 2001 ms the second is dropped, and at 2002 ms the third passes. This shows that
 * a gap of exactly 1000 ms after the last accepted click is still dropped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThrottledClickListenerTest {

    @Test
    public void clicksWithinOneSecondOfTheLastAcceptedOneAreDropped() {
        final int[] accepted = {0};
        ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                accepted[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        // Uptime starts near zero, and clicks in the first second are dropped, so the clock is
        // moved past it first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        listener.onClick(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        listener.onClick(view);
        assertEquals(1, accepted[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        listener.onClick(view);
        assertEquals(2, accepted[0]);
    }
}
