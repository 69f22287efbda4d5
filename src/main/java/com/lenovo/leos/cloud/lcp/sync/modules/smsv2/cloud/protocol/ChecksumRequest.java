/*
 * Accumulates the JSON body of a checksum request: device id and pid, a type, and a phone list. It
 * also holds a data array grouped by month, where each month holds per-phone entries with a
 * message count, a sum of timestamps and, optionally, the timestamps of locked messages. Messages
 * are folded in one at a time through addSms2Request, which finds or creates the month holder and
 * then the phone entry. addMonthData appends a prepared entry instead. The body is serialised with
 * toString or toBytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest implements SmsProtocol {
    JSONObject requestBody = new JSONObject();

    public ChecksumRequest(String deviceId, String pid) {
        try {
            requestBody.put("device_id", deviceId);
            requestBody.put("pid", pid);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    /**
     * Uses put, so a second call replaces the earlier type.
     */
    public void addType(String type) {
        try {
            requestBody.put("type", type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toString() {
        return requestBody.toString();
    }

    /**
     * The body is encoded as UTF-8 bytes.
     */
    public byte[] toBytes() {
        String s = requestBody.toString();
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Always appends a new phone entry, even if the month already has one for the same phone. An
     * empty or null locked list leaves out the "locked" key.
     */
    public void addMonthData(String month, String phone, int count, long timesum, List<Long> locked) {
        try {
            JSONObject item = getMonthDataHolder(month);
            JSONObject itemData = new JSONObject();
            itemData.put("phone", phone);
            itemData.put("nums", count);
            itemData.put("timesum", timesum);
            if (locked != null && locked.size() > 0) {
                JSONArray lockeds = new JSONArray();
                for (Long l : locked) {
                    lockeds.put(l);
                }
                itemData.put("locked", lockeds);
            }
            JSONArray itemDatas = item.optJSONArray("data");
            itemDatas.put(itemData);
        } catch (JSONException je) {
            throw new IllegalArgumentException(je);
        }
    }

    /**
     * 将短信信息写入request
     */
    public void addSms2Request(Sms sms) {
        if (sms == null) {
            return;
        }

        String smsPhone = SmsUtil.formatPhone(sms.getAddress());
        long smsDate = sms.getDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        // The month is formatted in the device's default time zone.
        String month = dateFormat.format(Long.valueOf(smsDate));
        try {
            JSONObject monthDataHolder = getMonthDataHolder(month);
            JSONArray monthData = monthDataHolder.optJSONArray("data");

            boolean isSuccessAdd = false;
            for (int i = 0; i < monthData.length(); i++) {
                JSONObject monthContactData = monthData.optJSONObject(i);
                // A non-object element is replaced by an empty object, which has no phone. It is
                // compared and skipped but never stored.
                if (monthContactData == null) {
                    monthContactData = new JSONObject();
                }
                String requestPhone = monthContactData.optString("phone");
                if (smsPhone.equals(requestPhone)) {
                    findAndAddSms2Request(monthContactData, smsDate, smsPhone, sms.getLocked());
                    isSuccessAdd = true;
                    break;
                }
            }

            // No entry for this phone yet, so a new one is filled and appended to the month.
            if (!isSuccessAdd) {
                JSONObject monthContactData = new JSONObject();
                findAndAddSms2Request(monthContactData, smsDate, smsPhone, sms.getLocked());
                monthData.put(monthContactData);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Starts missing fields from zero or empty through the opt getters, so it works for both new
     * and existing entries. The phone is only set when absent.
     */
    private void findAndAddSms2Request(JSONObject monthContactData, long smsDate, String smsPhone, int locked)
            throws JSONException {
        if (monthContactData != null) {
            String requestPhone = monthContactData.optString("phone");
            if (TextUtils.isEmpty(requestPhone)) {
                requestPhone = smsPhone;
                monthContactData.put("phone", requestPhone);
            }

            int requestNums = monthContactData.optInt("nums");
            requestNums++;
            monthContactData.put("nums", requestNums);

            long requestTimesum = monthContactData.optLong("timesum");
            requestTimesum += smsDate;
            monthContactData.put("timesum", requestTimesum);

            /** 加锁短信 */
            if (locked == 1) {
                JSONArray requestLocked = monthContactData.optJSONArray("locked");
                if (requestLocked == null) {
                    requestLocked = new JSONArray();
                }
                // 记录短信时间数组
                requestLocked.put(smsDate);
                monthContactData.put("locked", requestLocked);
            }
        }
    }

    /**
     * Linear search by month string. A miss creates the holder with an empty "data" array and
     * appends it, so callers can always read "data".
     */
    public JSONObject getMonthDataHolder(String month) throws JSONException {
        JSONArray items = getDataArray();
        int size = items.length();
        for (int i = 0; i < size; i++) {
            JSONObject item = items.getJSONObject(i);
            String m = item.optString("month");
            if (m != null && m.equals(month)) {
                return item;
            }
        }
        JSONObject item = new JSONObject();
        item.put("month", month);
        item.put("data", new JSONArray());
        items.put(item);
        return item;
    }

    /**
     * Creates the top-level "data" array on first use.
     */
    public JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray("data");
        if (data == null) {
            data = new JSONArray();
            requestBody.put("data", data);
        }
        return data;
    }

    /**
     * Appends without checking for duplicates; callers decide what goes in.
     */
    public void addPhoneList(String address) {
        try {
            JSONArray data = getPhoneDataArray();
            data.put(address);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

    }
    
    private JSONArray getPhoneDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray("phonelist");
        if (data == null) {
            data = new JSONArray();
            requestBody.put("phonelist", data);
        }
        return data;
    }

}
