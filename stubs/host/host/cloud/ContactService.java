/*
 * Stand-in for the app's contact cloud service (server id rpim001), on the CloudServer, written
 * from the app's contact protocol classes (contact ContactProtocol and its requests and responses,
 * old and new protocol generations v4 and v5, and the cloud-contact and recycle-bin screens).
 * Every path needs a ticket; what a user backs up is kept in memory for that user, and is what the
 * same user's restores, counts, lists, checksums and deletes see.
 *
 * Encoding: a request body may be gzip-compressed or plain. A path called with "?gzip=true"
 * answers gzip-compressed JSON without a Content-Encoding header (the app unzips the body itself);
 * other calls answer plain JSON. count.action always answers plain JSON: the app reads it with
 * readers that unzip only what a header declares.
 *
 * Model, per user: a version number that every change raises by one; contacts, groups and photos
 * with ids from one counter (so an id names one thing); a contact holds its fields
 * [{t, f, v}] as the app sends them, its starred flag, the version of its last change, its groups
 * (cloud group ids, the old protocol) and group titles (the new one) with the version they last
 * changed, a deleted flag (deleted contacts stay in the recycle bin until restored) and a photo.
 * Photos are kept once per content (same adler32, same photo) in the object store (ObjectStore, bucket
 * "portrait" of that user), written there through the store's own protocol with the user's ticket.
 *
 * Checksums are computed the way the app computes them (ContactChecksumBuilder): one line
 * "t:f:text" per field, sorted by t, f and text, leaving out GROUP and IMAGE fields and fields
 * without text, then "star:true" or "star:false"; text is the value, or for a value of parts each
 * non-empty part "name=text;" in name order; adler32 and crc32 of the UTF-8 bytes, in decimal.
 *
 * rpim001 paths:
 *   v4/count.action      -> {result:0, count}: the contacts not deleted.
 *   v4/version.action    -> {result:0, version}.
 *   v5/checksum.action   {version, ct:{same:[sid], add:[{cid, crc, adler}], diff:[sid],
 *                        delete:[sid]}} -> {result:0, version, mcc, ct:{s_add, s_diff, s_del,
 *                        c_add, c_diff, c_del, dup:[{cid, sid}], s_checksum:[{sid, adler, crc}]}}.
 *                        version is the cloud version the phone last synced with. A "same" contact
 *                        changed in the cloud after it is s_diff (with its checksum), one the cloud
 *                        no longer has is s_del; a "diff" contact is c_diff (the phone's change
 *                        wins), or s_del when gone; a "delete" contact still in the cloud is c_del;
 *                        an "add" contact the cloud holds the same way (equal checksums) and no
 *                        other entry names is dup, otherwise c_add; every other cloud contact is
 *                        s_add. mcc counts the groups of cloud contacts with the same name, phones
 *                        and e-mails.
 *                        {version, ct_cg:[{sid, cg:[title]}]} (the groups the phone's contacts
 *                        belong to) -> {result:0, ct_cg:{c_diff, s_add, s_diff}}: a listed contact
 *                        whose titles differ is s_diff when the cloud changed them after version,
 *                        else c_diff; a cloud contact with titles that is not listed is s_add.
 *   v5/contactbackup.action and v4/contactbackup.action {ct:[{op:"add"|"update"|"delete", cid, st,
 *                        fs, cg?:[group sid], sid?}], ct_cg?:[{sid, cg:[title]}]} -> {result:0,
 *                        version, ct:[{op, cid, sid}]}: add makes a contact and answers its new sid;
 *                        update replaces fields, starred and (when given) groups, or makes a new
 *                        contact when the sid is unknown; delete moves it to the recycle bin. ct_cg
 *                        sets the group titles of each listed contact.
 *   v5/contactrevert.action {ct:[sid]} -> {result:0, ct:[{sid, st, fs, op}]}: op "add" for a
 *                        contact the cloud has, "delete" (no fields) otherwise.
 *                        {ct_cg:[sid]} -> {result:0, ct_cg:[{sid, cg:[title]}]}.
 *   v4/revert.action     {ct:[sid]} -> {result:0, ct:[{sid, st, fs, cg:[group sid], op}]} as above,
 *                        with the contact's groups; {cg:[group sid]} -> {result:0, cg:[{sid, n,
 *                        op}]}: "add" for a group the cloud has, "delete" otherwise.
 *   v4/checksum.action   {ct:[{cid, sid?, crc, adler}]} -> {result:0, mcc, ct:{c_add:[cid],
 *                        dup:[{cid, sid}], diff:[sid], s_delete:[sid], s_add:[sid]}}: with a sid, a
 *                        different checksum is diff and an unknown sid s_delete; without, an equal
 *                        cloud contact no entry names is dup, else c_add; other cloud contacts are
 *                        s_add.
 *                        {cg:[{cid, sid?, n}]} -> {result:0, cg:{...}} the same for groups, compared
 *                        by title.
 *                        {pt:[{sid, len}]} -> {result:0, pt:{diff, s_delete, s_add}}: a photo of
 *                        another length is diff, a contact without photo in the cloud s_delete,
 *                        cloud contacts with a photo not listed s_add.
 *   v4/categorybackup.action {cg:[{cid?, sid?, n, op}]} -> {result:0, cg:[{cid, sid, op}]}.
 *   v5/photo/checksum.action {version, pt:[{sid, adler}], cpt:[{cid, adler}]} -> {result:0, s_add,
 *                        s_diff, s_del, c_add, c_diff, exist, cexist}: adler is the checksum of
 *                        the whole photo. A listed photo equal to the cloud's is nothing; a
 *                        different one is s_diff [{psid, csid}] when the cloud's photo changed
 *                        after version, else c_diff [sid] (and exist [{csid, psid}] when the cloud
 *                        already stores that photo); a contact whose cloud photo was removed after
 *                        version is s_del; cpt entries are c_add [cid] (and cexist [{cid, psid}]
 *                        when the photo is stored); cloud contacts with a photo that are not
 *                        listed are s_add [{psid, csid}]. psid is the photo's id.
 *   v5/fast/photoback.action {pt:[{psid, csid}]} -> {result:0}: gives contact csid photo psid.
 *   v5/stream/photobackup.action and v4/stream/photobackup.action: multipart, one part per photo,
 *                        named "<sid>" or "SID:<sid>,<sid>;ADLER:<adler>"; each named contact gets
 *                        the photo -> {result:0}.
 *   v5/batch/photorevert.action {pt:[id]} -> {result:0, nfs_pt:[], object_key:[{sid, key, adler}]}:
 *                        id is a photo id or a contact id (deleted ones too); key is the photo's
 *                        object in the user's "portrait" bucket; sid echoes the id.
 *   v5/querycontact.action {limit, offset, keyword?} -> {result:0, count, ct:[{sid, st, p, fs, cg,
 *                        state:0}]}: the contacts not deleted whose name, phone or e-mail holds the
 *                        keyword; count is all matches, ct the page.
 *   v4/queryrecycle.action the same for the deleted contacts (state 1).
 *   v4/revertrecycle.action {ct:[sid]} -> {result:0}: brings them back.
 */
package host.cloud;

import host.cloud.CloudServer.Request;
import host.cloud.CloudServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class ContactService {

    private static final String SID = "rpim001";
    private static final String BUCKET = "portrait";

    /** One contact. */
    static final class Contact {
        final long sid;
        JSONArray fields = new JSONArray();
        boolean starred;
        long version;
        List<Long> groupSids = new ArrayList<Long>();
        List<String> groupTitles = new ArrayList<String>();
        long groupVersion;
        boolean deleted;
        Long photoId;
        long photoVersion;

        Contact(long sid) {
            this.sid = sid;
        }
    }

    /** One group of the old protocol. */
    static final class Group {
        final long sid;
        String title;
        long version;
        boolean deleted;

        Group(long sid) {
            this.sid = sid;
        }
    }

    /** One stored photo. */
    static final class Photo {
        final long id;
        final String adler;
        final int length;
        final String key;

        Photo(long id, String adler, int length, String key) {
            this.id = id;
            this.adler = adler;
            this.length = length;
            this.key = key;
        }
    }

    /** What one user has in the cloud. */
    static final class Store {
        long version;
        long nextId = 1;
        final Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
        final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
        final Map<Long, Photo> photos = new LinkedHashMap<Long, Photo>();
        /** The object store session opened for this user. */
        String session;

        long newId() {
            return nextId++;
        }

        long change() {
            return ++version;
        }

        Contact live(long sid) {
            Contact c = contacts.get(sid);
            return c == null || c.deleted ? null : c;
        }
    }

    private final CloudServer server;
    private final Map<String, Store> stores = new HashMap<String, Store>();
    /** The first id of a user's counter, set before the user's first call; 1 unless set. */
    public volatile long firstId = 1;

    public ContactService(CloudServer server) {
        this.server = server;
        route("v4/count.action", this::count);
        route("v4/version.action", this::version);
        route("v5/checksum.action", this::checksumV5);
        route("v5/contactbackup.action", this::contactBackup);
        route("v4/contactbackup.action", this::contactBackup);
        route("v5/contactrevert.action", this::contactRevertV5);
        route("v4/revert.action", this::revertV4);
        route("v4/checksum.action", this::checksumV4);
        route("v4/categorybackup.action", this::categoryBackup);
        route("v5/photo/checksum.action", this::photoChecksum);
        route("v5/fast/photoback.action", this::fastPhotoBackup);
        route("v5/stream/photobackup.action", this::streamPhotoBackup);
        route("v4/stream/photobackup.action", this::streamPhotoBackup);
        route("v5/batch/photorevert.action", this::batchPhotoRevert);
        route("v5/querycontact.action", (r, s) -> query(r, s, false));
        route("v4/queryrecycle.action", (r, s) -> query(r, s, true));
        route("v4/revertrecycle.action", this::revertRecycle);
    }

    private interface StoreHandler {
        Response handle(Request request, Store store) throws Exception;
    }

    private void route(String path, StoreHandler handler) {
        server.route(SID, path, true, request -> {
            Store s = store(request.user());
            synchronized (s) {
                return handler.handle(request, s);
            }
        });
    }

    private synchronized Store store(String user) {
        Store s = stores.get(user);
        if (s == null) {
            s = new Store();
            s.nextId = firstId;
            stores.put(user, s);
        }
        return s;
    }

    /** The contacts a user has in the cloud and not deleted, as the restores hand them out. */
    public JSONArray contactsOf(String user) throws Exception {
        Store s = store(user);
        synchronized (s) {
            JSONArray out = new JSONArray();
            for (Contact c : s.contacts.values()) {
                if (!c.deleted) {
                    out.put(contactJson(c, true).put("cg_titles", new JSONArray(c.groupTitles)));
                }
            }
            return out;
        }
    }

    // ------------------------------------------------------------------ answers

    private static Response answer(Request r, JSONObject json) throws IOException {
        byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
        if (!"true".equals(r.param("gzip"))) {
            return Response.json(json);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(text);
        gz.close();
        return new Response(200, "application/json; charset=UTF-8", out.toByteArray());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", 0);
    }

    private static JSONObject body(Request r) throws Exception {
        String text = r.text().trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    // ------------------------------------------------------------------ counts

    private Response count(Request r, Store s) throws Exception {
        int n = 0;
        for (Contact c : s.contacts.values()) {
            if (!c.deleted) {
                n++;
            }
        }
        return Response.json(ok().put("count", n));
    }

    private Response version(Request r, Store s) throws Exception {
        return answer(r, ok().put("version", s.version));
    }

    // ------------------------------------------------------------------ checksums

    private Response checksumV5(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        long since = req.optLong("version", 0);
        JSONObject resp = ok().put("version", s.version);
        JSONObject ct = req.optJSONObject("ct");
        if (ct != null) {
            JSONObject out = new JSONObject();
            JSONArray sAdd = new JSONArray(), sDiff = new JSONArray(), sDel = new JSONArray();
            JSONArray cAdd = new JSONArray(), cDiff = new JSONArray(), cDel = new JSONArray();
            JSONArray dup = new JSONArray(), sChecksum = new JSONArray();
            Set<Long> named = new HashSet<Long>();
            for (long sid : longs(ct.optJSONArray("same"))) {
                named.add(sid);
                Contact c = s.live(sid);
                if (c == null) {
                    sDel.put(sid);
                } else if (c.version > since) {
                    sDiff.put(sid);
                    String[] sum = checksum(c);
                    sChecksum.put(new JSONObject().put("sid", String.valueOf(sid)).put("adler", sum[0])
                            .put("crc", sum[1]));
                }
            }
            for (long sid : longs(ct.optJSONArray("diff"))) {
                named.add(sid);
                if (s.live(sid) == null) {
                    sDel.put(sid);
                } else {
                    cDiff.put(sid);
                }
            }
            for (long sid : longs(ct.optJSONArray("delete"))) {
                named.add(sid);
                if (s.live(sid) != null) {
                    cDel.put(sid);
                }
            }
            JSONArray adds = ct.optJSONArray("add");
            for (int i = 0; adds != null && i < adds.length(); i++) {
                JSONObject a = adds.optJSONObject(i);
                Contact same = sameContact(s, a.optString("adler"), a.optString("crc"), named);
                if (same != null) {
                    named.add(same.sid);
                    dup.put(new JSONObject().put("cid", a.optInt("cid")).put("sid", same.sid));
                } else {
                    cAdd.put(a.optInt("cid"));
                }
            }
            for (Contact c : s.contacts.values()) {
                if (!c.deleted && !named.contains(c.sid)) {
                    sAdd.put(c.sid);
                }
            }
            out.put("s_add", sAdd).put("s_diff", sDiff).put("s_del", sDel).put("c_add", cAdd)
                    .put("c_diff", cDiff).put("c_del", cDel).put("dup", dup).put("s_checksum", sChecksum);
            resp.put("ct", out).put("mcc", mergeGroups(s));
        }
        JSONArray ctCg = req.optJSONArray("ct_cg");
        if (ctCg != null) {
            JSONArray cDiff = new JSONArray(), sAdd = new JSONArray(), sDiff = new JSONArray();
            Set<Long> listed = new HashSet<Long>();
            for (int i = 0; i < ctCg.length(); i++) {
                JSONObject item = ctCg.optJSONObject(i);
                long sid = item.optLong("sid");
                listed.add(sid);
                Contact c = s.live(sid);
                if (c == null) {
                    continue;
                }
                Set<String> titles = new HashSet<String>(strings(item.optJSONArray("cg")));
                if (!titles.equals(new HashSet<String>(c.groupTitles))) {
                    if (c.groupVersion > since) {
                        sDiff.put(sid);
                    } else {
                        cDiff.put(sid);
                    }
                }
            }
            for (Contact c : s.contacts.values()) {
                if (!c.deleted && !listed.contains(c.sid) && !c.groupTitles.isEmpty()) {
                    sAdd.put(c.sid);
                }
            }
            resp.put("ct_cg", new JSONObject().put("c_diff", cDiff).put("s_add", sAdd).put("s_diff", sDiff));
        }
        return answer(r, resp);
    }

    /** A cloud contact with these checksums that no entry named yet. */
    private static Contact sameContact(Store s, String adler, String crc, Set<Long> named) {
        for (Contact c : s.contacts.values()) {
            if (c.deleted || named.contains(c.sid)) {
                continue;
            }
            String[] sum = checksum(c);
            if (sum[0].equals(adler) && sum[1].equals(crc)) {
                return c;
            }
        }
        return null;
    }

    /** The number of groups of contacts that are the same person. */
    private static int mergeGroups(Store s) {
        Map<String, Integer> byCore = new HashMap<String, Integer>();
        for (Contact c : s.contacts.values()) {
            if (c.deleted) {
                continue;
            }
            String core = coreText(c.fields);
            if (core != null) {
                Integer n = byCore.get(core);
                byCore.put(core, n == null ? 1 : n + 1);
            }
        }
        int groups = 0;
        for (int n : byCore.values()) {
            if (n > 1) {
                groups++;
            }
        }
        return groups;
    }

    private Response checksumV4(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        JSONObject resp = ok();
        JSONArray ct = req.optJSONArray("ct");
        if (ct != null) {
            JSONArray cAdd = new JSONArray(), dup = new JSONArray(), diff = new JSONArray();
            JSONArray sDelete = new JSONArray(), sAdd = new JSONArray();
            Set<Long> named = new HashSet<Long>();
            List<JSONObject> unnamed = new ArrayList<JSONObject>();
            for (int i = 0; i < ct.length(); i++) {
                JSONObject e = ct.optJSONObject(i);
                if (!e.has("sid")) {
                    unnamed.add(e);
                    continue;
                }
                long sid = e.optLong("sid");
                named.add(sid);
                Contact c = s.live(sid);
                if (c == null) {
                    sDelete.put(String.valueOf(sid));
                } else {
                    String[] sum = checksum(c);
                    if (!sum[0].equals(e.optString("adler")) || !sum[1].equals(e.optString("crc"))) {
                        diff.put(String.valueOf(sid));
                    }
                }
            }
            for (JSONObject e : unnamed) {
                Contact same = sameContact(s, e.optString("adler"), e.optString("crc"), named);
                if (same != null) {
                    named.add(same.sid);
                    dup.put(new JSONObject().put("cid", e.optInt("cid")).put("sid", same.sid));
                } else {
                    cAdd.put(e.optInt("cid"));
                }
            }
            for (Contact c : s.contacts.values()) {
                if (!c.deleted && !named.contains(c.sid)) {
                    sAdd.put(String.valueOf(c.sid));
                }
            }
            resp.put("ct", new JSONObject().put("c_add", cAdd).put("dup", dup).put("diff", diff)
                    .put("s_delete", sDelete).put("s_add", sAdd));
            resp.put("mcc", mergeGroups(s));
        }
        JSONArray cg = req.optJSONArray("cg");
        if (cg != null) {
            JSONArray cAdd = new JSONArray(), dup = new JSONArray(), diff = new JSONArray();
            JSONArray sDelete = new JSONArray(), sAdd = new JSONArray();
            Set<Long> named = new HashSet<Long>();
            List<JSONObject> unnamed = new ArrayList<JSONObject>();
            for (int i = 0; i < cg.length(); i++) {
                JSONObject e = cg.optJSONObject(i);
                if (!e.has("sid")) {
                    unnamed.add(e);
                    continue;
                }
                long sid = e.optLong("sid");
                named.add(sid);
                Group g = s.groups.get(sid);
                if (g == null || g.deleted) {
                    sDelete.put(String.valueOf(sid));
                } else if (!g.title.equals(e.optString("n"))) {
                    diff.put(String.valueOf(sid));
                }
            }
            for (JSONObject e : unnamed) {
                Group same = null;
                for (Group g : s.groups.values()) {
                    if (!g.deleted && !named.contains(g.sid) && g.title.equals(e.optString("n"))) {
                        same = g;
                        break;
                    }
                }
                if (same != null) {
                    named.add(same.sid);
                    dup.put(new JSONObject().put("cid", e.optInt("cid")).put("sid", same.sid));
                } else {
                    cAdd.put(e.optInt("cid"));
                }
            }
            for (Group g : s.groups.values()) {
                if (!g.deleted && !named.contains(g.sid)) {
                    sAdd.put(String.valueOf(g.sid));
                }
            }
            resp.put("cg", new JSONObject().put("c_add", cAdd).put("dup", dup).put("diff", diff)
                    .put("s_delete", sDelete).put("s_add", sAdd));
        }
        JSONArray pt = req.optJSONArray("pt");
        if (pt != null) {
            JSONArray diff = new JSONArray(), sDelete = new JSONArray(), sAdd = new JSONArray();
            Set<Long> named = new HashSet<Long>();
            for (int i = 0; i < pt.length(); i++) {
                JSONObject e = pt.optJSONObject(i);
                long sid = e.optLong("sid");
                named.add(sid);
                Contact c = s.live(sid);
                if (c == null) {
                    continue;
                }
                Photo p = c.photoId == null ? null : s.photos.get(c.photoId);
                if (p == null) {
                    sDelete.put(String.valueOf(sid));
                } else if (p.length != e.optInt("len")) {
                    diff.put(String.valueOf(sid));
                }
            }
            for (Contact c : s.contacts.values()) {
                if (!c.deleted && c.photoId != null && !named.contains(c.sid)) {
                    sAdd.put(String.valueOf(c.sid));
                }
            }
            resp.put("pt", new JSONObject().put("diff", diff).put("s_delete", sDelete).put("s_add", sAdd));
        }
        return answer(r, resp);
    }

    // ------------------------------------------------------------------ backup and restore

    private Response contactBackup(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        JSONArray out = new JSONArray();
        JSONArray ct = req.optJSONArray("ct");
        for (int i = 0; ct != null && i < ct.length(); i++) {
            JSONObject e = ct.optJSONObject(i);
            String op = e.optString("op");
            if ("delete".equals(op)) {
                long sid = e.optLong("sid");
                Contact c = s.live(sid);
                if (c != null) {
                    c.deleted = true;
                    c.version = s.change();
                }
                JSONObject done = new JSONObject().put("op", "delete").put("sid", sid);
                if (e.has("cid")) {
                    done.put("cid", e.optInt("cid"));
                }
                out.put(done);
            } else if ("add".equals(op) || "update".equals(op)) {
                Contact c = "update".equals(op) && e.has("sid") ? s.live(e.optLong("sid")) : null;
                if (c == null) {
                    c = new Contact(s.newId());
                    s.contacts.put(c.sid, c);
                }
                c.fields = e.optJSONArray("fs") == null ? new JSONArray() : e.optJSONArray("fs");
                c.starred = e.optBoolean("st");
                JSONArray cg = e.optJSONArray("cg");
                if (cg != null && (cg.length() > 0 || "add".equals(op))) {
                    c.groupSids = longs(cg);
                }
                c.version = s.change();
                out.put(new JSONObject().put("op", op).put("cid", e.optInt("cid")).put("sid", c.sid));
            }
        }
        JSONArray ctCg = req.optJSONArray("ct_cg");
        for (int i = 0; ctCg != null && i < ctCg.length(); i++) {
            JSONObject e = ctCg.optJSONObject(i);
            Contact c = s.live(e.optLong("sid"));
            if (c != null) {
                c.groupTitles = strings(e.optJSONArray("cg"));
                c.groupVersion = s.change();
            }
        }
        return answer(r, ok().put("version", s.version).put("ct", out));
    }

    private Response contactRevertV5(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        JSONObject resp = ok();
        JSONArray ct = req.optJSONArray("ct");
        if (ct != null) {
            resp.put("ct", revertContacts(s, ct, false));
        }
        JSONArray ctCg = req.optJSONArray("ct_cg");
        if (ctCg != null) {
            JSONArray out = new JSONArray();
            for (long sid : longs(ctCg)) {
                Contact c = s.live(sid);
                JSONObject item = new JSONObject().put("sid", String.valueOf(sid));
                if (c != null) {
                    item.put("cg", new JSONArray(c.groupTitles));
                }
                out.put(item);
            }
            resp.put("ct_cg", out);
        }
        return answer(r, resp);
    }

    private Response revertV4(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        JSONObject resp = ok();
        JSONArray ct = req.optJSONArray("ct");
        if (ct != null) {
            resp.put("ct", revertContacts(s, ct, true));
        }
        JSONArray cg = req.optJSONArray("cg");
        if (cg != null) {
            JSONArray out = new JSONArray();
            for (long sid : longs(cg)) {
                Group g = s.groups.get(sid);
                JSONObject item = new JSONObject().put("sid", String.valueOf(sid));
                if (g != null && !g.deleted) {
                    item.put("n", g.title).put("op", "add");
                } else {
                    item.put("op", "delete");
                }
                out.put(item);
            }
            resp.put("cg", out);
        }
        return answer(r, resp);
    }

    private static JSONArray revertContacts(Store s, JSONArray sids, boolean withGroups) throws Exception {
        JSONArray out = new JSONArray();
        for (long sid : longs(sids)) {
            Contact c = s.live(sid);
            if (c == null) {
                out.put(new JSONObject().put("sid", String.valueOf(sid)).put("op", "delete"));
            } else {
                out.put(contactJson(c, withGroups).put("op", "add"));
            }
        }
        return out;
    }

    private static JSONObject contactJson(Contact c, boolean withGroups) throws Exception {
        JSONObject json = new JSONObject().put("sid", String.valueOf(c.sid)).put("st", c.starred)
                .put("fs", c.fields);
        if (withGroups) {
            JSONArray cg = new JSONArray();
            for (Long g : c.groupSids) {
                cg.put(String.valueOf(g));
            }
            json.put("cg", cg);
        }
        return json;
    }

    private Response categoryBackup(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        JSONArray out = new JSONArray();
        JSONArray cg = req.optJSONArray("cg");
        for (int i = 0; cg != null && i < cg.length(); i++) {
            JSONObject e = cg.optJSONObject(i);
            String op = e.optString("op");
            JSONObject done = new JSONObject().put("op", op);
            if (e.has("cid")) {
                done.put("cid", e.optInt("cid"));
            }
            if ("delete".equals(op)) {
                Group g = s.groups.get(e.optLong("sid"));
                if (g != null && !g.deleted) {
                    g.deleted = true;
                    g.version = s.change();
                }
                done.put("sid", e.optLong("sid"));
            } else if ("add".equals(op) || "update".equals(op)) {
                Group g = e.has("sid") ? s.groups.get(e.optLong("sid")) : null;
                if (g == null || g.deleted) {
                    g = new Group(s.newId());
                    s.groups.put(g.sid, g);
                }
                g.title = e.optString("n");
                g.version = s.change();
                done.put("sid", g.sid);
            }
            out.put(done);
        }
        return answer(r, ok().put("cg", out));
    }

    // ------------------------------------------------------------------ photos

    private Response photoChecksum(Request r, Store s) throws Exception {
        JSONObject req = body(r);
        long since = req.optLong("version", 0);
        JSONArray sAdd = new JSONArray(), sDiff = new JSONArray(), sDel = new JSONArray();
        JSONArray cAdd = new JSONArray(), cDiff = new JSONArray(), exist = new JSONArray(), cexist = new JSONArray();
        Set<Long> listed = new HashSet<Long>();
        JSONArray pt = req.optJSONArray("pt");
        for (int i = 0; pt != null && i < pt.length(); i++) {
            JSONObject e = pt.optJSONObject(i);
            long sid = e.optLong("sid");
            String adler = e.optString("adler");
            listed.add(sid);
            Contact c = s.live(sid);
            if (c == null) {
                continue;
            }
            Photo p = c.photoId == null ? null : s.photos.get(c.photoId);
            if (p != null && p.adler.equals(adler)) {
                continue;
            }
            if (c.photoVersion > since) {
                if (p != null) {
                    sDiff.put(new JSONObject().put("psid", String.valueOf(p.id)).put("csid", String.valueOf(sid)));
                } else {
                    sDel.put(String.valueOf(sid));
                }
            } else {
                cDiff.put(String.valueOf(sid));
                Photo stored = photoByAdler(s, adler);
                if (stored != null) {
                    exist.put(new JSONObject().put("csid", String.valueOf(sid)).put("psid", String.valueOf(stored.id)));
                }
            }
        }
        JSONArray cpt = req.optJSONArray("cpt");
        for (int i = 0; cpt != null && i < cpt.length(); i++) {
            JSONObject e = cpt.optJSONObject(i);
            String cid = e.optString("cid");
            cAdd.put(cid);
            Photo stored = photoByAdler(s, e.optString("adler"));
            if (stored != null) {
                cexist.put(new JSONObject().put("cid", cid).put("psid", String.valueOf(stored.id)));
            }
        }
        for (Contact c : s.contacts.values()) {
            if (!c.deleted && c.photoId != null && !listed.contains(c.sid)) {
                sAdd.put(new JSONObject().put("psid", String.valueOf(c.photoId)).put("csid", String.valueOf(c.sid)));
            }
        }
        return answer(r, ok().put("s_add", sAdd).put("s_diff", sDiff).put("s_del", sDel).put("c_add", cAdd)
                .put("c_diff", cDiff).put("exist", exist).put("cexist", cexist));
    }

    private static Photo photoByAdler(Store s, String adler) {
        for (Photo p : s.photos.values()) {
            if (p.adler.equals(adler)) {
                return p;
            }
        }
        return null;
    }

    private Response fastPhotoBackup(Request r, Store s) throws Exception {
        JSONArray pt = body(r).optJSONArray("pt");
        for (int i = 0; pt != null && i < pt.length(); i++) {
            JSONObject e = pt.optJSONObject(i);
            Photo p = s.photos.get(e.optLong("psid"));
            Contact c = s.live(e.optLong("csid"));
            if (p != null && c != null) {
                c.photoId = p.id;
                c.photoVersion = s.change();
            }
        }
        return answer(r, ok());
    }

    private Response streamPhotoBackup(Request r, Store s) throws Exception {
        Map<String, MultipartForm.Part> parts = MultipartForm.parse(r.header("Content-Type"), r.content());
        if (parts == null) {
            return Response.status(400, "multipart body required");
        }
        for (MultipartForm.Part part : parts.values()) {
            String name = part.name;
            String sids = name;
            if (name.startsWith("SID:")) {
                int end = name.indexOf(';');
                sids = name.substring(4, end < 0 ? name.length() : end);
            }
            Photo photo = storePhoto(r, s, part.data);
            for (String sid : sids.split(",")) {
                Contact c = sid.trim().isEmpty() ? null : s.live(Long.parseLong(sid.trim()));
                if (c != null) {
                    c.photoId = photo.id;
                    c.photoVersion = s.change();
                }
            }
        }
        return Response.json(ok());
    }

    /** The stored photo of these bytes, written to the object store when new. */
    private Photo storePhoto(Request r, Store s, byte[] data) throws Exception {
        Adler32 adler = new Adler32();
        adler.update(data, 0, data.length);
        String sum = String.valueOf(adler.getValue());
        Photo p = photoByAdler(s, sum);
        if (p == null) {
            p = new Photo(s.newId(), sum, data.length, putObject(r, s, data));
            s.photos.put(p.id, p);
        }
        return p;
    }

    private Response batchPhotoRevert(Request r, Store s) throws Exception {
        JSONArray out = new JSONArray();
        for (long id : longs(body(r).optJSONArray("pt"))) {
            Photo p = s.photos.get(id);
            if (p == null) {
                Contact c = s.contacts.get(id);
                p = c == null || c.photoId == null ? null : s.photos.get(c.photoId);
            }
            if (p != null) {
                out.put(new JSONObject().put("sid", String.valueOf(id)).put("key", p.key).put("adler", p.adler));
            }
        }
        return answer(r, ok().put("nfs_pt", new JSONArray()).put("object_key", out));
    }

    // ------------------------------------------------------------------ cloud contacts and recycle bin

    private Response query(Request r, Store s, boolean deleted) throws Exception {
        JSONObject req = body(r);
        String keyword = req.optString("keyword", "").trim();
        List<Contact> matches = new ArrayList<Contact>();
        for (Contact c : s.contacts.values()) {
            if (c.deleted == deleted && (keyword.isEmpty() || searchText(c.fields).contains(keyword))) {
                matches.add(c);
            }
        }
        int offset = Math.max(0, req.optInt("offset", 0));
        long limit = req.optLong("limit", Integer.MAX_VALUE);
        JSONArray ct = new JSONArray();
        for (int i = offset; i < matches.size() && i - offset < limit; i++) {
            Contact c = matches.get(i);
            ct.put(contactJson(c, true).put("p", c.photoId != null).put("state", deleted ? 1 : 0));
        }
        return answer(r, ok().put("count", matches.size()).put("ct", ct));
    }

    private Response revertRecycle(Request r, Store s) throws Exception {
        for (long sid : longs(body(r).optJSONArray("ct"))) {
            Contact c = s.contacts.get(sid);
            if (c != null && c.deleted) {
                c.deleted = false;
                c.version = s.change();
            }
        }
        return answer(r, ok());
    }

    /** The texts of a contact's name, phone and e-mail fields, for keyword search. */
    private static String searchText(JSONArray fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f == null) {
                continue;
            }
            String t = f.optString("t");
            if ("NAME".equals(t) || "PHONE".equals(t) || "EMAIL".equals(t)) {
                Object v = f.opt("v");
                if (v instanceof JSONObject) {
                    for (Iterator<?> it = ((JSONObject) v).keys(); it.hasNext();) {
                        sb.append(((JSONObject) v).optString((String) it.next())).append('\n');
                    }
                } else if (v != null) {
                    sb.append(v).append('\n');
                }
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ checksums as the app computes them

    /** adler32 and crc32 of the contact's checksum text. */
    static String[] checksum(Contact c) {
        List<String[]> lines = new ArrayList<String[]>();
        for (int i = 0; i < c.fields.length(); i++) {
            JSONObject f = c.fields.optJSONObject(i);
            if (f == null) {
                continue;
            }
            String t = f.optString("t");
            if ("GROUP".equals(t) || "IMAGE".equals(t)) {
                continue;
            }
            Object v = f.opt("v");
            String text = text(v);
            if (text.trim().isEmpty() || isEmpty(v)) {
                continue;
            }
            String flag = f.has("f") && !f.isNull("f") ? f.optString("f") : "-1";
            lines.add(new String[]{t, flag, text});
        }
        Collections.sort(lines, (a, b) -> {
            int x = a[0].compareTo(b[0]);
            if (x == 0) {
                x = a[1].compareTo(b[1]);
            }
            return x != 0 ? x : a[2].compareTo(b[2]);
        });
        StringBuilder sb = new StringBuilder();
        for (String[] line : lines) {
            sb.append(line[0]).append(':').append(line[1]).append(':').append(line[2]).append('\n');
        }
        sb.append("star:").append(c.starred ? "true" : "false").append('\n');
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        Adler32 adler = new Adler32();
        adler.update(bytes, 0, bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length);
        return new String[]{String.valueOf(adler.getValue()), String.valueOf(crc.getValue())};
    }

    /** The name, phone and e-mail lines, sorted; null when there are none. */
    private static String coreText(JSONArray fields) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            String t = f == null ? "" : f.optString("t");
            if ("NAME".equals(t) || "PHONE".equals(t) || "EMAIL".equals(t)) {
                String text = text(f.opt("v"));
                if (!text.trim().isEmpty()) {
                    lines.add(t + ":" + text);
                }
            }
        }
        if (lines.isEmpty()) {
            return null;
        }
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    /** A value as text: itself, or each non-empty part "name=text;" in name order. */
    private static String text(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return "";
        }
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            List<String> keys = new ArrayList<String>();
            for (Iterator<?> it = json.keys(); it.hasNext();) {
                keys.add((String) it.next());
            }
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                String part = json.optString(key);
                if (json.isNull(key) || part.trim().isEmpty()) {
                    continue;
                }
                sb.append(key).append('=').append(part).append(';');
            }
            return sb.toString();
        }
        return v.toString();
    }

    private static boolean isEmpty(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return true;
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).length() == 0;
        }
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            for (Iterator<?> it = json.keys(); it.hasNext();) {
                if (!isEmpty(json.opt((String) it.next()))) {
                    return false;
                }
            }
            return true;
        }
        return v.toString().trim().isEmpty();
    }

    // ------------------------------------------------------------------ helpers

    /** The ids of an array of numbers or numeric strings. */
    private static List<Long> longs(JSONArray array) {
        List<Long> out = new ArrayList<Long>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String text = array.optString(i).trim();
            if (!text.isEmpty()) {
                try {
                    out.add(Long.parseLong(text));
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return out;
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    // ------------------------------------------------------------------ the object store, through its protocol

    /** Writes the bytes to a new object of the user's photo bucket and answers its key. */
    private String putObject(Request r, Store s, byte[] data) throws Exception {
        String ticket = r.param("lpsust");
        if (s.session == null) {
            JSONObject config = new JSONObject(new String(call("GET",
                    server.addressOf("rpcp001") + "v2/netdisk/config?lpsust=" + enc(ticket), null, null, null),
                    StandardCharsets.UTF_8));
            String login = server.addressOf("rpnd002") + "v2/session?lpsust=" + enc(ticket) + "&app_id="
                    + enc(config.optString("appid")) + "&key_id=" + enc(config.optString("keyid")) + "&key="
                    + enc(config.optString("key"));
            s.session = new JSONObject(new String(call("POST", login, null, null, new byte[0]),
                    StandardCharsets.UTF_8)).optString("session_id");
        }
        JSONObject created = new JSONObject(new String(call("POST",
                server.addressOf("rpnd001") + "v2/bucket/" + BUCKET, s.session, null, new byte[0]),
                StandardCharsets.UTF_8));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "image/jpeg");
        headers.put("X-Lenovows-Commit", "true");
        if (data.length > 0) {
            headers.put("X-Lenovows-Range", "0-" + (data.length - 1));
        }
        call("PUT", created.optString("location"), s.session, headers, data);
        return created.optString("key");
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static byte[] call(String method, String url, String session, Map<String, String> headers, byte[] body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (session != null) {
            conn.setRequestProperty("Authorization", session);
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        int status = conn.getResponseCode();
        if (status != 200) {
            throw new IOException(method + " " + url + " answered " + status);
        }
        InputStream in = conn.getInputStream();
        try {
            return CloudServer.readAll(in);
        } finally {
            in.close();
        }
    }
}
