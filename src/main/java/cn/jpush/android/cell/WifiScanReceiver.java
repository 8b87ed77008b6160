/*
 * Forwards a Wi-Fi scan broadcast to ScanHandler.locateAgain while the locator is waiting.
 */
package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Wi-Fi scan results that BaseLocator.requestUpdate waits for.
 */
final class WifiScanReceiver extends BroadcastReceiver
{

    private final BaseLocator locator;

    WifiScanReceiver(BaseLocator locator)
    {
        this.locator = locator;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any status other than 2 means nothing is waiting, so the broadcast is dropped.
        if (locator.status != 2) {
            return;
        }
        ScanHandler.locateAgain(locator);
    }
}
