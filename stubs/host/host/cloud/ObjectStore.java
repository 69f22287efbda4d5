/*
 * Stand-in for the file-store configuration service and the object store behind the app's
 * file-store clients (PilotSupport, PilotAPI and CosOperator with their Authenticator, Connector,
 * Config and CosObject; and the OSS wrapper used by app data backup: PilotOss, PilotOssForLeSync,
 * PilotOssObjectForLeSync over OssManager), on the CloudServer. Objects are kept in memory per
 * user, then per bucket, then per key; the user is the one whose ticket opened the session a
 * request carries.
 *
 * Server roles (sids):
 *   rpcp001  configuration service: v2/netdisk/config.
 *   rpnd002  sessions (Config's "air" address, which CosOperator never uses, so the login is
 *            the Authenticator's; OssManager's second base URL).
 *   rpnd001  buckets and objects (Config's "cos" address, OssManager's first base URL); object
 *            URLs ("locations") point here.
 *   rpnd003  the same v2/object/... paths as rpnd001 (Config's "iocos" address, which CosOperator
 *            uses for batch upload and batch download).
 * "<X>" below stands for the address of sid X ("http://127.0.0.1:<port>/<X>/"); repeated slashes
 * in a path are harmless. Bucket names and keys are plain [A-Za-z0-9._-]; buckets need no
 * creation, any name a client uses exists. Keys made by the server are 32 hex digits.
 *
 * Status codes on errors (body is a short text): 400 malformed request, 401 no valid session (or,
 * for the ticket-carrying requests, no valid ticket) - the clients log in again and retry, 403
 * wrong developer key at login, 404 no such object (or not committed yet, for reads), 405 method
 * not served on that path, 416 read range outside the object.
 *
 * 1. Configuration. GET <rpcp001>v2/netdisk/config?lpsust=<ticket>
 *    200 {"appid":"..","keyid":"..","key":"..","upload_type":2}. appid/keyid/key are the
 *    developer credentials a login must present; they are generated per server instance, so
 *    clients must take them from here. upload_type 2 tells PolitService to use the object
 *    store. 401 without a valid ticket.
 *
 * 2. Login. POST <rpnd002>v2/session?lpsust=<ticket>&app_id=<appid>&key_id=<keyid>&key=<key>
 *    No body. Other query parameters (realm, ...) are ignored.
 *    200 {"session_id":"<id>"}. 401 without a valid ticket, 403 when app_id/key_id/key differ
 *    from the configuration. Every further request below carries the header
 *    "Authorization: <id>" (the id itself, no scheme); a missing or unknown id is answered 401.
 *    Sessions do not expire; a new login simply opens another session.
 *
 * 3. Create object. POST <rpnd001>v2/bucket/<bucket>[?key=<key>]  (no body)
 *    200 {"bucket_name":"<bucket>","key":"<key>","location":"<object URL>"} where the object URL
 *    is "<rpnd001>v2/object/<bucket>/<key>". Without key the server makes a new key; with key an
 *    existing object of that key is replaced by a new empty one. The object exists at once (info
 *    sees it) but reads see it only once committed.
 *
 * 4. Batch create. POST <rpnd001>v2/bucket/ops/batch-create/<bucket>?object_count=<n>  (no body)
 *    200 JSON array of n objects as in 3, each with a new key. 400 when n is not a number >= 1.
 *
 * 5. Write (single upload, in segments). PUT <object URL>[?<callback query>]
 *    Headers: Authorization; Content-Type (the object's content type, kept when given);
 *    X-Lenovows-Range: "<first>-<last>" - the absolute, inclusive byte range of the object the
 *    body fills (its length must equal the body length, else 400); X-Lenovows-Commit: "true" on
 *    the last request of an upload, "false" otherwise. X-Lenovows-Part-Number,
 *    X-Lenovows-OSS-Callback-Enabled and the callback query string are accepted and not used
 *    (this store calls no app server back). Without X-Lenovows-Range the body must be empty and
 *    no bytes change: that is a commit-only request.
 *    Each request sets the object's committed state from X-Lenovows-Commit; the object's size is
 *    the end of the highest range written since it was created.
 *    200 {"bucket_name","key","location","size","content_type","committed"} (all values strings,
 *    as in 7). Segments may come in any order.
 *
 * 6. Read. GET <object URL>  [X-Lenovows-Range: "<first>-<last>"]
 *    200 with the object's bytes (the given inclusive range, its end cut to the object's end) and
 *    its Content-Type. 404 when absent or not committed; 416 when the range starts past the end.
 *
 * 7. Object info. GET <object URL>?op=info
 *    200 {"bucket_name","key","location","size","content_type","committed"}, every value a string
 *    (size in decimal bytes, committed "true"/"false"); answered for uncommitted objects too.
 *
 * 8. Delete. DELETE <object URL>[?<callback query, ignored>]
 *    200 {"bucket_name":"..","key":".."}; 404 when absent.
 *
 * 9. Batch upload. POST <rpnd003>v2/object/ops/batch-upload/<bucket>
 *    Headers: Authorization, X-Lenovows-OSS-Callback-Enabled (ignored). Body multipart/form-data
 *    (boundary in Content-Type), one part per object: part name = the key of an object already
 *    created in that bucket, part body = the object's whole content, part Content-Type = its
 *    content type. Each such object is replaced by the part and committed.
 *    200 {"success_keys":"<key>,<key>,..."} - the keys written, comma-separated in one string.
 *    Parts naming no created object of the bucket are skipped and left out of success_keys.
 *
 * 10. Batch download. POST <rpnd003>v2/object/ops/batch-download/<bucket>
 *    Body {"keys":["<key>",...]}. 200, Content-Type application/octet-stream, header
 *    X-Lenovows-OSS-Meta-Length: <m>. The body's first m bytes are a UTF-8 JSON array
 *    [{"key":"<key>","length":<bytes>},...], one entry per requested key that names a committed
 *    object (absent keys are left out), in request order; the objects' contents follow back to
 *    back in the same order. 400 without a "keys" array.
 *
 * How the clients map onto these requests:
 *  - Authenticator.getOperatorByLpsust(realm, lpsust) logs in (2) with Config's appid/keyid/key;
 *    Connector.getSessionId() answers the session id, getSessionId(true) logs in again (after a
 *    401). CosObject.getAppServerCallbackData() is the URL-encoded query "k=v&..." (no "?").
 *  - OssManager: logintByLenovoId -> 2 (idType goes as realm); createObject(bucket, key, param)
 *    -> 3 with key (param is not sent); writeObject(url, type, in, size, ..) -> 5 with range 0-(size-1) and commit
 *    true (size 0: no range); writeObjectByChunk(url, type, in, len, offset, ..) -> 5 with range
 *    offset-(offset+len-1) and commit false (the part-relative "range" entry of CallbackData's
 *    header map is not sent as the range); commitObjectByChunk -> 5 without range or body, commit
 *    true; readObject -> 6; readObjectByChunk(url, out, offset, len, ..) -> 6 with range
 *    offset-(offset+len-1); getObjectInfo -> 7 (values taken as strings); deleteObject -> 8;
 *    buildUrl(bucket, key) = first base URL + "v2/object/<bucket>/<key>". A failed request should
 *    reach PilotException.getErrCode() as its HTTP status (401 makes PolitService fetch a new
 *    ticket), a network failure as -1.
 *
 * Not served (no caller in the app): bucket listing, thumbnails, public links, login by user
 * name and password.
 */
package host.cloud;

import host.cloud.CloudServer.Request;
import host.cloud.CloudServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectStore {

    private static final String OBJECT_PREFIX = "v2/object/";
    private static final String BUCKET_PREFIX = "v2/bucket/";
    private static final String BATCH_CREATE = "ops/batch-create/";
    private static final String BATCH_UPLOAD = "ops/batch-upload/";
    private static final String BATCH_DOWNLOAD = "ops/batch-download/";
    private static final int UPLOAD_TYPE_OBJECT_STORE = 2;

    /** One stored object. */
    private static final class StoredObject {
        final String bucket;
        final String key;
        byte[] data = new byte[0];
        String contentType = "application/octet-stream";
        boolean committed;

        StoredObject(String bucket, String key) {
            this.bucket = bucket;
            this.key = key;
        }

        void write(int offset, byte[] bytes) {
            if (offset + bytes.length > data.length) {
                data = Arrays.copyOf(data, offset + bytes.length);
            }
            System.arraycopy(bytes, 0, data, offset, bytes.length);
        }
    }

    private final CloudServer server;
    private final String appId = newId();
    private final String keyId = newId();
    private final String key = newId();
    /** Session id to user. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** User to bucket to key to object. */
    private final Map<String, Map<String, Map<String, StoredObject>>> objects =
            new HashMap<String, Map<String, Map<String, StoredObject>>>();

    public ObjectStore(CloudServer server) {
        this.server = server;
        server.route("rpcp001", "v2/netdisk/config", true, this::config);
        server.route("rpnd002", "v2/session", true, this::login);
        server.route("rpnd001", BUCKET_PREFIX + "*", false, this::bucket);
        server.route("rpnd001", OBJECT_PREFIX + "*", false, this::object);
        server.route("rpnd003", OBJECT_PREFIX + "*", false, this::object);
    }

    private Response config(Request request) throws Exception {
        JSONObject config = new JSONObject();
        config.put("appid", appId);
        config.put("keyid", keyId);
        config.put("key", key);
        config.put("upload_type", UPLOAD_TYPE_OBJECT_STORE);
        return Response.json(config);
    }

    private Response login(Request request) throws Exception {
        if (!request.method.equals("POST")) {
            return Response.status(405, "POST only");
        }
        if (!appId.equals(request.param("app_id")) || !keyId.equals(request.param("key_id"))
                || !key.equals(request.param("key"))) {
            return Response.status(403, "wrong developer key");
        }
        String sessionId = newId();
        synchronized (this) {
            sessions.put(sessionId, request.user());
        }
        return Response.json(new JSONObject().put("session_id", sessionId));
    }

    private Response bucket(Request request) throws Exception {
        String user = sessionUser(request);
        if (user == null) {
            return Response.status(401, "session required");
        }
        if (!request.method.equals("POST")) {
            return Response.status(405, "POST only");
        }
        String rest = request.bizPath.substring(BUCKET_PREFIX.length());
        if (rest.startsWith(BATCH_CREATE)) {
            String bucket = rest.substring(BATCH_CREATE.length());
            int count;
            try {
                count = Integer.parseInt(String.valueOf(request.param("object_count")));
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (!isName(bucket) || count < 1) {
                return Response.status(400, "bucket and object_count >= 1 required");
            }
            JSONArray created = new JSONArray();
            for (int i = 0; i < count; i++) {
                created.put(describe(create(user, bucket, null)));
            }
            return Response.json(created);
        }
        String key = request.param("key");
        if (!isName(rest) || (key != null && !isName(key))) {
            return Response.status(400, "bad bucket or key");
        }
        return Response.json(describe(create(user, rest, key)));
    }

    private Response object(Request request) throws Exception {
        String user = sessionUser(request);
        if (user == null) {
            return Response.status(401, "session required");
        }
        String rest = request.bizPath.substring(OBJECT_PREFIX.length());
        if (rest.startsWith(BATCH_UPLOAD) || rest.startsWith(BATCH_DOWNLOAD)) {
            if (!request.method.equals("POST")) {
                return Response.status(405, "POST only");
            }
            boolean upload = rest.startsWith(BATCH_UPLOAD);
            String bucket = rest.substring((upload ? BATCH_UPLOAD : BATCH_DOWNLOAD).length());
            return upload ? batchUpload(request, user, bucket) : batchDownload(request, user, bucket);
        }
        String[] names = rest.split("/");
        StoredObject object = names.length == 2 ? find(user, names[0], names[1]) : null;
        if (object == null) {
            return Response.status(404, "no such object");
        }
        if (request.method.equals("PUT")) {
            return write(request, object);
        } else if (request.method.equals("GET")) {
            return "info".equals(request.param("op")) ? Response.json(describe(object)) : read(request, object);
        } else if (request.method.equals("DELETE")) {
            synchronized (this) {
                bucketOf(user, object.bucket).remove(object.key);
            }
            return Response.json(new JSONObject().put("bucket_name", object.bucket).put("key", object.key));
        }
        return Response.status(405, "PUT, GET or DELETE");
    }

    private Response write(Request request, StoredObject object) throws Exception {
        String range = request.header("X-Lenovows-Range");
        long[] bounds = range == null ? null : parseRange(range);
        if (range == null ? request.body.length > 0
                : bounds == null || bounds[1] - bounds[0] + 1 != request.body.length) {
            return Response.status(400, "X-Lenovows-Range must give the body's place in the object");
        }
        synchronized (this) {
            if (bounds != null) {
                object.write((int) bounds[0], request.body);
            }
            String contentType = request.header("Content-Type");
            if (contentType != null && !contentType.isEmpty()) {
                object.contentType = contentType;
            }
            object.committed = "true".equalsIgnoreCase(request.header("X-Lenovows-Commit"));
            return Response.json(describe(object));
        }
    }

    private Response read(Request request, StoredObject object) {
        byte[] data;
        String contentType;
        synchronized (this) {
            if (!object.committed) {
                return Response.status(404, "object not committed");
            }
            data = object.data;
            contentType = object.contentType;
        }
        String range = request.header("X-Lenovows-Range");
        if (range != null) {
            long[] bounds = parseRange(range);
            if (bounds == null) {
                return Response.status(400, "bad X-Lenovows-Range");
            }
            if (bounds[0] >= data.length) {
                return Response.status(416, "range starts past the object's end");
            }
            data = Arrays.copyOfRange(data, (int) bounds[0], (int) Math.min(bounds[1] + 1, data.length));
        }
        return new Response(200, contentType, data);
    }

    private Response batchUpload(Request request, String user, String bucket) throws Exception {
        Map<String, MultipartForm.Part> parts = MultipartForm.parse(request.header("Content-Type"), request.body);
        if (parts == null) {
            return Response.status(400, "multipart/form-data body required");
        }
        StringBuilder written = new StringBuilder();
        synchronized (this) {
            for (MultipartForm.Part part : parts.values()) {
                StoredObject object = bucketOf(user, bucket).get(part.name);
                if (object == null) {
                    continue;
                }
                object.data = part.data;
                if (part.contentType != null) {
                    object.contentType = part.contentType;
                }
                object.committed = true;
                written.append(written.length() == 0 ? "" : ",").append(object.key);
            }
        }
        return Response.json(new JSONObject().put("success_keys", written.toString()));
    }

    private Response batchDownload(Request request, String user, String bucket) throws Exception {
        JSONArray keys = new JSONObject(request.text()).optJSONArray("keys");
        if (keys == null) {
            return Response.status(400, "{\"keys\":[...]} required");
        }
        JSONArray meta = new JSONArray();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        synchronized (this) {
            for (int i = 0; i < keys.length(); i++) {
                StoredObject object = bucketOf(user, bucket).get(keys.optString(i));
                if (object != null && object.committed) {
                    meta.put(new JSONObject().put("key", object.key).put("length", object.data.length));
                    contents.write(object.data);
                }
            }
        }
        byte[] metaBytes = meta.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(metaBytes);
        contents.writeTo(body);
        Response response = new Response(200, "application/octet-stream", body.toByteArray());
        response.headers.put("X-Lenovows-OSS-Meta-Length", String.valueOf(metaBytes.length));
        return response;
    }

    private synchronized String sessionUser(Request request) {
        String sessionId = request.header("Authorization");
        return sessionId == null ? null : sessions.get(sessionId.trim());
    }

    private synchronized StoredObject create(String user, String bucket, String key) {
        StoredObject object = new StoredObject(bucket, key == null ? newId() : key);
        bucketOf(user, bucket).put(object.key, object);
        return object;
    }

    private synchronized StoredObject find(String user, String bucket, String key) {
        return bucketOf(user, bucket).get(key);
    }

    private Map<String, StoredObject> bucketOf(String user, String bucket) {
        Map<String, Map<String, StoredObject>> buckets = objects.get(user);
        if (buckets == null) {
            buckets = new HashMap<String, Map<String, StoredObject>>();
            objects.put(user, buckets);
        }
        Map<String, StoredObject> keys = buckets.get(bucket);
        if (keys == null) {
            keys = new HashMap<String, StoredObject>();
            buckets.put(bucket, keys);
        }
        return keys;
    }

    private synchronized JSONObject describe(StoredObject object) throws Exception {
        return new JSONObject()
                .put("bucket_name", object.bucket)
                .put("key", object.key)
                .put("location", server.addressOf("rpnd001") + OBJECT_PREFIX + object.bucket + "/" + object.key)
                .put("size", String.valueOf(object.data.length))
                .put("content_type", object.contentType)
                .put("committed", String.valueOf(object.committed));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isName(String name) {
        return name.matches("[A-Za-z0-9._-]+");
    }

    /** "first-last" as two longs with first <= last, or null. */
    private static long[] parseRange(String range) {
        Matcher m = Pattern.compile("\\s*(\\d+)-(\\d+)\\s*").matcher(range);
        if (!m.matches()) {
            return null;
        }
        long first = Long.parseLong(m.group(1));
        long last = Long.parseLong(m.group(2));
        return first <= last && last < Integer.MAX_VALUE ? new long[] {first, last} : null;
    }
}
