/*
 * Builds the JSON body of a checksum request that summarizes local messages per month and per
 * phone number, and serializes it with toBytes. The constructor stores device_id and pid, and
 * addType sets "type". Callers then fill the "data" array in one of two ways: with precomputed
 * totals through addMonthData, or one message at a time through addSms2Request. They may also add
 * numbers to "phonelist". Both paths share getMonthDataHolder, which finds or appends the month
 * group whose own "data" array holds one object per phone with "phone", "nums", "timesum" and an
 * optional "locked" array of dates.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义核对请求协议类
 */
public class ChecksumRequest implements SmsProtocol {
    /**
     * Root object sent as the request; the month groups and the phone list are created inside it
     * lazily on first use.
     */
    JSONObject requestBody;

    public ChecksumRequest(String deviceId, String pid) {
        requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加区分获取缓存库还是获取变化的标记请求
     */
    public void addType(String type) {
        // Calling again replaces the previous value, since JSONObject.put overwrites an existing
        // key.
        try {
            requestBody.put(KEY_TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        // Encodes as UTF-8; if that charset is reported unsupported, falls back to the platform
        // default charset.
        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }
        return bytes;
    }

    /**
     * 添加联系人号码数据
     *
     * @param month     按月组织签名，eg:"201002"
     * @param phone     联系人号码
     * @param nums      此号码的短信条数
     * @param timesum   此号码的所有短信日期时间戳累加之和
     * @param lockedArr 此号码的短信上锁的短信日期时间戳
     */
    public void addMonthData(String month, String phone, int nums, long timesum, List<Long> lockedArr) {
        try {
            // Finds or creates the month group, so months appear in the order they were first
            // added.
            JSONObject item = getMonthDataHolder(month);

            // A new phone entry is appended every time without looking for the same phone in this
            // month, unlike addSms2Request, which merges by phone.
            JSONObject itemData = new JSONObject();
            itemData.put(KEY_PHONE, phone);
            itemData.put(KEY_NUMS, nums);
            itemData.put(KEY_TIMESUM, timesum);
            // The "locked" key is left out entirely for a null or empty list rather than sent as
            // an empty array.
            if (lockedArr != null && lockedArr.size() > 0) {
                JSONArray lockeds = new JSONArray();
                for (Long locked : lockedArr) {
                    lockeds.put(locked);
                }
                itemData.put(KEY_LOCKED, lockeds);
            }

            JSONArray itemDatas = item.optJSONArray(KEY_DATA);
            itemDatas.put(itemData);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * 添加短信到请求报文里面
     *
     * @param sms
     */
    public void addSms2Request(Sms sms) {
        if (sms == null) {
            return;
        }

        // The address is normalized with SmsUtil.formatPhone so it compares equal to the phone
        // stored by an earlier message from the same number.
        String smsPhone = SmsUtil.formatPhone(sms.address);
        long smsDate = sms.date;
        // The date in milliseconds is formatted in the default time zone into a month key, so a
        // message sent in March 2010 is grouped under "201003".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String month = sdf.format(smsDate);

        try {
            JSONObject monthData = getMonthDataHolder(month);
            JSONArray monthDatas = monthData.optJSONArray(KEY_DATA);
            // 是否成功添加到已有联系人
            boolean isSuccessAdd = false;
            // Linear search for an existing entry of this phone in the month; the first match
            // takes the message.
            for (int i = 0; i < monthDatas.length(); i++) {
                JSONObject monthContactData = monthDatas.optJSONObject(i);
                String requestPhone = monthContactData.optString(KEY_PHONE);
                if (smsPhone.equals(requestPhone)) {
                    findAndAddSms2Request(monthContactData, smsDate, smsPhone , sms.locked);
                    isSuccessAdd = true;
                    break;
                }
            }
            if (!isSuccessAdd) { // 没找到号码，创建新的号码热点
                JSONObject monthContactData = new JSONObject();
                // The empty entry starts from nums 0 and timesum 0 and is filled before being
                // appended.
                findAndAddSms2Request(monthContactData, smsDate, smsPhone , sms.locked);
                monthDatas.put(monthContactData);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one message to a phone entry: sets "phone" if the entry has none, increments "nums",
     * adds the date to "timesum" and, for a locked message, appends the date to "locked". Example:
     * an entry with nums 2 and timesum 1000 that receives a message dated 500 becomes nums 3 and
     * timesum 1500.
     */
    private void findAndAddSms2Request(JSONObject monthContactData, long smsDate, String smsPhone , int locked)
            throws JSONException {
        if (null == monthContactData) {
            monthContactData = new JSONObject();
        }
        String requestPhone = monthContactData.optString(KEY_PHONE);
        if (TextUtils.isEmpty(requestPhone)) {
            requestPhone = smsPhone;
            monthContactData.put(KEY_PHONE, requestPhone);
        }
        int requestNums = monthContactData.optInt(KEY_NUMS);
        monthContactData.put(KEY_NUMS, ++requestNums);
        long requestTimesum = monthContactData.optLong(KEY_TIMESUM);
        monthContactData.put(KEY_TIMESUM, requestTimesum + smsDate);
        // Only a locked value of exactly 1 counts as locked; the array is created on the entry's
        // first locked message.
        if (locked == 1) {
            JSONArray requestLocked = monthContactData.optJSONArray(KEY_LOCKED);
            if (null == requestLocked) {
                requestLocked = new JSONArray();
            }
            requestLocked.put(smsDate);
            monthContactData.put(KEY_LOCKED, requestLocked);
        }

    }

    /**
     * @param month the month to query, which has a scheme of yyyyMM
     * @return the JSONObject under the {@link #KEY_DATA} of corresponding month
     * @throws JSONException
     */
    public JSONObject getMonthDataHolder(String month) throws JSONException {
        // Looks up the month by a linear scan over "data" and, on a miss, appends a new group with
        // an empty "data" array, so groups added through these methods never repeat a month
        // string.
        JSONArray items = getDataArray();
        int n = items.length();
        JSONObject item;
        for (int i = 0; i < n; i++) {
            item = items.getJSONObject(i);
            String m = item.optString(KEY_MONTH);
            if (m != null && m.equals(month)) {
                return item;
            }
        }

        item = new JSONObject();
        item.put(KEY_MONTH, month);
        item.put(KEY_DATA, new JSONArray());
        items.put(item);
        return item;
    }

    /**
     * @return the dataArray of the request
     * @throws JSONException
     */
    public JSONArray getDataArray() throws JSONException {
        // Creates and attaches the "data" array on first access; later calls return that same
        // array, so callers mutate the body directly.
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }

    /**
     * adds a phone number to the {@link #KEY_PHONELIST} array
     *
     * @param phone linkman's phone number
     */
    public void addPhoneList(String phone) {
        try {
            // Numbers are appended as given, with no normalization or duplicate check.
            JSONArray data = getPhoneDataArray();
            data.put(phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * only use in {@link #addPhoneList(String)}
     *
     * @return the phone list array of the request
     * @throws JSONException
     * @see #addPhoneList(String)
     */
    private JSONArray getPhoneDataArray() throws JSONException {
        // Same lazy creation as getDataArray, for the "phonelist" key.
        JSONArray data = requestBody.optJSONArray(KEY_PHONELIST);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_PHONELIST, data);
        }
        return data;
    }


}
