/*
 * Stand-in for the calendar server (sid rpcd001), on the CloudServer, written from the app's
 * calendar protocol (EventChecksumRequest/Response, the backup requests and responses,
 * CommonRestoreRequest and the restore responses). Each user keeps three kinds of items,
 * "calendar", "event" and "partevent" (repeating events), each by a server id (sid) the server
 * hands out. Requests carrying ?gzip=true may come gzip-compressed and are answered compressed.
 *
 * - POST v2/checksum.action {"type", "data":[{"cid","sid"?,"checksum","last"?}], "deleted":[sid]}
 *   compares the phone's items with the kept ones, by checksum (see checksum() for the form,
 *   the same the app's CalendarUtils documents), and answers {"result":0, <type>: {"c_add":[cid]
 *   (no kept copy), "c_diff":[{cid,sid}] (changed on the phone since "last"; also when both
 *   changed), "s_diff":[{cid,sid}] (changed here only), "s_add":[sid] (kept items the phone does
 *   not name), "s_del":[cid] (the phone names a sid no longer kept), "c_del":[sid] (deleted on
 *   the phone, still kept)}}.
 * - POST v1/calendarbackup.action, v1/eventbackup.action, v1/partbackup.action {"data":[entry]}:
 *   op "add" keeps the entry under a new sid, "update" replaces the entry of its sid (a sid no
 *   longer kept is added anew), "delete" drops the sid; the answer {"result":0,"data":[{"cid",
 *   "sid","op"}]} tells what was done with each.
 * - POST v1/calendarrevert.action, v1/eventrevert.action, v1/partrevert.action {"data":[sid]}:
 *   {"result":0,"data":[the kept entries, each with its "sid"]}; unknown sids are left out.
 * - GET v1/count.action: {"result":0,"count": events and repeating events kept}.
 */
package host.cloud;

import host.cloud.CloudServer.Request;
import host.cloud.CloudServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class CalendarService {

    public static final String[] TYPES = {"calendar", "event", "partevent"};

    /** User to kind to sid to entry. */
    private final Map<String, Map<String, TreeMap<Long, JSONObject>>> items =
            new HashMap<String, Map<String, TreeMap<Long, JSONObject>>>();
    private long nextSid = 1000;

    public CalendarService(CloudServer server) {
        server.route("rpcd001", "v2/checksum.action", true, this::checksum);
        server.route("rpcd001", "v1/calendarbackup.action", true, request -> backup(request, "calendar"));
        server.route("rpcd001", "v1/eventbackup.action", true, request -> backup(request, "event"));
        server.route("rpcd001", "v1/partbackup.action", true, request -> backup(request, "partevent"));
        server.route("rpcd001", "v1/calendarrevert.action", true, request -> revert(request, "calendar"));
        server.route("rpcd001", "v1/eventrevert.action", true, request -> revert(request, "event"));
        server.route("rpcd001", "v1/partrevert.action", true, request -> revert(request, "partevent"));
        server.route("rpcd001", "v1/count.action", true, this::count);
    }

    /** The user's kept items of a kind, by sid (the map itself). */
    public synchronized TreeMap<Long, JSONObject> kept(String user, String type) {
        Map<String, TreeMap<Long, JSONObject>> mine = items.get(user);
        if (mine == null) {
            mine = new HashMap<String, TreeMap<Long, JSONObject>>();
            items.put(user, mine);
        }
        TreeMap<Long, JSONObject> kind = mine.get(type);
        if (kind == null) {
            kind = new TreeMap<Long, JSONObject>();
            mine.put(type, kind);
        }
        return kind;
    }

    private synchronized Response checksum(Request request) throws Exception {
        JSONObject body = request.json();
        String type = body.optString("type");
        if (!Arrays.asList(TYPES).contains(type)) {
            return Response.status(400, "unknown type " + type);
        }
        TreeMap<Long, JSONObject> kept = kept(request.user(), type);
        JSONArray cAdd = new JSONArray();
        JSONArray cDiff = new JSONArray();
        JSONArray sDiff = new JSONArray();
        JSONArray sAdd = new JSONArray();
        JSONArray sDel = new JSONArray();
        JSONArray cDel = new JSONArray();
        Set<Long> named = new HashSet<Long>();
        JSONArray data = body.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            long cid = item.optLong("cid");
            if (!item.has("sid")) {
                cAdd.put(cid);
                continue;
            }
            long sid = item.getLong("sid");
            named.add(sid);
            JSONObject entry = kept.get(sid);
            if (entry == null) {
                sDel.put(cid);
                continue;
            }
            String local = item.optString("checksum");
            String here = checksum(type, entry);
            if (local.equals(here)) {
                continue;
            }
            String last = item.optString("last", null);
            JSONObject pair = new JSONObject().put("cid", cid).put("sid", sid);
            if (last == null || !local.equals(last)) {
                cDiff.put(pair);
            } else {
                sDiff.put(pair);
            }
        }
        JSONArray deleted = body.optJSONArray("deleted");
        for (int i = 0; deleted != null && i < deleted.length(); i++) {
            long sid = deleted.getLong(i);
            named.add(sid);
            if (kept.containsKey(sid)) {
                cDel.put(sid);
            }
        }
        for (Long sid : kept.keySet()) {
            if (!named.contains(sid)) {
                sAdd.put(sid);
            }
        }
        JSONObject diff = new JSONObject().put("c_add", cAdd).put("c_diff", cDiff).put("s_diff", sDiff)
                .put("s_add", sAdd).put("s_del", sDel).put("c_del", cDel);
        return answer(request, new JSONObject().put("result", 0).put(type, diff));
    }

    private synchronized Response backup(Request request, String type) throws Exception {
        TreeMap<Long, JSONObject> kept = kept(request.user(), type);
        JSONArray data = request.json().optJSONArray("data");
        JSONArray done = new JSONArray();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject entry = new JSONObject(data.getJSONObject(i).toString());
            String op = entry.optString("op");
            entry.remove("op");
            if (op.equals("delete")) {
                long sid = entry.getLong("sid");
                if (kept.remove(sid) != null) {
                    done.put(new JSONObject().put("sid", sid).put("op", "delete"));
                }
            } else if (op.equals("update") && entry.has("sid") && kept.containsKey(entry.getLong("sid"))) {
                long sid = entry.getLong("sid");
                kept.put(sid, entry);
                done.put(new JSONObject().put("cid", entry.optLong("cid")).put("sid", sid).put("op", "update"));
            } else if (op.equals("add") || op.equals("update")) {
                long sid = nextSid++;
                entry.put("sid", sid);
                kept.put(sid, entry);
                done.put(new JSONObject().put("cid", entry.optLong("cid")).put("sid", sid).put("op", "add"));
            } else {
                return Response.status(400, "unknown op " + op);
            }
        }
        return answer(request, new JSONObject().put("result", 0).put("data", done));
    }

    private synchronized Response revert(Request request, String type) throws Exception {
        TreeMap<Long, JSONObject> kept = kept(request.user(), type);
        JSONArray sids = request.json().optJSONArray("data");
        JSONArray out = new JSONArray();
        for (int i = 0; sids != null && i < sids.length(); i++) {
            JSONObject entry = kept.get(sids.getLong(i));
            if (entry != null) {
                out.put(new JSONObject(entry.toString()));
            }
        }
        return answer(request, new JSONObject().put("result", 0).put("data", out));
    }

    private synchronized Response count(Request request) throws Exception {
        int n = kept(request.user(), "event").size() + kept(request.user(), "partevent").size();
        return answer(request, new JSONObject().put("result", 0).put("count", n));
    }

    private static Response answer(Request request, JSONObject json) throws Exception {
        if (!"true".equals(request.param("gzip"))) {
            return Response.json(json);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(zipped);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        return new Response(200, "application/json; charset=UTF-8", zipped.toByteArray());
    }

    /**
     * MD5 (hex) of the JSON array of an entry's content, strings missing as "", numbers as 0, no
     * time zone as "Asia/Shanghai":
     * calendar [name, display_name, color, access_level, visible, tz]; event [title, location,
     * desc, start, end, duration, all_day, tz, rrule, calendar, availability, access_level,
     * has_attendee_data, [sorted "minutes/method"], [sorted "email/name/status/relationship/type"]].
     */
    static String checksum(String type, JSONObject e) throws Exception {
        JSONArray a = new JSONArray();
        if (type.equals("calendar")) {
            a.put(e.optString("name", ""));
            a.put(e.optString("display_name", ""));
            a.put(e.optInt("color"));
            a.put(e.optInt("access_level"));
            a.put(e.optInt("visible"));
            a.put(e.optString("tz", ""));
        } else {
            a.put(e.optString("title", ""));
            a.put(e.optString("location", ""));
            a.put(e.optString("desc", ""));
            a.put(e.optLong("start"));
            a.put(e.optLong("end"));
            a.put(e.optString("duration", ""));
            a.put(e.optInt("all_day"));
            String tz = e.optString("tz", "");
            a.put(tz.isEmpty() ? "Asia/Shanghai" : tz);
            a.put(e.optString("rrule", ""));
            a.put(e.optLong("calendar"));
            a.put(e.optInt("availability"));
            a.put(e.optInt("access_level"));
            a.put(e.optInt("has_attendee_data"));
            List<String> reminders = new ArrayList<String>();
            JSONArray r = e.optJSONArray("alert_ahead");
            for (int i = 0; r != null && i < r.length(); i++) {
                JSONObject o = r.optJSONObject(i);
                if (o != null) {
                    reminders.add(o.optInt("minutes") + "/" + o.optInt("method"));
                }
            }
            Collections.sort(reminders);
            a.put(new JSONArray(reminders));
            List<String> attendees = new ArrayList<String>();
            JSONArray t = e.optJSONArray("attendee");
            for (int i = 0; t != null && i < t.length(); i++) {
                JSONObject o = t.optJSONObject(i);
                if (o != null) {
                    attendees.add(o.optString("email", "") + "/" + o.optString("name", "") + "/"
                            + o.optInt("status") + "/" + o.optInt("relationship") + "/" + o.optInt("type"));
                }
            }
            Collections.sort(attendees);
            a.put(new JSONArray(attendees));
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(a.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
