/*
 * Wraps WifiManager, taken from the application context, to report whether Wi-Fi is on and to turn
 * the last scan's results into JSON. getWifiArray only reads the cached results and starts no
 * scan.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Wi-Fi state and the last scan's access points.
 */
public final class WifiScanner
{

    private final WifiManager wifiManager;

    public WifiScanner(Context context)
    {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager()
    {
        return wifiManager;
    }

    public boolean isWifiAvailable()
    {
        // A device without a Wi-Fi service gives a null manager, which is reported as unavailable.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * @return the scan results, one object (bssid, ssid, level) for each access point
     */
    public JSONArray getWifiArray()
    {
        final JSONArray array = new JSONArray();
        final List<ScanResult> results = wifiManager.getScanResults();
        // No results give an empty array rather than null.
        if (results == null) {
            return array;
        }
        for (ScanResult result : results) {
            try {
                final JSONObject json = new JSONObject();
                json.put("bssid", result.BSSID);
                json.put("ssid", result.SSID);
                json.put("level", result.level);
                array.put(json);
            } catch (final JSONException e) {
                Logger.logException();
            }
        }
        return array;
    }
}
