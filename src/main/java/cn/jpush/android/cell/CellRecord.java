/*
 * Holds one CDMA cell's ids, filled through setters, and renders them for logs and as JSON under
 * the keys bid, nid, sid, mcc and type. toString and toJsonArray each build a fresh object, so
 * later setter calls appear in their next output.
 */
package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CDMA base station: its ids, country code and type.
 */
public final class CellRecord
{

    private int baseStationId;

    private int networkId;

    private int systemId;

    private int mcc;

    /**
     * Starts empty so that describe and toJson never write null for the type.
     */
    private String type = "";

    public void setBaseStationId(int baseStationId)
    {
        this.baseStationId = baseStationId;
    }

    public void setNetworkId(int networkId)
    {
        this.networkId = networkId;
    }

    public void setSystemId(int systemId)
    {
        this.systemId = systemId;
    }

    public void setMcc(int mcc)
    {
        this.mcc = mcc;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Short text for the log.
     */
    public String describe()
    {
        return "type=" + type + " mcc=" + mcc + " sid=" + systemId + " nid=" + networkId + " bid=" + baseStationId;
    }

    private JSONObject toJson()
    {
        final JSONObject json = new JSONObject();
        // A failed put is logged, and the partly filled object is still returned.
        try {
            json.put("bid", baseStationId);
            json.put("nid", networkId);
            json.put("sid", systemId);
            json.put("mcc", mcc);
            json.put("type", type);
        } catch (final JSONException e) {
            Logger.logException();
        }
        return json;
    }

    /**
     * @return the record as a JSON object text
     */
    @Override
    public String toString()
    {
        return toJson().toString();
    }

    /**
     * @return a JSON array holding the record's object
     */
    public JSONArray toJsonArray()
    {
        // Wraps the single object in a new one-element array.
        return new JSONArray().put(toJson());
    }
}
