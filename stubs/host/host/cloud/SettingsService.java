/*
 * Stand-in for the app configuration server's settings store (sid rpco001), on the CloudServer,
 * written from the app's settings tasks (SettingBackupTask, SettingRestoreTask): each user keeps
 * the settings last backed up, as the JSON object of key and value the phone sent, and the
 * package (zip) of files that came with them.
 *
 * - POST v1/setting/backup, multipart "settings" (JSON object) and "package" (zip): keeps both,
 *   replacing the earlier backup; {"result":0}. 400 without both parts or with bad JSON.
 * - GET v1/setting/restore: {"result":0,"settings":{...}}, or {"result":1} before any backup.
 * - GET v1/setting/package: the zip; 404 before any backup.
 */
package host.cloud;

import host.cloud.CloudServer.Request;
import host.cloud.CloudServer.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SettingsService {

    /** User to the settings last backed up. */
    public final Map<String, JSONObject> settings = new HashMap<String, JSONObject>();
    /** User to the package that came with them. */
    public final Map<String, byte[]> packages = new HashMap<String, byte[]>();

    public SettingsService(CloudServer server) {
        server.route("rpco001", "v1/setting/backup", true, this::backup);
        server.route("rpco001", "v1/setting/restore", true, this::restore);
        server.route("rpco001", "v1/setting/package", true, this::pack);
    }

    private synchronized Response backup(Request request) throws Exception {
        Map<String, MultipartForm.Part> parts = MultipartForm.parse(request.header("Content-Type"), request.body);
        if (parts == null || !parts.containsKey("settings") || !parts.containsKey("package")) {
            return Response.status(400, "settings and package parts required");
        }
        JSONObject json;
        try {
            json = new JSONObject(parts.get("settings").text());
        } catch (JSONException e) {
            return Response.status(400, "settings must be a JSON object");
        }
        settings.put(request.user(), json);
        packages.put(request.user(), parts.get("package").data);
        return Response.json(new JSONObject().put("result", 0));
    }

    private synchronized Response restore(Request request) throws Exception {
        JSONObject json = settings.get(request.user());
        if (json == null) {
            return Response.json(new JSONObject().put("result", 1).put("error", "nothing backed up"));
        }
        return Response.json(new JSONObject().put("result", 0).put("settings", json));
    }

    private synchronized Response pack(Request request) {
        byte[] zip = packages.get(request.user());
        return zip == null ? Response.status(404, "nothing backed up") : new Response(200, "application/zip", zip);
    }
}
