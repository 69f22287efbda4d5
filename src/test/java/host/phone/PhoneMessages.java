package host.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: writes and reads the phone's messages and calls the way the phone's apps do. */
public final class PhoneMessages {

    public static final Uri SMS = Uri.parse("content://sms");
    public static final Uri CALLS = Uri.parse("content://call_log/calls");
    public static final String[] SMS_COLUMNS = {"address", "date", "type", "body"};
    public static final String[] CALL_COLUMNS = {"number", "date", "type", "duration"};

    private PhoneMessages() {
    }

    public static void sms(Context c, String address, long date, int type, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", date);
        v.put("type", type);
        v.put("body", body);
        v.put("read", 1);
        c.getContentResolver().insert(SMS, v);
    }

    public static void call(Context c, String number, long date, int type, long duration) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", date);
        v.put("type", type);
        v.put("duration", duration);
        c.getContentResolver().insert(CALLS, v);
    }

    /**
     * Writes an MMS as a messaging app does: the message in its conversation, its sender (box 1)
     * or recipient, a SMIL part, a text part and a picture whose data goes through the part's URI.
     */
    public static void mms(Context c, String address, long dateSeconds, int box, String text, byte[] picture)
            throws Exception {
        ContentResolver resolver = c.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("thread_id", Telephony.Threads.getOrCreateThreadId(c, address));
        v.put("date", dateSeconds);
        v.put("msg_box", box);
        v.put("read", 1);
        v.put("sub", "subject " + text);
        v.put("ct_t", "application/vnd.wap.multipart.related");
        v.put("m_type", box == 1 ? 132 : 128);
        Uri message = resolver.insert(Uri.parse("content://mms"), v);
        String id = message.getLastPathSegment();
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", box == 1 ? 137 : 151);
        addr.put("charset", 106);
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        Uri parts = Uri.parse("content://mms/" + id + "/part");
        ContentValues smil = new ContentValues();
        smil.put("seq", -1);
        smil.put("ct", "application/smil");
        smil.put("cl", "smil.xml");
        smil.put("text", "<smil><body><par><img src=\"pic.png\"/><text src=\"text.txt\"/></par></body></smil>");
        resolver.insert(parts, smil);
        ContentValues body = new ContentValues();
        body.put("seq", 0);
        body.put("ct", "text/plain");
        body.put("cl", "text.txt");
        body.put("chset", 106);
        body.put("text", text);
        resolver.insert(parts, body);
        ContentValues media = new ContentValues();
        media.put("seq", 1);
        media.put("ct", "image/png");
        media.put("cl", "pic.png");
        media.put("fn", "pic.png");
        Uri part = resolver.insert(parts, media);
        OutputStream out = resolver.openOutputStream(part);
        out.write(picture);
        out.close();
    }

    /** Each MMS as "address|date|box|text|picture bytes" in date order. */
    public static List<String> mmsRows(Context c) throws Exception {
        ContentResolver resolver = c.getContentResolver();
        List<String> rows = new ArrayList<String>();
        Cursor messages = resolver.query(Uri.parse("content://mms"), new String[]{"_id", "date", "msg_box"}, null,
                null, "date");
        while (messages.moveToNext()) {
            String id = messages.getString(0);
            StringBuilder row = new StringBuilder();
            Cursor addr = resolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[]{"address"}, null,
                    null, null);
            while (addr.moveToNext()) {
                row.append(addr.getString(0));
            }
            addr.close();
            row.append('|').append(messages.getLong(1)).append('|').append(messages.getInt(2));
            Cursor parts = resolver.query(Uri.parse("content://mms/" + id + "/part"),
                    new String[]{"_id", "ct", "text"}, null, null, "seq");
            while (parts.moveToNext()) {
                if ("text/plain".equals(parts.getString(1))) {
                    row.append('|').append(parts.getString(2));
                } else if (parts.getString(1).startsWith("image/")) {
                    InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + parts.getString(0)));
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    in.close();
                    row.append('|').append(java.util.Arrays.toString(data.toByteArray()));
                }
            }
            parts.close();
            rows.add(row.toString());
        }
        messages.close();
        return rows;
    }

    /** The rows of a table as "col1|col2|..." in the given order. */
    public static List<String> rows(Context c, Uri uri, String[] columns, String order) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = c.getContentResolver().query(uri, columns, null, null, order);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
