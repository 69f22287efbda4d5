package com.lenovo.leos.cloud.sync.common.activity;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;
import host.cloud.CloudServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppProcessRunner.class)
public class UserAdviceActivityTest {

    /** The feedback, and with the box ticked the app's log, reach the feedback service. */
    @Test
    public void feedbackAndLogReachTheService() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        LogUtil.e("restore stopped at contact 12");
        UserAdviceActivity advice = Robolectric.buildActivity(UserAdviceActivity.class).setup().get();

        // Nothing but blanks is not sent.
        ((EditText) advice.findViewById(com.lenovo.lsf.account.res.R.id.text)).setText("   ");
        advice.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> advice.getString(R.string.user_advice_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(advice.isFinishing());

        ((EditText) advice.findViewById(com.lenovo.lsf.account.res.R.id.text)).setText(" Restore stops halfway ");
        ((CheckBox) advice.findViewById(R.id.upLog)).setChecked(true);
        advice.findViewById(R.id.submitBtn).performClick();
        assertTrue(advice.isFinishing());
        waitFor(() -> host.common.feedback.size() == 2);
        waitFor(() -> advice.getString(R.string.user_advice_success).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject sent = byModel(host.common.feedback, advice.getString(R.string.user_advice_model));
        assertEquals("Restore stops halfway", sent.getString("content"));
        assertEquals("alice@example.com", sent.getString("submitMail"));
        boolean logSent = false;
        for (JSONObject f : new ArrayList<JSONObject>(host.common.feedback)) {
            logSent |= f != sent && f.getString("content").startsWith("Restore stops halfway")
                    && f.getString("content").contains("restore stopped at contact 12");
        }
        assertTrue(logSent);
    }

    /** When the service answers something else, the failure itself is reported. */
    @Test
    public void unreadableAnswerIsReportedAsException() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        final List<CloudServer.Request> requests = new ArrayList<CloudServer.Request>();
        host.server.route("rpms001", "feedback/api/submit", false, request -> {
            requests.add(request);
            host.common.feedback.add(request.json());
            return CloudServer.Response.text("busy");
        });
        UserAdviceActivity advice = Robolectric.buildActivity(UserAdviceActivity.class).setup().get();
        ((EditText) advice.findViewById(com.lenovo.lsf.account.res.R.id.text)).setText("Sync is slow");
        advice.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> host.common.feedback.size() == 2);
        waitFor(() -> advice.getString(R.string.user_advice_exception).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject report = byModel(host.common.feedback, UserAdviceActivity.TAG);
        assertTrue(report.getString("content").contains("JSONException"));
        // The user's own feedback carries the ticket, the automatic report none.
        assertEquals("alice@example.com", requests.get(0).user());
        assertEquals(null, requests.get(1).param("lpsust"));
    }

    private static JSONObject byModel(List<JSONObject> feedback, String model) throws Exception {
        for (JSONObject f : new ArrayList<JSONObject>(feedback)) {
            if (model.equals(f.optString("model"))) {
                return f;
            }
        }
        throw new AssertionError("no feedback of " + model + " in " + feedback);
    }
}
