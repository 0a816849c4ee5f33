package cn.ixdetor.android.kss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sets the provider back to idle when a busy state was not ended within the timeout.
 */
class IdleTimeoutHandler extends Handler {
    private static final int MSG_IDLE_TIMEOUT = 1;
    private final FileProvider mProvider;

    IdleTimeoutHandler(FileProvider provider, Looper looper) {
        super(looper);
        mProvider = provider;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_IDLE_TIMEOUT) {
            mProvider.stateIdle(true);
        }
    }
}
