/*
 * Stand-in for the app's shared cloud services, on the CloudServer:
 * - rpms001 feedback/api/submit: keeps each feedback JSON ({model, content, submitMail, title})
 *   and answers {"result":1}; a ticket is optional (the automatic reports send none).
 * - rpat001 v1/terminalconfig: keeps the device description the app posts and answers the
 *   terminal configuration (boot image, auto-sync policy, forced upgrade, excluded accounts) that
 *   terminalConfig holds.
 * - rpim001 getconfig.action: answers the app configuration that appConfig holds; its default
 *   points the web portal at portal/index.html on the same server, which greets the ticket's user.
 * - rrpt001 (usage analytics): rpt/1.0/events keeps what the phone reports, rpt/1.0/msgs takes
 *   it; rpt/1.0/deviceid assigns the phone the device id it asks with (did); activate.action
 *   keeps the device description of an activation report and answers 200.
 */
package host.cloud;

import host.cloud.CloudServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommonServices {

    public final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> terminals = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> analyticsEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> activations = Collections.synchronizedList(new ArrayList<JSONObject>());

    public volatile JSONObject terminalConfig;
    public volatile JSONObject appConfig;

    public CommonServices(final CloudServer server) throws Exception {
        terminalConfig = new JSONObject()
                .put("result", 0)
                .put("boot_image", new JSONObject().put("start", "").put("end", "").put("url", "")
                        .put("network_strategy", 0))
                .put("auto_config", new JSONArray())
                .put("force_update", new JSONObject().put("update", false).put("network_strategy", 0))
                .put("forbid_backup_account_type", "sim,com.tencent.mm.account");
        appConfig = new JSONObject().put("mobilePortalIndexUrl", server.addressOf("rpim001") + "portal/index.html");

        server.route("rpms001", "feedback/api/submit", false, request -> {
            feedback.add(request.json());
            return Response.json(new JSONObject().put("result", 1));
        });
        server.route("rpat001", "v1/terminalconfig", true, request -> {
            terminals.add(request.json());
            return Response.json(terminalConfig);
        });
        server.route("rpim001", "getconfig.action", true, request -> Response.json(appConfig));
        server.route("rpim001", "portal/index.html", true, request -> new Response(200, "text/html; charset=UTF-8",
                ("<html><body><h1>Cloud portal</h1><p>" + request.user() + "</p></body></html>").getBytes("UTF-8")));
        server.route("rrpt001", "rpt/1.0/events", false, request -> {
            analyticsEvents.add(request.json());
            return Response.text("");
        });
        server.route("rrpt001", "rpt/1.0/msgs", false, request -> Response.text(""));
        server.route("rrpt001", "activate.action", false, request -> {
            activations.add(request.json());
            return Response.text("");
        });
        server.route("rrpt001", "rpt/1.0/deviceid", false,
                request -> Response.text(request.param("did") == null ? "" : request.param("did")));
    }
}
