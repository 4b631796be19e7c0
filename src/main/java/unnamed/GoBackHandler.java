/*
 * Passes each message whose what is 1 to the wrapped BackNavigable's goBack, on the looper this
 * handler was created on, and ignores all others.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class GoBackHandler extends Handler {
    private BackNavigable navigator;

    public GoBackHandler(BackNavigable navigator) {
        this.navigator = navigator;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                navigator.goBack();
                break;
            default:
                break;
        }
    }
}
