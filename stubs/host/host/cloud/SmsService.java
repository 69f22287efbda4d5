/*
 * Stand-in for the app's message and call-log cloud services, on the CloudServer, written from the
 * app's protocol classes (smsv2/sms protocol, mms protocol, calllog protocol). Every path needs a
 * ticket; what a user backs up is kept in memory for that user, and is what the same user's
 * restores, counts, lists and deletes see.
 *
 * Paths ending in "?gzip=true" take a gzip-compressed or plain JSON body and answer gzip-compressed
 * JSON (no Content-Encoding header: the app unzips the body itself); the others answer plain JSON.
 * "result" 0 means success, except for the totals, whose success value is 1 (the app's readers
 * compare it with "1").
 *
 * A phone number is compared in its formatted form: without a leading "+86" and with only letters
 * and digits kept. A message's month is its date formatted as yyyyMM in the default time zone.
 *
 * rpms001, SMS:
 *   pcs/v3/checksum   {type:"all"|"phone", phonelist:[number], data:[{month, data:[{phone, nums,
 *                     timesum, locked:[date]}]}]} -> {result:0, c_add, s_add, diff}, each
 *                     [{month, phone:[number]}]: the month/number groups only the phone has,
 *                     only the cloud has, and both have with another count, date sum or set of
 *                     locked dates. With type "phone" only the numbers in phonelist are looked at.
 *   pcs/v3/backup     {data:[{client_id, address, date, status, type, subject, body,
 *                     service_center, locked, read}]} -> {result:0, add_num, update_num}. A message
 *                     is the same message when number, date (to the second), body and type agree;
 *                     a known message takes the new locked/read/status values.
 *   pcs/v3/revert     {data:[{month, phone:[number]}]} -> {result:0, count, data:[{sid, address,
 *                     date, status, type, subject, body, service_center, locked, read}]}: the
 *                     messages of those groups.
 *   pcs/v3/nearsmslist {stime?, etime?, keyword?, sortby_important:"true"|"false", limit, offset}
 *                     -> {result:0, count, data:[message as above]}: the messages dated strictly
 *                     between stime and etime whose body holds the keyword (any case), newest first
 *                     (locked ones first with sortby_important "true"); count is the number of all
 *                     matches, data the page from offset with at most limit messages.
 *   pcs/v3/phonelist  {limit, offset} -> {result:0, data:[{phone, count, body}]}: one entry per
 *                     number (the latest message's address and body), newest first; a negative
 *                     limit means all.
 *   pcs/v3/total      -> {result:1, data:"<number of messages>"}.
 *   pcs/v3/removesms  {sid?:[id], phones?:[number], reject_sid?:[id], reject_phone?:[number],
 *                     stime?, etime?, keyword?} -> {result:0, count}: among the messages in the time
 *                     range and with the keyword (each only when given), deletes those named by sid
 *                     or phones when either is given, otherwise all but those named by reject_sid
 *                     and reject_phone.
 *   pcs/v3/blacklist  {type:"sms", add:[number], del:[number]} -> {result:0, data:[number]}.
 *   pcs/v3/queryblacklist/sms -> {result:0, data:[number]}.
 *
 * rpms001, call log (numbers compared as sent, without spaces):
 *   callhistory/api/v2/checksum {data:[{month, data:[{phone, nums, timesum}]}]} -> {result:0,
 *                     c_add, s_add, diff} as for SMS.
 *   callhistory/api/v2/backup {data:[{client_id, number, date, duration, type, new, is_read, ...}]}
 *                     -> {result:0, add_num, update_num}; a call is the same call when number, date
 *                     (to the second) and type agree.
 *   callhistory/api/v2/revert {data:[{month, phone:[number]}]} -> {result:0, data:[{number, date,
 *                     duration, type, new, is_read}]}.
 *   callhistory/api/total -> {result:1, data:"<number of calls>"}.
 *
 * rmms001, MMS (a message is identified by address, date and type):
 *   checksum?gzip=true {data:[{address, date, type, locked}]} -> {result:0, c_add, s_add, diff},
 *                     each [{address, date, type, locked}]; diff holds the phone's entries whose
 *                     locked differs from the cloud's.
 *   changelocked?gzip=true {data:[{address, date, type, locked}]} -> {result:0}: sets locked.
 *   backup?gzip=false multipart with a "json" part (the message: address, date, read, type,
 *                     subject, service_center, locked, related, abst, message_class, message_type)
 *                     and a "file" part (its zip) -> {result:0}.
 *   phonelist?gzip=false -> {result:0, data:[{address, date, sub, body, type, locked}]}.
 *   revert?gzip=false {address, date, type} -> header metadata-length: n, body: n bytes of the
 *                     message's JSON, then its zip; {result:1, error} as JSON when unknown.
 *   count             -> {result:0, count}.
 */
package host.cloud;

import host.cloud.CloudServer.Request;
import host.cloud.CloudServer.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class SmsService {

    /** What one user keeps in the cloud. */
    public static class Store {
        public final List<JSONObject> sms = new ArrayList<JSONObject>();
        public final List<JSONObject> calls = new ArrayList<JSONObject>();
        public final List<String> blacklist = new ArrayList<String>();
        /** MMS entities as their "json" parts gave them; their zips are in mmsFiles. */
        public final List<JSONObject> mms = new ArrayList<JSONObject>();
        public final Map<JSONObject, byte[]> mmsFiles = new LinkedHashMap<JSONObject, byte[]>();
        int nextSid = 1;
    }

    private final Map<String, Store> stores = new ConcurrentHashMap<String, Store>();

    public SmsService(CloudServer server) {
        server.route("rpms001", "pcs/v3/checksum", true, r -> answer(r, smsChecksum(store(r), r.json())));
        server.route("rpms001", "pcs/v3/backup", true, r -> answer(r, smsBackup(store(r), r.json())));
        server.route("rpms001", "pcs/v3/revert", true, r -> answer(r, smsRevert(store(r), r.json())));
        server.route("rpms001", "pcs/v3/nearsmslist", true, r -> answer(r, nearSmsList(store(r), r.json())));
        server.route("rpms001", "pcs/v3/phonelist", true, r -> answer(r, phoneList(store(r), r.json())));
        server.route("rpms001", "pcs/v3/total", true, r -> answer(r, total(store(r).sms)));
        server.route("rpms001", "pcs/v3/removesms", true, r -> answer(r, removeSms(store(r), r.json())));
        server.route("rpms001", "pcs/v3/blacklist", true, r -> answer(r, blacklist(store(r), r.json())));
        server.route("rpms001", "pcs/v3/queryblacklist/sms", true, r -> answer(r, blacklist(store(r), null)));

        server.route("rpms001", "callhistory/api/v2/checksum", true, r -> answer(r, callChecksum(store(r), r.json())));
        server.route("rpms001", "callhistory/api/v2/backup", true, r -> answer(r, callBackup(store(r), r.json())));
        server.route("rpms001", "callhistory/api/v2/revert", true, r -> answer(r, callRevert(store(r), r.json())));
        server.route("rpms001", "callhistory/api/total", true, r -> answer(r, total(store(r).calls)));

        server.route("rmms001", "checksum", true, r -> answer(r, mmsChecksum(store(r), r.json())));
        server.route("rmms001", "changelocked", true, r -> answer(r, mmsChangeLocked(store(r), r.json())));
        server.route("rmms001", "backup", true, r -> answer(r, mmsBackup(store(r), r)));
        server.route("rmms001", "phonelist", true, r -> answer(r, mmsPhoneList(store(r))));
        server.route("rmms001", "revert", true, r -> mmsRevert(store(r), r.json()));
        server.route("rmms001", "count", true, r -> {
            Store s = store(r);
            synchronized (s) {
                return answer(r, new JSONObject().put("result", 0).put("count", s.mms.size()));
            }
        });
    }

    /** The data a user keeps, created empty on first use. */
    public Store store(String user) {
        Store s = stores.get(user);
        if (s == null) {
            stores.putIfAbsent(user, new Store());
            s = stores.get(user);
        }
        return s;
    }

    private Store store(Request r) {
        return store(r.user());
    }

    private static Response answer(Request r, JSONObject json) throws IOException {
        if (!"true".equals(r.param("gzip"))) {
            return Response.json(json);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(json.toString().getBytes(StandardCharsets.UTF_8));
        gz.close();
        return new Response(200, "application/octet-stream", out.toByteArray());
    }

    // ---------------------------------------------------------------- shared helpers

    /** Without a leading "+86", letters and digits only. */
    static String formatPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return phone;
        }
        String p = phone.startsWith("+86") ? phone.substring(3) : phone;
        return p.replaceAll("[^a-zA-Z0-9]", "");
    }

    private static String month(long date) {
        return new SimpleDateFormat("yyyyMM").format(new Date(date));
    }

    private static JSONObject total(List<JSONObject> items) throws JSONException {
        synchronized (items) {
            return new JSONObject().put("result", 1).put("data", String.valueOf(items.size()));
        }
    }

    /** The numbers of a JSON array of strings, formatted when asked. */
    private static Set<String> strings(JSONArray array, boolean format) {
        Set<String> set = new LinkedHashSet<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(format ? formatPhone(array.optString(i)) : array.optString(i));
        }
        return set;
    }

    /** Per month and number: {nums, timesum, locked dates}. */
    private static final class Group {
        int nums;
        long timesum;
        final Set<Long> locked = new TreeSet<Long>();

        boolean sameAs(Group o) {
            return nums == o.nums && timesum == o.timesum && locked.equals(o.locked);
        }
    }

    /** month -> number -> group, from a checksum request's data. */
    private static Map<String, Map<String, Group>> clientGroups(JSONArray data) {
        Map<String, Map<String, Group>> groups = new TreeMap<String, Map<String, Group>>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject month = data.optJSONObject(i);
            JSONArray phones = month.optJSONArray("data");
            for (int j = 0; phones != null && j < phones.length(); j++) {
                JSONObject p = phones.optJSONObject(j);
                Group g = group(groups, month.optString("month"), p.optString("phone"));
                g.nums += p.optInt("nums");
                g.timesum += p.optLong("timesum");
                JSONArray locked = p.optJSONArray("locked");
                for (int k = 0; locked != null && k < locked.length(); k++) {
                    g.locked.add(locked.optLong(k));
                }
            }
        }
        return groups;
    }

    private static Group group(Map<String, Map<String, Group>> groups, String month, String phone) {
        Map<String, Group> byPhone = groups.get(month);
        if (byPhone == null) {
            byPhone = new TreeMap<String, Group>();
            groups.put(month, byPhone);
        }
        Group g = byPhone.get(phone);
        if (g == null) {
            g = new Group();
            byPhone.put(phone, g);
        }
        return g;
    }

    /** {result:0, c_add, s_add, diff} from the phone's and the cloud's groups. */
    private static JSONObject compare(Map<String, Map<String, Group>> client,
                                      Map<String, Map<String, Group>> server) throws JSONException {
        Map<String, Set<String>> cAdd = new TreeMap<String, Set<String>>();
        Map<String, Set<String>> sAdd = new TreeMap<String, Set<String>>();
        Map<String, Set<String>> diff = new TreeMap<String, Set<String>>();
        Set<String> months = new TreeSet<String>(client.keySet());
        months.addAll(server.keySet());
        for (String month : months) {
            Map<String, Group> c = client.containsKey(month) ? client.get(month) : new TreeMap<String, Group>();
            Map<String, Group> s = server.containsKey(month) ? server.get(month) : new TreeMap<String, Group>();
            Set<String> phones = new TreeSet<String>(c.keySet());
            phones.addAll(s.keySet());
            for (String phone : phones) {
                if (!s.containsKey(phone)) {
                    put(cAdd, month, phone);
                } else if (!c.containsKey(phone)) {
                    put(sAdd, month, phone);
                } else if (!c.get(phone).sameAs(s.get(phone))) {
                    put(diff, month, phone);
                }
            }
        }
        return new JSONObject().put("result", 0).put("c_add", groupsJson(cAdd)).put("s_add", groupsJson(sAdd))
                .put("diff", groupsJson(diff));
    }

    private static void put(Map<String, Set<String>> map, String month, String phone) {
        if (!map.containsKey(month)) {
            map.put(month, new TreeSet<String>());
        }
        map.get(month).add(phone);
    }

    private static JSONArray groupsJson(Map<String, Set<String>> map) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Set<String>> e : map.entrySet()) {
            array.put(new JSONObject().put("month", e.getKey()).put("phone", new JSONArray(e.getValue())));
        }
        return array;
    }

    /** month -> numbers, from a revert request's data [{month, phone:[...]}]. */
    private static Map<String, Set<String>> wanted(JSONArray data, boolean format) {
        Map<String, Set<String>> wanted = new TreeMap<String, Set<String>>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String month = item.optString("month");
            if (!wanted.containsKey(month)) {
                wanted.put(month, new HashSet<String>());
            }
            wanted.get(month).addAll(strings(item.optJSONArray("phone"), format));
        }
        return wanted;
    }

    // ---------------------------------------------------------------- SMS

    private static String smsUid(JSONObject sms) {
        return formatPhone(sms.optString("address")) + (sms.optLong("date") / 1000 * 1000)
                + sms.optString("body") + sms.optInt("type");
    }

    private static JSONObject smsJson(JSONObject stored) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"sid", "address", "date", "status", "type", "subject", "body",
                "service_center", "locked", "read"}) {
            if (stored.has(key)) {
                out.put(key, stored.get(key));
            }
        }
        return out;
    }

    private JSONObject smsChecksum(Store s, JSONObject req) throws JSONException {
        boolean byPhone = "phone".equals(req.optString("type"));
        Set<String> phones = strings(req.optJSONArray("phonelist"), true);
        Map<String, Map<String, Group>> client = clientGroups(req.optJSONArray("data"));
        Map<String, Map<String, Group>> server = new TreeMap<String, Map<String, Group>>();
        synchronized (s) {
            for (JSONObject sms : s.sms) {
                String phone = formatPhone(sms.optString("address"));
                if (byPhone && !phones.contains(phone)) {
                    continue;
                }
                long date = sms.optLong("date");
                Group g = group(server, month(date), phone);
                g.nums++;
                g.timesum += date;
                if (sms.optInt("locked") == 1) {
                    g.locked.add(date);
                }
            }
        }
        if (byPhone) {
            for (Iterator<Map<String, Group>> it = client.values().iterator(); it.hasNext(); ) {
                Map<String, Group> byNumber = it.next();
                byNumber.keySet().retainAll(phones);
                if (byNumber.isEmpty()) {
                    it.remove();
                }
            }
        }
        return compare(client, server);
    }

    private JSONObject smsBackup(Store s, JSONObject req) throws JSONException {
        JSONArray data = req.optJSONArray("data");
        int added = 0;
        int updated = 0;
        synchronized (s) {
            Map<String, JSONObject> known = new LinkedHashMap<String, JSONObject>();
            for (JSONObject sms : s.sms) {
                known.put(smsUid(sms), sms);
            }
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String uid = smsUid(item);
                JSONObject stored = known.get(uid);
                if (stored == null) {
                    stored = new JSONObject(item.toString());
                    stored.remove("client_id");
                    stored.put("sid", s.nextSid++);
                    s.sms.add(stored);
                    known.put(uid, stored);
                    added++;
                } else {
                    boolean changed = false;
                    for (String key : new String[]{"locked", "read", "status"}) {
                        if (item.has(key) && item.optInt(key) != stored.optInt(key)) {
                            stored.put(key, item.optInt(key));
                            changed = true;
                        }
                    }
                    if (changed) {
                        updated++;
                    }
                }
            }
        }
        return new JSONObject().put("result", 0).put("add_num", added).put("update_num", updated);
    }

    private JSONObject smsRevert(Store s, JSONObject req) throws JSONException {
        Map<String, Set<String>> wanted = wanted(req.optJSONArray("data"), true);
        JSONArray out = new JSONArray();
        synchronized (s) {
            for (JSONObject sms : s.sms) {
                Set<String> phones = wanted.get(month(sms.optLong("date")));
                if (phones != null && phones.contains(formatPhone(sms.optString("address")))) {
                    out.put(smsJson(sms));
                }
            }
        }
        return new JSONObject().put("result", 0).put("count", out.length()).put("data", out);
    }

    /** The stored messages that match the time range and keyword of a request, in list order. */
    private static List<JSONObject> matching(Store s, JSONObject req) {
        Long stime = req.has("stime") && !req.isNull("stime") ? req.optLong("stime") : null;
        Long etime = req.has("etime") && !req.isNull("etime") ? req.optLong("etime") : null;
        String keyword = req.optString("keyword", "").toLowerCase(Locale.ROOT);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject sms : s.sms) {
            long date = sms.optLong("date");
            if (stime != null && etime != null && (date <= stime || date >= etime)) {
                continue;
            }
            if (!keyword.isEmpty() && !sms.optString("body").toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            result.add(sms);
        }
        return result;
    }

    private JSONObject nearSmsList(Store s, JSONObject req) throws JSONException {
        final boolean important = "true".equals(req.optString("sortby_important"));
        int limit = req.optInt("limit");
        int offset = req.optInt("offset");
        JSONArray page = new JSONArray();
        int count;
        synchronized (s) {
            List<JSONObject> found = matching(s, req);
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    if (important && a.optInt("locked") != b.optInt("locked")) {
                        return b.optInt("locked") - a.optInt("locked");
                    }
                    return Long.compare(b.optLong("date"), a.optLong("date"));
                }
            });
            count = found.size();
            for (int i = Math.max(offset, 0); i < found.size() && (limit < 0 || i < offset + limit); i++) {
                page.put(smsJson(found.get(i)));
            }
        }
        return new JSONObject().put("result", 0).put("count", count).put("data", page);
    }

    private JSONObject phoneList(Store s, JSONObject req) throws JSONException {
        int limit = req.optInt("limit", -1);
        int offset = req.optInt("offset");
        Map<String, JSONObject> latest = new LinkedHashMap<String, JSONObject>();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        synchronized (s) {
            for (JSONObject sms : s.sms) {
                String phone = formatPhone(sms.optString("address"));
                JSONObject last = latest.get(phone);
                if (last == null || sms.optLong("date") > last.optLong("date")) {
                    latest.put(phone, sms);
                }
                counts.put(phone, counts.containsKey(phone) ? counts.get(phone) + 1 : 1);
            }
        }
        List<String> phones = new ArrayList<String>(latest.keySet());
        Collections.sort(phones, (a, b) -> Long.compare(latest.get(b).optLong("date"), latest.get(a).optLong("date")));
        JSONArray data = new JSONArray();
        for (int i = Math.max(offset, 0); i < phones.size() && (limit < 0 || i < offset + limit); i++) {
            JSONObject last = latest.get(phones.get(i));
            data.put(new JSONObject().put("phone", last.optString("address")).put("count", counts.get(phones.get(i)))
                    .put("body", last.optString("body")));
        }
        return new JSONObject().put("result", 0).put("data", data);
    }

    private JSONObject removeSms(Store s, JSONObject req) throws JSONException {
        Set<String> sids = strings(req.optJSONArray("sid"), false);
        Set<String> phones = strings(req.optJSONArray("phones"), true);
        Set<String> rejectSids = strings(req.optJSONArray("reject_sid"), false);
        Set<String> rejectPhones = strings(req.optJSONArray("reject_phone"), true);
        boolean named = req.has("sid") || req.has("phones");
        int removed = 0;
        synchronized (s) {
            for (JSONObject sms : matching(s, req)) {
                String sid = String.valueOf(sms.optInt("sid"));
                String phone = formatPhone(sms.optString("address"));
                boolean delete = named ? sids.contains(sid) || phones.contains(phone)
                        : !rejectSids.contains(sid) && !rejectPhones.contains(phone);
                if (delete && s.sms.remove(sms)) {
                    removed++;
                }
            }
        }
        return new JSONObject().put("result", 0).put("count", removed);
    }

    /** Applies the request's add and del lists (none for a query) and answers the list. */
    private JSONObject blacklist(Store s, JSONObject req) throws JSONException {
        synchronized (s) {
            if (req != null) {
                for (String phone : strings(req.optJSONArray("add"), false)) {
                    if (!s.blacklist.contains(phone)) {
                        s.blacklist.add(phone);
                    }
                }
                s.blacklist.removeAll(strings(req.optJSONArray("del"), false));
            }
            return new JSONObject().put("result", 0).put("data", new JSONArray(s.blacklist));
        }
    }

    // ---------------------------------------------------------------- call log

    private static String callNumber(JSONObject call) {
        return call.optString("number").replace(" ", "");
    }

    private static String callUid(JSONObject call) {
        return callNumber(call) + (call.optLong("date") / 1000) + call.optInt("type");
    }

    private JSONObject callChecksum(Store s, JSONObject req) throws JSONException {
        Map<String, Map<String, Group>> client = clientGroups(req.optJSONArray("data"));
        Map<String, Map<String, Group>> server = new TreeMap<String, Map<String, Group>>();
        synchronized (s) {
            for (JSONObject call : s.calls) {
                long date = call.optLong("date");
                Group g = group(server, month(date), call.optString("number"));
                g.nums++;
                g.timesum += date;
            }
        }
        return compare(client, server);
    }

    private JSONObject callBackup(Store s, JSONObject req) throws JSONException {
        JSONArray data = req.optJSONArray("data");
        int added = 0;
        int updated = 0;
        synchronized (s) {
            Map<String, JSONObject> known = new LinkedHashMap<String, JSONObject>();
            for (JSONObject call : s.calls) {
                known.put(callUid(call), call);
            }
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                JSONObject stored = known.get(callUid(item));
                if (stored == null) {
                    stored = new JSONObject(item.toString());
                    stored.remove("client_id");
                    s.calls.add(stored);
                    known.put(callUid(stored), stored);
                    added++;
                } else if (item.optLong("duration") != stored.optLong("duration")) {
                    stored.put("duration", item.optLong("duration"));
                    updated++;
                }
            }
        }
        return new JSONObject().put("result", 0).put("add_num", added).put("update_num", updated);
    }

    private JSONObject callRevert(Store s, JSONObject req) throws JSONException {
        Map<String, Set<String>> wanted = wanted(req.optJSONArray("data"), false);
        JSONArray out = new JSONArray();
        synchronized (s) {
            for (JSONObject call : s.calls) {
                Set<String> numbers = wanted.get(month(call.optLong("date")));
                if (numbers != null && numbers.contains(call.optString("number"))) {
                    out.put(new JSONObject().put("number", call.optString("number")).put("date", call.optLong("date"))
                            .put("duration", call.optLong("duration")).put("type", call.optInt("type"))
                            .put("new", call.optInt("new")).put("is_read", call.optInt("is_read")));
                }
            }
        }
        return new JSONObject().put("result", 0).put("count", out.length()).put("data", out);
    }

    // ---------------------------------------------------------------- MMS

    private static String mmsKey(JSONObject mms) {
        return mms.optString("address") + "|" + mms.optLong("date") + "|" + mms.optInt("type");
    }

    private static JSONObject mmsBrief(JSONObject mms) throws JSONException {
        return new JSONObject().put("address", mms.optString("address")).put("date", mms.optLong("date"))
                .put("type", mms.optInt("type")).put("locked", mms.optInt("locked"));
    }

    private JSONObject mmsChecksum(Store s, JSONObject req) throws JSONException {
        JSONArray data = req.optJSONArray("data");
        JSONArray cAdd = new JSONArray();
        JSONArray sAdd = new JSONArray();
        JSONArray diff = new JSONArray();
        synchronized (s) {
            Map<String, JSONObject> cloud = new LinkedHashMap<String, JSONObject>();
            for (JSONObject mms : s.mms) {
                cloud.put(mmsKey(mms), mms);
            }
            Set<String> local = new HashSet<String>();
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String key = mmsKey(item);
                local.add(key);
                JSONObject stored = cloud.get(key);
                if (stored == null) {
                    cAdd.put(mmsBrief(item));
                } else if (stored.optInt("locked") != item.optInt("locked")) {
                    diff.put(mmsBrief(item));
                }
            }
            for (Map.Entry<String, JSONObject> e : cloud.entrySet()) {
                if (!local.contains(e.getKey())) {
                    sAdd.put(mmsBrief(e.getValue()));
                }
            }
        }
        return new JSONObject().put("result", 0).put("c_add", cAdd).put("s_add", sAdd).put("diff", diff);
    }

    private JSONObject mmsChangeLocked(Store s, JSONObject req) throws JSONException {
        JSONArray data = req.optJSONArray("data");
        synchronized (s) {
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                for (JSONObject mms : s.mms) {
                    if (mmsKey(mms).equals(mmsKey(item))) {
                        mms.put("locked", item.optInt("locked"));
                    }
                }
            }
        }
        return new JSONObject().put("result", 0);
    }

    private JSONObject mmsBackup(Store s, Request r) throws Exception {
        Map<String, MultipartForm.Part> parts = MultipartForm.parse(r.header("Content-Type"), r.content());
        if (parts == null || !parts.containsKey("json") || !parts.containsKey("file")) {
            return new JSONObject().put("result", 1).put("error", "json and file parts required");
        }
        JSONObject entity = new JSONObject(parts.get("json").text());
        synchronized (s) {
            for (Iterator<JSONObject> it = s.mms.iterator(); it.hasNext(); ) {
                JSONObject mms = it.next();
                if (mmsKey(mms).equals(mmsKey(entity))) {
                    it.remove();
                    s.mmsFiles.remove(mms);
                }
            }
            s.mms.add(entity);
            s.mmsFiles.put(entity, parts.get("file").data);
        }
        return new JSONObject().put("result", 0);
    }

    private JSONObject mmsPhoneList(Store s) throws JSONException {
        JSONArray data = new JSONArray();
        synchronized (s) {
            for (JSONObject mms : s.mms) {
                data.put(new JSONObject().put("address", mms.optString("address")).put("date", mms.optLong("date"))
                        .put("sub", mms.optString("subject")).put("body", mms.optString("abst"))
                        .put("type", mms.optInt("type")).put("locked", mms.optInt("locked")));
            }
        }
        return new JSONObject().put("result", 0).put("data", data);
    }

    private Response mmsRevert(Store s, JSONObject req) throws Exception {
        synchronized (s) {
            for (JSONObject mms : s.mms) {
                if (mmsKey(mms).equals(mmsKey(req))) {
                    byte[] meta = mms.toString().getBytes(StandardCharsets.UTF_8);
                    byte[] zip = s.mmsFiles.get(mms);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(meta);
                    body.write(zip);
                    Response response = Response.bytes(body.toByteArray());
                    response.headers.put("metadata-length", String.valueOf(meta.length));
                    return response;
                }
            }
        }
        return Response.json(new JSONObject().put("result", 1).put("error", "no such message"));
    }
}
