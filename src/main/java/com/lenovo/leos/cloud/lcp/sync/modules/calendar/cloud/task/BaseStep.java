/*
 * Base for one sync step, holding the owning task, the context and the user name. It forwards
 * progress and HTTP calls to the task through its HttpProvider view, and builds gzip request
 * rollers for the calendar server.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.io.IOException;

public abstract class BaseStep<C, S, R> implements SetpSync<C, S, R>, StepProgressListener {

    protected Task task;
    protected Context context;
    protected String username;
    private HttpProvider httpProvider;

    /**
     * task must implement HttpProvider (the shown AbsCalendarTask does); otherwise the cast throws
     * ClassCastException at construction.
     */
    public BaseStep(Task task, Context context, String username) {
        this.task = task;
        this.context = context;
        this.username = username;
        httpProvider = (HttpProvider) task;
    }

    /**
     * Appends the gzip query to buzzURL, so buzzURL must not already have a query string; for
     * example, "/sync" becomes "/sync?gzip=true". The config hub is initialised again on each
     * call.
     */
    protected final BizURIRoller buildURIRoller(final String buzzURL) {
        final String gzipURL = buzzURL + "?gzip=true";

		LcpConfigHub configHub = LcpConfigHub.init(context);
		LenovoId lenovoId = configHub.getLenovoId();

		return new BizURIRoller(LDSUtil.getCalendarsServer(context),
                gzipURL, lenovoId, "contact.cloud.example");
    }

    /**
     * Progress calls from a step update the owning task's overall percentage.
     */
    public void setProgressStatus(int progressStep) {
        httpProvider.setProgressStatus(progressStep);
    }

    @Override
    public boolean onStepProgress(int progress, int total, Bundle extras) {
        return httpProvider.onStepProgress(progress, total, extras);
    }

    /**
     * These HTTP helpers reuse the task's connection handling instead of opening their own.
     */
    protected String postForText(URIRoller roller, byte[] datas, boolean isGzip) throws IOException {
        return httpProvider.POST(roller, datas,isGzip);
    }

    protected String getForText(URIRoller roller, boolean isGzip) throws IOException {
        return httpProvider.GET(roller, isGzip);
    }

    protected byte[] getForBytes(URIRoller roller, boolean isGzip) throws IOException {
        return httpProvider.GETB(roller, isGzip);
    }

}
