package com.lenovo.lps.reaper.sdk.api;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Numbered key/value parameters of an event. Putting to a used index replaces its pair.
 */
public class ParamMap {

    private final TreeMap<Integer, String[]> params = new TreeMap<Integer, String[]>();

    public void put(int index, String key, String value) {
        params.put(index, new String[] { key, value });
    }

    public void clear() {
        params.clear();
    }

    /**
     * A copy that later puts and clears of this map do not change.
     */
    @Override
    public ParamMap clone() {
        ParamMap copy = new ParamMap();
        copy.params.putAll(params);
        return copy;
    }

    /**
     * As [{"index":1,"key":"...","value":"..."}, ...] in index order; a null key or value is
     * left out.
     */
    public JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, String[]> e : params.entrySet()) {
            array.put(new JSONObject().put("index", e.getKey().intValue())
                    .put("key", e.getValue()[0]).put("value", e.getValue()[1]));
        }
        return array;
    }

    public static ParamMap fromJson(JSONArray array) throws JSONException {
        ParamMap map = new ParamMap();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            map.put(o.getInt("index"), o.has("key") ? o.getString("key") : null,
                    o.has("value") ? o.getString("value") : null);
        }
        return map;
    }
}
