package com.lenovo.lps.reaper.sdk.api;

import com.lenovo.lps.reaper.sdk.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event, stamped with the time it was made. The id is the one storage gave it, -1
 * until it is stored and read back.
 */
public class Event {

    private long id = -1;
    private final String appToken;
    private final String category;
    private final String action;
    private final String label;
    private final double value;
    private final String userId;
    private final String userIdClass;
    private final Constants.StorageQueue.Priority priority;
    private final ParamMap params;
    private final long time;

    public Event(String appToken, String category, String action, String label, double value,
            String userId, String userIdClass, Constants.StorageQueue.Priority priority,
            ParamMap params) {
        this(appToken, category, action, label, value, userId, userIdClass, priority, params,
                System.currentTimeMillis());
    }

    private Event(String appToken, String category, String action, String label, double value,
            String userId, String userIdClass, Constants.StorageQueue.Priority priority,
            ParamMap params, long time) {
        this.appToken = appToken;
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.userId = userId;
        this.userIdClass = userIdClass;
        this.priority = priority;
        this.params = params == null ? new ParamMap() : params;
        this.time = time;
    }

    /**
     * An event needs a category, an action and a priority; the rest may be null.
     */
    public boolean check() {
        return category != null && category.length() > 0 && action != null
                && action.length() > 0 && priority != null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Constants.StorageQueue.Priority getPriority() {
        return priority;
    }

    /**
     * The event as stored and reported; fields that are null are left out. The priority is not
     * in it.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("token", appToken).put("category", category)
                .put("action", action).put("label", label).put("value", value)
                .put("userId", userId).put("userIdClass", userIdClass).put("time", time)
                .put("params", params.toJson());
    }

    public static Event fromJson(String json, Constants.StorageQueue.Priority priority)
            throws JSONException {
        JSONObject o = new JSONObject(json);
        return new Event(opt(o, "token"), opt(o, "category"), opt(o, "action"),
                opt(o, "label"), o.getDouble("value"), opt(o, "userId"),
                opt(o, "userIdClass"), priority, ParamMap.fromJson(o.getJSONArray("params")),
                o.getLong("time"));
    }

    private static String opt(JSONObject o, String name) throws JSONException {
        return o.has(name) ? o.getString(name) : null;
    }
}
