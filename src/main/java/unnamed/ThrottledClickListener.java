/*
 * Forwards a click to onThrottledClick only when more than 1000 ms of uptime have passed since the
 * last forwarded click; quicker clicks are dropped.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener
{
    public abstract void onThrottledClick(View v);

    private long lastClickTime;
    private long minClickIntervalMillis = 1000;

    @Override
    public void onClick( View v )
    {
        long clickTime = SystemClock.uptimeMillis();
        if( clickTime - lastClickTime <= minClickIntervalMillis )
        {
            return;
        }
        lastClickTime = clickTime;
        onThrottledClick( v );
    }
}
