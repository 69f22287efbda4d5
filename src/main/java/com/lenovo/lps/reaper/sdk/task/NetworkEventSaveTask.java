/*
 * Builds a network-diagnostic event named __DETECT__ for either a domain or an HTTP target. It
 * probes both the target and a fixed reference host and stores each probe's output as a numbered
 * parameter. The three setters and the inherited local config must be filled in before
 * processEvent runs. processEvent picks the domain or HTTP branch from detectType and writes the
 * built event into the inherited event field. Probes run only when the tracker permits reporting;
 * otherwise each value stays TRAFFIC_NOT_PERMITTED.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.Constants;

public class NetworkEventSaveTask extends EventSaveTask {

    /**
     * Used only for getPriority, so it must be set before processEvent or event building fails on
     * null.
     */
    private ServerConfigManager serverConfig = null;

    private String detectUrl;

    private Constants.NETWORK_DETECT_TYPE detectType;

    @Override
    protected void processEvent() {
        // Any type other than Domain, Http included, takes the HTTP branch; detectType must be set
        // first, since equals is called on it.
        if (detectType.equals(Constants.NETWORK_DETECT_TYPE.Domain)) {
            event = genDomainDetectEvent(detectUrl);
        } else {
            event = genHttpDetectEvent(detectUrl);
        }

        if (!event.check()) {
        }
    }

    private Event genDomainDetectEvent(String testDomain) {
        // The fourth argument holds the getprop output lines containing "dns", joined by newlines;
        // the value is fixed at 1.0 and the priority comes from server config.
        return new Event(localConfig.getApplicationToken(), "__DETECT__",
                Constants.NETWORK_DETECT_TYPE.Domain.toString(),
                AnalyticsTrackerUtils.execCommand("getprop", "dns"), 1.0,
                localConfig.getUserId(), localConfig.getUserIdClass(),
                serverConfig.getPriority("__DETECT__",
                        Constants.NETWORK_DETECT_TYPE.Domain.toString()),
                genDomainDetectEventParam(testDomain));
    }

    private ParamMap genDomainDetectEventParam(String testDomain) {
        ParamMap param = new ParamMap();
        // A null or empty domain yields an empty map, so no ping or lookup runs and the event
        // carries no parameters.
        if (testDomain == null || testDomain.length() <= 0) {
            return param;
        }

        String pingResult = "TRAFFIC_NOT_PERMITTED";
        String defaultDomainPingResult = "TRAFFIC_NOT_PERMITTED";
        String result = "TRAFFIC_NOT_PERMITTED";
        String defaultDomainResult = "TRAFFIC_NOT_PERMITTED";
        if (AnalyticsTracker.getInstance().isPermitReportData()) {
            // Runtime.exec(String) splits the command on whitespace, so a domain with spaces or a
            // leading '-' would become extra ping arguments or options; such input records an
            // empty ping result instead.
            if (isSingleHostArgument(testDomain)) {
                // ping -c 3 sends three echo requests; execCommand with no filter returns every
                // output line.
                pingResult = new String(AnalyticsTrackerUtils.execCommand(String
                        .format("ping -c 3 %s", testDomain)));
            } else {
                pingResult = "";
            }
            defaultDomainPingResult = new String(
                    AnalyticsTrackerUtils.execCommand(String.format(
                            "ping -c 3 %s", "www.baidu.com")));
            result = AnalyticsTrackerUtils.domainResolve(testDomain);
            defaultDomainResult = AnalyticsTrackerUtils
                    .domainResolve("www.baidu.com");
        }

        param.put(1, testDomain,
                pingResult);
        param.put(2,
                "www.baidu.com",
                defaultDomainPingResult);
        param.put(3,
                testDomain,
                result);
        param.put(4,
                "www.baidu.com",
                defaultDomainResult);

        return param;
    }

    /**
     * Returns false for a leading '-' or any whitespace, e.g. "a b" or "-f"; "example.org" passes.
     */
    private static boolean isSingleHostArgument(String host) {
        if (host.startsWith("-")) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            if (Character.isWhitespace(host.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private Event genHttpDetectEvent(String url) {
        // Unlike the domain event, the fourth argument is empty; the results live only in the
        // parameters.
        return new Event(
                localConfig.getApplicationToken(),
                "__DETECT__",
                Constants.NETWORK_DETECT_TYPE.Http.toString(),
                "",
                1.0,
                localConfig.getUserId(),
                localConfig.getUserIdClass(),
                serverConfig.getPriority("__DETECT__",
                        Constants.NETWORK_DETECT_TYPE.Http.toString()),
                genHttpDetectEventParam(url));
    }

    private ParamMap genHttpDetectEventParam(String testHttpUri) {
        ParamMap param = new ParamMap();
        // A null or empty URI gives an empty map, and no request is made.
        if (testHttpUri == null || testHttpUri.length() <= 0) {
            return param;
        }

        String result = "TRAFFIC_NOT_PERMITTED";
        String defaultDomainResult = "TRAFFIC_NOT_PERMITTED";
        if (AnalyticsTracker.getInstance().isPermitReportData()) {
            // getHttpResponseCode returns -1 on any failure, so a failed request records "-1", a
            // normal one e.g. "200".
            result = String.valueOf(AnalyticsTrackerUtils
                    .getHttpResponseCode(testHttpUri));
            defaultDomainResult = String.valueOf(AnalyticsTrackerUtils
                    .getHttpResponseCode("www.baidu.com"));
        }

        // Slot 1 holds the target's status code and slot 2 the reference host's.
        param.put(1, testHttpUri,
                result);
        param.put(2,
                "www.baidu.com",
                defaultDomainResult);
        return param;
    }

    public void setServerConfig(ServerConfigManager serverConfig) {
        this.serverConfig = serverConfig;
    }

        public void setDetectUrl(String detectUrl) {
        this.detectUrl = detectUrl;
    }

    public void setDetectType(Constants.NETWORK_DETECT_TYPE detectType) {
        this.detectType = detectType;
    }


}
