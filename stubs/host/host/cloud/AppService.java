/*
 * Stand-in for the app backup server (sid rpca001), on the CloudServer, written from the app's
 * app protocol (AppBackupService, DeleteTaskAdapter, AppManagerImpl, AppChecksumResponse and the
 * result classes). APKs are kept once for everybody, by package, version code and signing key
 * ("pk", the MD5 of the public key); each user keeps links to the versions he backed up. Icons
 * are kept by package. Nobody's app data is kept (the app sends none), so data lists are empty.
 *
 * Requests (JSON bodies; every answer carries "result", 0 for success):
 * - POST v3/backupcheck {"applist":[{"pn","vc","pk"}], device fields, "datalist"}: sorts the
 *   phone's apps into "backuped" ([{"pn"}]: the user has that very version), "new_version"
 *   ([pn]: the user's copy is newer than the phone's), "exist" ([pn]: the server keeps that
 *   version, it only needs linking) and "not_exist" ([pn]: it must be uploaded).
 * - POST v3/applink {"applist":[{"pn","vc","pk"}]}: links kept versions to the user; "count".
 * - POST v3/appupload?package_name=&version_code=, multipart "file" (the APK), headers
 *   Apk-Length (must be the file's length), Apk-PublicKey, Apk-Dpi, Apk-Name (URL-encoded),
 *   Version-Name, Upload-Offset (0): keeps the APK and links it; "up_icon" asks for the icon
 *   when none is kept for the package.
 * - POST v3/iconupload?package_name=&version_code=, multipart "file": keeps the package's icon.
 * - GET v3/appquery?dl=&lang=: "applist", the user's packages, each its newest version:
 *   {"pn","an","icon" (URL or ""),"vc","vn","size","md5" (Adler-32 of the APK, 8 hex digits, as
 *   the phone computes it),"url" (where to download it),"time" (when linked, ms),"match" (0: the
 *   request tells no screen density, so every version counts as built for it),"dataurl":"",
 *   "datasize":0}; "datalist": [].
 * - GET v3/appcount?mc=true: "count" (packages the user keeps), "data_count" (0).
 * - POST v3/removelink {"applist":[{"pn"} | {"package_name","version_code"}]}: unlinks every
 *   version of a package, or one version; "count" of versions unlinked.
 * - POST v3/removedatalink (same body): unlinks app data; "count" is 0, as none is kept.
 * - GET v3/apk/<id> and v3/icon/<package> answer the bytes (no ticket needed, the app fetches
 *   them by URL alone); 404 when absent.
 */
package host.cloud;

import host.cloud.CloudServer.Request;
import host.cloud.CloudServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;

public class AppService {

    /** One stored APK. */
    public static final class Apk {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public String packageName;
        public int versionCode;
        public String versionName;
        public String publicKey;
        public String name;
        public String dpi;
        public byte[] data;

        String checksum() {
            Adler32 adler = new Adler32();
            adler.update(data);
            return String.format("%08x", (int) adler.getValue());
        }
    }

    /** A user's link to one stored version. */
    private static final class Link {
        final Apk apk;
        final long time;

        Link(Apk apk, long time) {
            this.apk = apk;
            this.time = time;
        }
    }

    private final CloudServer server;
    /** "pn|vc|pk" to APK. */
    public final Map<String, Apk> apks = new HashMap<String, Apk>();
    public final Map<String, byte[]> icons = new HashMap<String, byte[]>();
    /** User to package to the linked versions. */
    private final Map<String, Map<String, List<Link>>> links = new HashMap<String, Map<String, List<Link>>>();

    public AppService(CloudServer server) {
        this.server = server;
        server.route("rpca001", "v3/backupcheck", true, this::backupCheck);
        server.route("rpca001", "v3/applink", true, this::appLink);
        server.route("rpca001", "v3/appupload", true, this::appUpload);
        server.route("rpca001", "v3/iconupload", true, this::iconUpload);
        server.route("rpca001", "v3/appquery", true, this::appQuery);
        server.route("rpca001", "v3/appcount", true, this::appCount);
        server.route("rpca001", "v3/removelink", true, this::removeLink);
        server.route("rpca001", "v3/removedatalink", true, this::removeDataLink);
        server.route("rpca001", "v3/apk/*", false, this::apkBytes);
        server.route("rpca001", "v3/icon/*", false, this::iconBytes);
    }

    private static String key(String pn, int vc, String pk) {
        return pn + "|" + vc + "|" + pk;
    }

    private Map<String, List<Link>> linksOf(String user) {
        Map<String, List<Link>> mine = links.get(user);
        if (mine == null) {
            mine = new LinkedHashMap<String, List<Link>>();
            links.put(user, mine);
        }
        return mine;
    }

    /** Links the APK to the user, replacing a link to the same version code. */
    private void link(String user, Apk apk) {
        List<Link> versions = linksOf(user).get(apk.packageName);
        if (versions == null) {
            versions = new ArrayList<Link>();
            linksOf(user).put(apk.packageName, versions);
        }
        for (Iterator<Link> it = versions.iterator(); it.hasNext();) {
            if (it.next().apk.versionCode == apk.versionCode) {
                it.remove();
            }
        }
        versions.add(new Link(apk, System.currentTimeMillis()));
    }

    /** The user's packages with all their linked versions (a copy). */
    public synchronized Map<String, List<Apk>> backedUp(String user) {
        Map<String, List<Apk>> copy = new LinkedHashMap<String, List<Apk>>();
        for (Map.Entry<String, List<Link>> e : linksOf(user).entrySet()) {
            List<Apk> versions = new ArrayList<Apk>();
            for (Link l : e.getValue()) {
                versions.add(l.apk);
            }
            copy.put(e.getKey(), versions);
        }
        return copy;
    }

    private synchronized Response backupCheck(Request request) throws Exception {
        JSONArray applist = request.json().optJSONArray("applist");
        JSONArray backuped = new JSONArray();
        JSONArray newVersion = new JSONArray();
        JSONArray exist = new JSONArray();
        JSONArray notExist = new JSONArray();
        Map<String, List<Link>> mine = linksOf(request.user());
        for (int i = 0; applist != null && i < applist.length(); i++) {
            JSONObject app = applist.getJSONObject(i);
            String pn = app.getString("pn");
            int vc = app.optInt("vc");
            String pk = app.optString("pk");
            boolean same = false;
            boolean newer = false;
            List<Link> versions = mine.get(pn);
            for (int j = 0; versions != null && j < versions.size(); j++) {
                Apk apk = versions.get(j).apk;
                same |= apk.versionCode == vc && apk.publicKey.equals(pk);
                newer |= apk.versionCode > vc;
            }
            if (same) {
                backuped.put(new JSONObject().put("pn", pn));
            } else if (newer) {
                newVersion.put(pn);
            } else if (apks.containsKey(key(pn, vc, pk))) {
                exist.put(pn);
            } else {
                notExist.put(pn);
            }
        }
        return Response.json(new JSONObject().put("result", 0).put("backuped", backuped)
                .put("new_version", newVersion).put("exist", exist).put("not_exist", notExist));
    }

    private synchronized Response appLink(Request request) throws Exception {
        JSONArray applist = request.json().optJSONArray("applist");
        int count = 0;
        for (int i = 0; applist != null && i < applist.length(); i++) {
            JSONObject app = applist.getJSONObject(i);
            Apk apk = apks.get(key(app.getString("pn"), app.optInt("vc"), app.optString("pk")));
            if (apk == null) {
                return Response.json(new JSONObject().put("result", 1).put("error", "not kept: " + app));
            }
            link(request.user(), apk);
            count++;
        }
        return Response.json(new JSONObject().put("result", 0).put("count", count));
    }

    private synchronized Response appUpload(Request request) throws Exception {
        Map<String, MultipartForm.Part> parts = MultipartForm.parse(request.header("Content-Type"), request.body);
        MultipartForm.Part file = parts == null ? null : parts.get("file");
        String pn = request.param("package_name");
        String vc = request.param("version_code");
        if (file == null || pn == null || vc == null) {
            return Response.status(400, "package_name, version_code and a file part required");
        }
        String length = request.header("Apk-Length");
        if (length == null || Long.parseLong(length) != file.data.length) {
            return Response.json(new JSONObject().put("result", 1).put("error", "incomplete upload")
                    .put("remain_offset", file.data.length));
        }
        Apk apk = new Apk();
        apk.packageName = pn;
        apk.versionCode = Integer.parseInt(vc);
        apk.versionName = request.header("Version-Name");
        apk.publicKey = String.valueOf(request.header("Apk-PublicKey"));
        String name = request.header("Apk-Name");
        apk.name = name == null ? pn : URLDecoder.decode(name, "UTF-8");
        apk.dpi = request.header("Apk-Dpi");
        apk.data = file.data;
        apks.put(key(pn, apk.versionCode, apk.publicKey), apk);
        link(request.user(), apk);
        return Response.json(new JSONObject().put("result", 0).put("up_icon", !icons.containsKey(pn)));
    }

    private synchronized Response iconUpload(Request request) throws Exception {
        Map<String, MultipartForm.Part> parts = MultipartForm.parse(request.header("Content-Type"), request.body);
        MultipartForm.Part file = parts == null ? null : parts.get("file");
        String pn = request.param("package_name");
        if (file == null || pn == null) {
            return Response.status(400, "package_name and a file part required");
        }
        icons.put(pn, file.data);
        return Response.json(new JSONObject().put("result", 0));
    }

    private synchronized Response appQuery(Request request) throws Exception {
        JSONArray applist = new JSONArray();
        for (Map.Entry<String, List<Link>> e : linksOf(request.user()).entrySet()) {
            Link newest = null;
            for (Link l : e.getValue()) {
                if (newest == null || l.apk.versionCode > newest.apk.versionCode) {
                    newest = l;
                }
            }
            if (newest == null) {
                continue;
            }
            Apk apk = newest.apk;
            applist.put(new JSONObject()
                    .put("pn", apk.packageName)
                    .put("an", apk.name)
                    .put("icon", icons.containsKey(apk.packageName)
                            ? server.addressOf("rpca001") + "v3/icon/" + apk.packageName : "")
                    .put("vc", apk.versionCode)
                    .put("vn", apk.versionName == null ? "" : apk.versionName)
                    .put("size", apk.data.length)
                    .put("md5", apk.checksum())
                    .put("url", server.addressOf("rpca001") + "v3/apk/" + apk.id)
                    .put("time", newest.time)
                    .put("match", 0)
                    .put("dataurl", "")
                    .put("datasize", 0));
        }
        return Response.json(new JSONObject().put("result", 0).put("applist", applist).put("datalist", new JSONArray()));
    }

    private synchronized Response appCount(Request request) throws Exception {
        return Response.json(new JSONObject().put("result", 0).put("count", linksOf(request.user()).size())
                .put("data_count", 0));
    }

    private synchronized Response removeLink(Request request) throws Exception {
        JSONArray applist = request.json().optJSONArray("applist");
        Map<String, List<Link>> mine = linksOf(request.user());
        int count = 0;
        for (int i = 0; applist != null && i < applist.length(); i++) {
            JSONObject app = applist.getJSONObject(i);
            if (app.has("pn")) {
                List<Link> removed = mine.remove(app.getString("pn"));
                count += removed == null ? 0 : removed.size();
            } else {
                String pn = app.optString("package_name");
                int vc = app.optInt("version_code");
                List<Link> versions = mine.get(pn);
                for (Iterator<Link> it = versions == null ? null : versions.iterator(); it != null && it.hasNext();) {
                    if (it.next().apk.versionCode == vc) {
                        it.remove();
                        count++;
                    }
                }
                if (versions != null && versions.isEmpty()) {
                    mine.remove(pn);
                }
            }
        }
        return Response.json(new JSONObject().put("result", 0).put("count", count));
    }

    private Response removeDataLink(Request request) throws Exception {
        request.json();
        return Response.json(new JSONObject().put("result", 0).put("count", 0));
    }

    private synchronized Response apkBytes(Request request) {
        String id = request.bizPath.substring("v3/apk/".length());
        for (Apk apk : apks.values()) {
            if (apk.id.equals(id)) {
                return new Response(200, "application/vnd.android.package-archive", apk.data);
            }
        }
        return Response.status(404, "no such apk");
    }

    private synchronized Response iconBytes(Request request) {
        byte[] icon = icons.get(request.bizPath.substring("v3/icon/".length()));
        return icon == null ? Response.status(404, "no such icon") : new Response(200, "image/png", icon);
    }
}
