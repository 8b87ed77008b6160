/*
 * Robolectric tests for CellCollector and BaseLocator over shadowed telephony, wifi and location
 * services. The fixtures give one GSM cell with LAC 9527 and CID 4660, operator 46001, enabled
 * wifi with one scan result and, in one test, a fresh GPS fix. A BaseLocator subclass records
 * whatever getCellArray holds each time doLocate runs, so the located list counts locate runs.
 */
package cn.jpush.android.cell;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.android.internal.telephony.ITelephony;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CellTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * One entry per doLocate call, possibly null, shared by every Locator in a test.
     */
    private final List<JSONArray> located = new ArrayList<>();

    /**
     * Passes the one flag as both boolean constructor arguments; doLocate only records the current
     * wifi array.
     */
    private final class Locator extends BaseLocator
    {
        Locator(boolean forcedAndFast)
        {
            super(app, "test", forcedAndFast, forcedAndFast);
        }

        @Override
        public void doLocate()
        {
            located.add(getCellArray());
        }
    }

    /**
     * Grants coarse and fine location plus wifi state and change permissions; a collector created
     * before this returns null for both lists.
     */
    private void grant()
    {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE);
    }

    private void givePhone(String bssid)
    {
        final GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(9527, 4660);
        shadowOf(phone).setCellLocation(cell);
        shadowOf(phone).setNetworkOperator("46001");
        wifi.setWifiEnabled(true);
        setScan(bssid);
    }

    private void setScan(String bssid)
    {
        final ScanResult ap = new ScanResult();
        ap.BSSID = bssid;
        // Replaces any earlier scan results, so later reads see only this access point.
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
    }

    @Test
    public void collectsGsmAndCdmaCells() throws Exception
    {
        givePhone("a");
        // Created before grant: with no permission both lists are null and no phone listener is
        // registered.
        final CellCollector denied = new CellCollector(app);
        assertNull(denied.collectCells());
        assertNull(denied.getCdmaCellArray());
        assertNull(shadowOf(phone).getListener());
        grant();

        final CellCollector collector = new CellCollector(app);
        final JSONArray towers = collector.collectCells();
        assertEquals(1, towers.length());
        final JSONObject tower = towers.getJSONObject(0);
        // Nine keys in all; the loop compares the first five in the order names() returns, so
        // changing the collector's key order breaks it; 460 and 1 are split from 46001.
        assertEquals(9, tower.length());
        final long[] expected = {4660, 9527, 460, 1, -111};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], tower.getLong(tower.names().getString(i)));
        }

        // Signal 17, sent through the listener left registered by the granted collector, turns up
        // beside the serving cell id.
        shadowOf(phone).getListener().onSignalStrengthChanged(17);
        final List<NeighboringCellInfo> near = Arrays.asList(new NeighboringCellInfo(9, 4321), new NeighboringCellInfo(5, 65535));
        // Neighbour cells come through the ITelephony binder, so handle caching is turned off and
        // a proxy answering every call with the two neighbours is installed.
        TelephonyManager.disableServiceHandleCaching();
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, (ITelephony) Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class}, (p, m, a) -> near));
        // Read as id then signal: 4660 with 17, then cid 4321 with rssi 9; the neighbour with cid
        // 65535 is left out.
        assertArrayEquals(new int[] {4660, 17, 4321, 9}, collector.getNeighbourCellIds());
        TelephonyManager.enableServiceHandleCaching();

        final CdmaCellLocation cdma = new CdmaCellLocation();
        // Base station 77, latitude and longitude 0, system 13824, network 2, reported as bid, sid
        // and nid once the phone type is CDMA.
        cdma.setCellLocationData(77, 0, 0, 13824, 2);
        shadowOf(phone).setCellLocation(cdma);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        final JSONObject station = collector.getCdmaCellArray().getJSONObject(0);
        assertEquals(77, station.getInt("bid"));
        assertEquals(13824, station.getInt("sid"));
        assertEquals(2, station.getInt("nid"));
        assertEquals(1f, collector.getSignalScore(), 0f);
    }

    @Test
    public void startLocatingReadsCellsWifiAndLocation() throws Exception
    {
        grant();
        givePhone("00:11");
        final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // A single startLocating call runs doLocate once, right away.
        final Locator locator = new Locator(false);
        locator.startLocating();
        assertEquals(1, located.size());
        // getCellResult holds the towers while getCellArray holds the wifi entries keyed by bssid,
        // and getCachedSsid holds the fix as latitude,longitude text.
        final JSONObject tower = locator.getCellResult().getJSONObject(0);
        assertEquals(4660, tower.getLong(tower.names().getString(0)));
        assertEquals("00:11", locator.getCellArray().getJSONObject(0).getString("bssid"));
        assertEquals("31.5,121.25", locator.getCachedSsid());
        // A stop followed by a start leaves exactly one registration of scanReceiver.
        locator.stopLocating();
        locator.startLocating();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver == locator.scanReceiver).count());
    }

    @Test
    public void requestUpdateScansThenLocatesAgain() throws Exception
    {
        grant();
        givePhone("00:11");
        final Locator locator = new Locator(false);
        // After new scan results, requestUpdate leads to a second locate once the main looper
        // runs, and that locate sees the new BSSID.
        locator.startLocating();
        setScan("00:22");
        locator.requestUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, located.size());
        assertEquals("00:22", located.get(1).getJSONObject(0).getString("bssid"));

        // With wifi off, an update still runs doLocate, but getCellArray gives null.
        wifi.setWifiEnabled(false);
        locator.requestUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, located.size());
        assertNull(located.get(2));

        // With the flag set, neither startLocating nor requestUpdate runs doLocate; the run is
        // left pending instead.
        final Locator fast = new Locator(true);
        fast.startLocating();
        fast.requestUpdate();
        assertEquals(3, located.size());
        assertTrue(fast.pendingLocate);
    }
}
