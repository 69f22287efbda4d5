package host.cloud;

import android.content.Context;

import com.lenovo.lsf.account.PsAuthenServiceL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helper: what the signed-in user's other phone does to the contacts in the cloud. */
public final class CloudContacts {

    private CloudContacts() {
    }

    /** Another phone of the same user backs up one contact with a name and a phone number. */
    public static String backUpFromAnotherPhone(Host host, String name, String phone) throws Exception {
        JSONArray fields = new JSONArray()
                .put(new JSONObject().put("t", "NAME").put("f", "-1").put("v", new JSONObject().put("displayName", name)))
                .put(new JSONObject().put("t", "PHONE").put("f", "MOBILE").put("v", phone));
        JSONObject body = new JSONObject().put("ct", new JSONArray()
                .put(new JSONObject().put("op", "add").put("cid", 1).put("st", false).put("fs", fields)));
        JSONObject answer = post(host, "v5/contactbackup.action", body);
        return answer.getJSONArray("ct").getJSONObject(0).getString("sid");
    }

    /** Another phone deletes the cloud contact. */
    public static void deleteFromAnotherPhone(Host host, String sid) throws Exception {
        post(host, "v5/contactbackup.action", new JSONObject().put("ct", new JSONArray()
                .put(new JSONObject().put("op", "delete").put("sid", sid))));
    }

    /** The contacts in the cloud as the cloud-contact list shows them: sid, st, p (has a photo), fs. */
    public static JSONArray list(Host host) throws Exception {
        return post(host, "v5/querycontact.action", new JSONObject().put("offset", 0)).getJSONArray("ct");
    }

    /** Whether the cloud contact with this display name has a photo. */
    public static boolean hasPhoto(Host host, String name) throws Exception {
        JSONArray ct = list(host);
        for (int i = 0; i < ct.length(); i++) {
            if (ct.getJSONObject(i).toString().contains("\"displayName\":\"" + name + "\"")) {
                return ct.getJSONObject(i).getBoolean("p");
            }
        }
        throw new AssertionError(name + " is not in the cloud");
    }

    static JSONObject post(Host host, String path, JSONObject body) throws Exception {
        Context c = host.app;
        String ticket = PsAuthenServiceL.getStData(c, "contact.cloud.lps.lenovo.com");
        HttpURLConnection conn = (HttpURLConnection) new URL(host.server.addressOf("rpim001") + path + "?lpsust="
                + URLEncoder.encode(ticket, "UTF-8")).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = conn.getInputStream();
        try {
            return new JSONObject(new String(CloudServer.readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }
}
