package cn.jpush.android.cell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;

import java.util.Date;

import org.json.JSONArray;

/**
 * 定位Provider的基类
 */
public abstract class BaseLocator
{

    private static final String[] lookupStrings;
    static
    {
        final String[] encoded = { "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        lookupStrings = decoded;
    }

    /**
     * 逐字符异或解码，密钥按字符位置循环取值.
     */
    private static String decode(String text)
    {
        final char[] chars = text.toCharArray();
        int position = 0;
        while (position < chars.length) {
            chars[position] = (char) (chars[position] ^ keyAt(position));
            position++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int position)
    {
        switch (position % 5) {
            case 0:
                return 45;
            case 1:
                return 70;
            case 2:
                return 54;
            case 3:
                return 13;
            default:
                return 14;
        }
    }

    /** 移动网络信息 **/

    CellCollector cellCollector;

    /** Wi-Fi信息 **/

    WifiScanner wifiScanner;

    public static int scanTimeoutMs = 15000; // 超时

    public static boolean autoScan = true; // 自动扫描

    /** Wi-Fi扫描数据 **/
    JSONArray cellArray;

    int state;

    /** 定位流程状态 **/
    int status;

    private LocationHelper locationHelper;

    /** Application Context */
    Context appContext;

    int[] neighbourIds;

    /** 最近一次请求更新的时间 **/
    long lastUpdateTime;

    /** Handler */
    ScanHandler handler;

    /** 是否正在地理位置获取. */
    boolean locating;

    /** 调试标志位 **/
    static boolean debugEnabled;

    /** 等待自动扫描 **/
    boolean pendingLocate;

    private JSONArray cellResult;

    protected boolean ready;

    private String locationText;

    private int retryCount;

    private boolean fastMode = false;

    private boolean done = false;

    private final Date lastScan = new Date();

    /** 为true时startLocating不调用doLocate **/
    boolean forced = false;

    /** 是否已开始定位. */
    private boolean started = false;

    /** Wi-Fi可用性 */
    private boolean wifiAvailable;

    /** 跟踪Wi-Fi广播接收器 **/
    final BroadcastReceiver scanReceiver = new WifiScanReceiver(this);

    public String name;

    /**
     * Constructor
     *
     * @param context the context
     */
    private BaseLocator(Context context)
    {
        appContext = context.getApplicationContext();
        cellCollector = new CellCollector(context);
        wifiScanner = new WifiScanner(context);
        locationHelper = new LocationHelper(context);
    }

    /**
     * Constructor with provider name
     *
     * @param context the context
     * @param portName the port name, a default is used when empty
     */
    private BaseLocator(Context context, String portName)
    {
        this(context);
        if ((portName == null) || "".equals(portName)) {
            name = lookupStrings[0];
        } else {
            name = portName;
        }
    }

    private BaseLocator(Context context, String portName, boolean forced)
    {
        this(context, portName);
        this.forced = forced;
    }

    /**
     * Provider 继承基类构造函数
     *
     * @param context the context
     * @param portName the port name
     * @param forced forcible mark
     * @param fastMode fast mode flag
     */
    public BaseLocator(Context context, String portName, boolean forced, boolean fastMode)
    {
        this(context, portName, forced);
        this.fastMode = fastMode;
    }

    /** 将定位状态置为3. */
    static int markFinished(BaseLocator locator, int status)
    {
        locator.status = 3;
        return 3;
    }

    /** 调试模式下弹出提示. */
    static void showDebugToast(BaseLocator locator, Object message)
    {
        if (debugEnabled) {
            message.toString();
            Logger.debug();
            final String text = String.valueOf(message);
            Toast.makeText(locator.appContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check 进程是否拥有正确的权限.
     */
    private static boolean hasPermissions(Context context)
    {
        return ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                && ConfigUtil.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)
                && ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static boolean checkPermissions(BaseLocator locator, Context context)
    {
        return hasPermissions(context);
    }

    static boolean clearLocating(BaseLocator locator, boolean locating)
    {
        locator.locating = false;
        return false;
    }

    public final String getCachedSsid()
    {
        String cachedSsid = locationHelper.getLocationText();
        if (cachedSsid == null) {
            cachedSsid = "";
        }
        return cachedSsid;
    }

    public abstract void doLocate();

    /**
     * 请求刷新基站与Wi-Fi数据
     */
    public final void requestUpdate()
    {
        if (status != 1) {
            return;
        }
        CellLocation.requestLocationUpdate();
        status = 2;
        handler.sendEmptyMessage(1);

        if (wifiScanner.getWifiManager().isWifiEnabled()) {
            wifiScanner.getWifiManager().startScan();
            pendingLocate = false;
            return;
        }

        long delay;
        if (!fastMode) {
            delay = 0L;
        } else {
            lastUpdateTime = System.currentTimeMillis();
            if (autoScan) {
                pendingLocate = true;
                return;
            }
            delay = 8000L;
        }
        handler.sendEmptyMessageDelayed(5, delay);
    }

    /**
     * Set 基站数据.
     */
    public final void setWifiResult(JSONArray cellResult)
    {
        this.cellResult = cellResult;
    }

    /**
     * 返回当前网络信息.
     *
     * @return 基站信息JSON数组
     */
    public final JSONArray getCellResult()
    {
        if (!ConfigUtil.hasPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)) return null;

        if (cellCollector.isCdma()){
            return cellCollector.getCdmaCellArray();
        }
        return cellResult;
    }

    /**
     * Set json array data
     *
     * @param cellArray json array
     * @see {@link #getCellArray()}
     */
    public final void setCellArray(JSONArray cellArray)
    {
        this.cellArray = cellArray;
    }

    /**
     * 返回已保存的数组
     *
     * @return json array
     * @see {@link #setCellArray(JSONArray)}
     */
    public final JSONArray getCellArray()
    {
        if (cellArray != null) {
            return cellArray;
        }
        return null;
    }

    // //////////////////////////////////////
    // 开始、停止Fetcher
    // //////////////////////////////////////
    public final void startLocating()
    {
        if (started) {
            return;
        }
        started = true;
        handler = new ScanHandler(this);
        appContext.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        status = 1;

        if (ConfigUtil.hasPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            cellResult = cellCollector.collectCells();
        } else {
            Logger.warn();
            cellResult = null;
        }

        if (!ConfigUtil.hasPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE)) {
            Logger.warn();
            cellArray = null;
        } else if(hasPermissions(appContext) || ConfigUtil.isWifiScanAllowed(appContext)) {
            wifiAvailable = wifiScanner.isWifiAvailable();


            if(wifiAvailable){
                cellArray = wifiScanner.getWifiArray();
            } else {
                cellArray = null;
            }
        } else {
            cellArray = null;
        }

        if (!ConfigUtil.hasPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.warn();
            locationText = "";
        } else if (locationHelper.isLocationEnabled()) {
            locationHelper.startLocationUpdates();
            if ("" != locationHelper.getLocationText()
                    && locationHelper.getLocationText() != null
                    && (System.currentTimeMillis() - locationHelper.getLastFixTime() < 30 * 1000)) {
                retryCount = 0;
                locationText = locationHelper.getLocationText();
            }
        } else {
            locationText = "";
        }

        if (done || forced) {
            return;
        }

        doLocate();
    }

    public final void stopLocating()
    {
        if (started) {
            appContext.unregisterReceiver(scanReceiver);
        }
        started = false;
        if (ConfigUtil.hasPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) && locationHelper.isLocationEnabled()) {
            locationHelper.stopLocationUpdates();
        }
    }
}
