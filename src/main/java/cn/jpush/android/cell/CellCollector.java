package cn.jpush.android.cell;

import android.Manifest;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集周围基站数据信息。
 */
public final class CellCollector
{

    /** 最后记录 **/
    private String lastResult;

    /** 当前基站的信号值 **/
    int fallbackCode = 0;

    private int baseStationId = 0;

    private int cellId = 0;

    private boolean isCdma = false;

    private boolean isGsm = false;

    private int lac = 0;

    private double latitude = 0;

    private double longitude = 0;

    private int mcc = 0;

    private int mnc = 0;

    private int networkId = 0;

    private int systemId = 0;

    private String networkType = "";

    private String deviceInfo = "";

    private String operatorName = "";

    /** 周围基站信息 **/
    private ArrayList<CellRecord> cellList = new ArrayList<CellRecord>();

    /** 上下文 */
    private Context context = null;

    /** 电话接口监听 **/
    private PhoneStateListener phoneListener;

    /** 移动电话管理接口 **/
    private TelephonyManager telephonyManager;

    /** 属性关键字. **/
    private static final String[] lookupStrings;
    static
    {
        final String[] encoded = {
                "", "", "\u0003\u0011", "", "", "\u0004\u0012", "", "\u0005\u0013", "\u0006\u0014", "", "", "", "\u0007\u0015",
                "", "\u0010\u0016", "", "", "\u0011\u0017", "", "", "", "", "", "\u0012\u0018", "\u0013\u0019", ""
        };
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
                return 119;
            case 1:
                return 25;
            case 2:
                return 69;
            case 3:
                return 43;
            default:
                return 87;
        }
    }

    /**
     * Registers the phone state listener.
     */
    public CellCollector(Context ctx)
    {
        context = ctx;
        // 在注册监听之前检查权限
        // 没获取到权限则不做处理
        if(!ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)){
            return;
        }
        try {
            this.phoneListener = new CellListener(this);
            this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        } catch (final Exception e) {
            Logger.logFailure();
        }
    }

    /**
     * 创建CDMA基站信息数据.
     *
     * @return String json数据
     */
    private String buildCdmaInfo()
    {
        if (context != null && !ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)){
            return null;
        }
        try {
            // 取得基站数据
            final CellLocation cellLocation = telephonyManager.getCellLocation();
            final String mccMnc = telephonyManager.getNetworkOperator();
            final int length = mccMnc.length();
            if (length == 5) {
                mcc = Integer.parseInt(mccMnc.substring(0, 3));
                mnc = Integer.parseInt(mccMnc.substring(3, length));
            }

            // 设置CDMA信息
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                    && (cellLocation instanceof CdmaCellLocation) && cellLocation != null) {
                final CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
                latitude = cdma.getBaseStationLatitude() / 14400.0D;
                longitude = cdma.getBaseStationLongitude() / 14400.0D;
                systemId = cdma.getSystemId();
                baseStationId = cdma.getBaseStationId();
                networkId = cdma.getNetworkId();

                new StringBuilder().append(systemId);
                Logger.info();
                new StringBuilder().append(baseStationId);
                Logger.info();
                new StringBuilder().append(networkId);
                Logger.info();

                // 记录
                final CellRecord currentCell = new CellRecord();
                currentCell.setBaseStationId(baseStationId);
                currentCell.setNetworkId(networkId);
                currentCell.setSystemId(systemId);
                currentCell.setMcc(Integer.parseInt(mccMnc.substring(0, 3)));
                currentCell.setType(lookupStrings[13]);
                cellList.add(currentCell);

                new StringBuilder().append(currentCell.describe());
                Logger.debug();
                lastResult = currentCell.toString();
                return lastResult;
            }
        } catch (final Exception e) {
            return null;
        }

        // 无法获取CDMA基站时返回null
        return null;
    }

    /**
     * 获取基站ID.
     *
     * @return 基站ID
     */
    public final int getBaseStationId()
    {
        return baseStationId;
    }

    /**
     * 获取CDMA基站array
     *
     * @return 基站信息JSON数组，失败时为null
     */
    public final JSONArray getCdmaCellArray()
    {
        if (context != null && !ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            return null;
        }

        try {
            // 取得基站数据
            final CellLocation cellLocation = telephonyManager.getCellLocation();
            final String mccMnc = telephonyManager.getNetworkOperator();

            int length = mccMnc.length();
            if (length == 5) {
                mcc = Integer.parseInt(mccMnc.substring(0, 3));
                mnc = Integer.parseInt(mccMnc.substring(3, length));
            }

            // 设置CDMA信息
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                    && (cellLocation instanceof CdmaCellLocation) && cellLocation != null) {
                final CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
                latitude = cdma.getBaseStationLatitude() / 14400.0D;
                longitude = cdma.getBaseStationLongitude() / 14400.0D;
                systemId = cdma.getSystemId();
                baseStationId = cdma.getBaseStationId();
                networkId = cdma.getNetworkId();

                new StringBuilder().append(systemId);
                Logger.info();
                new StringBuilder().append(baseStationId);
                Logger.info();
                new StringBuilder().append(networkId);
                Logger.info();

                // 记录
                final CellRecord currentCell = new CellRecord();
                currentCell.setBaseStationId(baseStationId);
                currentCell.setNetworkId(networkId);
                currentCell.setSystemId(systemId);
                currentCell.setMcc(Integer.parseInt(mccMnc.substring(0, 3)));
                currentCell.setType(lookupStrings[13]);
                cellList.add(currentCell);

                return currentCell.toJsonArray();

            }
        } catch (final Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        return null;
    }

    /**
     * 扫描周围基站数据，返回基站信息的JSON数组.
     */
    public final JSONArray collectCells()
    {
        CellLocation currentLocation = null;
        CellLocation cellLocation = null;
        try {
            cellLocation = telephonyManager.getCellLocation();

        } catch (final Exception e) {
            Logger.logException();
        }

        if (cellLocation == null) {
            Logger.warn(lookupStrings[20], lookupStrings[18]);
            return null;
        }

        // 开始获取数据
        isGsm = false;
        isCdma = false;
        cellId = 0;
        lac = 0;
        mcc = 0;
        mnc = 0;
        networkType = "";
        deviceInfo = "";
        operatorName = "";


        if (context != null && !ConfigUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)){
            Logger.warn();
        } else {
            try {
                currentLocation = telephonyManager.getCellLocation();
            } catch (final Exception e) {
                Logger.logException();
            }

            if (currentLocation == null) {
                Logger.verbose();
            } else {
                operatorName = telephonyManager.getNetworkOperatorName();
                networkType = ConfigUtil.getNetworkTypeName(telephonyManager.getNetworkType());
                deviceInfo = ConfigUtil.getDeviceInfo(context);
                new StringBuilder(lookupStrings[21]).append(networkType).append(lookupStrings[16]).append(operatorName).append(lookupStrings[15]).append(deviceInfo);
                Logger.verbose();

                // Default
                int phoneType = 0;
                {
                    try {
                        // 获取电话网络信息类型
                        phoneType = telephonyManager.getPhoneType();

                        if (currentLocation instanceof GsmCellLocation) {
                            isGsm = true;

                            final GsmCellLocation gsm = (GsmCellLocation) currentLocation;
                            cellId = gsm.getCid();
                            lac = gsm.getLac();
                        }
                    } catch (final Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                    try {
                        final String mccMnc = telephonyManager.getNetworkOperator();

                        int length = mccMnc.length();
                        if (length > 3) {
                            mcc = Integer.parseInt(mccMnc.substring(0, 3));
                            mnc = Integer.parseInt(mccMnc.substring(3, length));
                        }

                        // 设置CDMA信息
                        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            if (currentLocation instanceof CdmaCellLocation) {
                                final CdmaCellLocation cdma = (CdmaCellLocation) currentLocation;
                                latitude = cdma.getBaseStationLatitude() / 14400.0D;
                                longitude = cdma.getBaseStationLongitude() / 14400.0D;
                                systemId = cdma.getSystemId();
                                baseStationId = cdma.getBaseStationId();
                                networkId = cdma.getNetworkId();

                                new StringBuilder(lookupStrings[9]).append(systemId).append(lookupStrings[25]).append(baseStationId).append(lookupStrings[4]).append(networkId);
                                Logger.info();

                                // 记录
                                final CellRecord currentCell = new CellRecord();
                                currentCell.setBaseStationId(this.baseStationId);
                                currentCell.setNetworkId(this.networkId);
                                currentCell.setSystemId(this.systemId);
                                if (mccMnc != null && mccMnc.length() >= 3) {
                                    currentCell.setMcc(Integer.parseInt(mccMnc.substring(0, 3)));
                                }
                                currentCell.setType(lookupStrings[13]);
                                cellList.add(currentCell);

                                new StringBuilder(lookupStrings[11]).append(currentCell.describe());
                                Logger.debug();
                                lastResult = currentCell.toString();
                            } else {
                                // 通过Java反射获取CDMA基站信息数据
                                final Class<?> clazz = currentLocation.getClass();
                                final Method baseStationIdMethod = clazz.getMethod(lookupStrings[19]);
                                final Method systemIdMethod = clazz.getMethod(lookupStrings[6]);
                                final Method networkIdMethod = clazz.getMethod(lookupStrings[22]);
                                final Object[] noparams = {};
                                baseStationId = ((Integer) baseStationIdMethod.invoke(currentLocation, noparams)).intValue();
                                systemId = ((Integer) systemIdMethod.invoke(currentLocation, noparams)).intValue();
                                networkId = ((Integer) networkIdMethod.invoke(currentLocation, noparams)).intValue();
                                final Method latitudeMethod = clazz.getMethod(lookupStrings[10]);
                                final Method longitudeMethod = clazz.getMethod(lookupStrings[3]);
                                latitude = ((Integer) latitudeMethod.invoke(currentLocation, noparams)).intValue();
                                longitude = ((Integer) longitudeMethod.invoke(currentLocation, noparams)).intValue();
                            }

                            isCdma = true;
                        }
                    } catch (final Exception e) {
                        Logger.logException();
                    }
                }
            }
        }

        // 获取周围的基站.
        final JSONArray towers = new JSONArray();

        final int[] neighbours = getNeighbourCellIds();

        final long areaCode = lac;
        final int mccCode = mcc;
        final int mncCode = mnc;

        // 最多输出三个基站，信号值由记录序号换算
        final int intervalMax = 31;
        final int intervalMin = 0;
        final int signalBase = -113;

        int cellNum = 0;
        final int[] tempCellId = new int[2];

        if (neighbours.length < 2) {
            tempCellId[0] = cellId;
            tempCellId[1] = -60;
        }

        final int[] cellIds = (neighbours.length < 2) ? tempCellId : neighbours;
        for (cellNum = 0; (cellNum < cellIds.length) && (cellNum <= 4); cellNum = cellNum + 2) {

            int strength = cellNum + 1;
            if ((strength >= intervalMin) && (strength <= intervalMax)) {
                strength = strength * 2 + signalBase;
            } else {
                strength = 0;
            }

            try {
                final JSONObject tower = new JSONObject();
                tower.put(lookupStrings[17], cellIds[cellNum]);
                tower.put(lookupStrings[24], areaCode);
                tower.put(lookupStrings[7], mccCode);
                tower.put(lookupStrings[12], mncCode);
                tower.put(lookupStrings[2], strength);
                tower.put(lookupStrings[23], 0);
                tower.put(lookupStrings[8], networkType);
                tower.put(lookupStrings[5], deviceInfo);
                tower.put(lookupStrings[14], operatorName);
                towers.put(tower);
            } catch (final Exception e) {
                e.getMessage();
                Logger.error();
                continue;
            }
        }
        // CDMA处理
        if (isCdma) {
            try {
                final JSONObject tower = new JSONObject(buildCdmaInfo());
                return new JSONArray().put(tower);
            } catch (JSONException | NullPointerException e) {
            }
        }
        return towers;
    }

    /**
     * 获取周围的基站ID。
     *
     * @return 邻近基站
     */
    public final int[] getNeighbourCellIds()
    {
        final int servingCellId = cellId;
        if (servingCellId == 0) {
            return new int[] {};
        }

        final List<NeighboringCellInfo> infos = telephonyManager.getNeighboringCellInfo();

        if (infos == null || infos.size() == 0) {
            // 返回中心基站信息
            return new int[] { servingCellId };
        }

        // 存储数据向量容量.
        final int maxCells = 2 * infos.size() + 2;
        final int[] result = new int[maxCells];

        // 存储中心位置
        int pos = 0;
        result[pos++] = servingCellId;
        result[pos++] = fallbackCode;

        // 存储在数组内所有有效的邻近基站
        for (NeighboringCellInfo nci : infos) {
            final int cidCheck = nci.getCid();
            if (cidCheck > 0 && cidCheck != 65535) {
                result[pos++] = cidCheck;
                result[pos++] = nci.getRssi();
            }
        }

        // 调整数组记录实际记录
        final int trimmed[] = new int[pos];
        System.arraycopy(result, 0, trimmed, 0, pos);
        return trimmed;
    }

    /**
     * 反馈CDMA状态.
     *
     * @return CDMA状态
     */
    public final boolean isCdma()
    {
        return this.isCdma;
    }

    /**
     * 反馈GSM状态.
     *
     * @return GSM状态
     */
    public final boolean isGsm()
    {
        return this.isGsm;
    }

    /**
     * 当前网络信号强度.
     */
    public final float getSignalScore()
    {
        final float signalMax = 1.0f;

        if (!isCdma && isGsm) {
            getNeighbourCellIds();
        }
        return signalMax;
    }
}
