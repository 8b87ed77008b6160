/*
 * Drives BaseLocator's scan cycle on the main thread. Message 1 refreshes the cell data when the
 * locator's permission check passes. Message 5, or a Wi-Fi scan broadcast through
 * WifiScanReceiver, runs locateAgain, which stores the Wi-Fi list, marks the step finished, runs
 * doLocate and sets status 1.
 */
package cn.jpush.android.cell;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages of BaseLocator.requestUpdate: 1 refreshes the cells, 5 ends the wait.
 */
final class ScanHandler extends Handler
{

    private final BaseLocator locator;

    ScanHandler(BaseLocator locator)
    {
        // Bound to the main looper, so handleMessage runs on the main thread whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.locator = locator;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 1:
                // When the check fails, the previous result stays in place.
                if (BaseLocator.checkPermissions(locator, locator.appContext)) {
                    locator.setWifiResult(locator.cellCollector.collectCells());
                }
                break;
            case 5:
                locateAgain(locator);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the Wi-Fi list, runs the locator's doLocate and makes it ready for the next request.
     */
    static void locateAgain(BaseLocator locator)
    {
        final WifiScanner scanner = locator.wifiScanner;
        // A failed permission check or Wi-Fi being off stores null rather than an empty array.
        final boolean readable = BaseLocator.checkPermissions(locator, locator.appContext) && scanner.isWifiAvailable();
        locator.setCellArray(readable ? scanner.getWifiArray() : null);
        BaseLocator.showDebugToast(locator, String.valueOf(locator.getCellArray()));
        BaseLocator.markFinished(locator, 3);
        BaseLocator.clearLocating(locator, false);
        locator.doLocate();
        // status is set to 1 last, after doLocate. WifiScanReceiver acts only while status is 2,
        // so later scan broadcasts are ignored until status is 2 again.
        locator.status = 1;
    }
}
