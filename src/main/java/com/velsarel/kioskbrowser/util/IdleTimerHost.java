/*
 * Callback pair for starting a delayed idle action with a reason code, and for cancelling it.
 */
package com.velsarel.kioskbrowser.util;

public interface IdleTimerHost {
    void delayedIdle(int reason);
    void stopDelayedIdle();
}
