package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.AddrMmsColumns;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.PartMmsColumns;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.FileTypeJudge;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Reads and writes the phone's MMS store: messages in content://mms, their parts in
 * content://mms/&lt;id&gt;/part (with the data of a media part read and written through
 * content://mms/part/&lt;part id&gt;) and their addresses in content://mms/&lt;id&gt;/addr.
 *
 * A message is backed up as one zip of its parts, one file per part named
 * "&lt;index&gt;_&lt;kind&gt;_&lt;name&gt;", where kind is TYPE_SMIL, TYPE_TEXT, TYPE_MEDIA or TYPE_VCF. A
 * SMIL file starts with its content type on the first line; a text file holds the text; a media or
 * vCard file holds the part's data.
 *
 * In the entity, type is the message box, related the content type of the message, abst its text
 * and address the sender of a received message, otherwise the recipients joined by ";". Drafts
 * are not read.
 */
public class MmsDaoImpl implements MmsDao {
	private static final String TAG = "MmsDaoImpl";

	private static final Uri MMS_URI = Telephony.Mms.CONTENT_URI;
	private static final Uri PART_URI = Uri.parse("content://mms/part");

	/** Address kinds of the MMS standard: the sender and a recipient. */
	private static final int ADDR_FROM = 137;
	private static final int ADDR_TO = 151;
	/** Character set number of UTF-8. */
	private static final int CHARSET_UTF8 = 106;
	private static final String RECIPIENT_SEPARATOR = ";";

	private static final String[] PDU_FIELDS = new String[] { Telephony.Mms._ID, Telephony.Mms.DATE,
			Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ, Telephony.Mms.SUBJECT, Telephony.Mms.LOCKED,
			Telephony.Mms.CONTENT_TYPE, Telephony.Mms.MESSAGE_CLASS, Telephony.Mms.MESSAGE_TYPE };

	private static final String[] PART_FIELDS = new String[] { PartMmsColumns.ID, PartMmsColumns.CONTENT_TYPE,
			PartMmsColumns.NAME, PartMmsColumns.FILENAME, PartMmsColumns.CONTENT_LOCATION, PartMmsColumns.TEXT };

	private static final String NOT_DRAFT = Telephony.Mms.MESSAGE_BOX + " != " + Telephony.Mms.MESSAGE_BOX_DRAFTS;

	@Override
	public List<RequestMmsEntity> getMmsEntities(Context context) {
		List<RequestMmsEntity> entities = new ArrayList<RequestMmsEntity>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(MMS_URI, PDU_FIELDS, NOT_DRAFT, null, Telephony.Mms.DATE);
			while (cursor != null && cursor.moveToNext()) {
				RequestMmsEntity entity = new RequestMmsEntity();
				entity.pduId = cursor.getInt(0);
				entity.date = cursor.getLong(1);
				entity.type = cursor.getInt(2);
				entity.read = cursor.getInt(3);
				entity.subject = cursor.getString(4);
				entity.locked = cursor.getInt(5);
				entity.related = cursor.getString(6);
				entity.messageClass = cursor.getString(7);
				entity.messageType = cursor.getInt(8);
				entity.address = queryAddress(resolver, entity.pduId, entity.type);
				entity.abst = queryText(resolver, entity.pduId);
				entities.add(entity);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entities;
	}

	private String queryAddress(ContentResolver resolver, int pduId, int box) {
		int kind = box == Telephony.Mms.MESSAGE_BOX_INBOX ? ADDR_FROM : ADDR_TO;
		StringBuilder address = new StringBuilder();
		Cursor cursor = resolver.query(addrUri(pduId), new String[] { AddrMmsColumns.ADDRESS },
				AddrMmsColumns.TYPE + "=?", new String[] { String.valueOf(kind) }, AddrMmsColumns.ID);
		try {
			while (cursor != null && cursor.moveToNext()) {
				if (address.length() > 0) {
					address.append(RECIPIENT_SEPARATOR);
				}
				address.append(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return address.toString();
	}

	private String queryText(ContentResolver resolver, int pduId) {
		StringBuilder text = new StringBuilder();
		Cursor cursor = resolver.query(partUri(pduId), new String[] { PartMmsColumns.TEXT },
				PartMmsColumns.CONTENT_TYPE + "=?", new String[] { "text/plain" }, PartMmsColumns.SEQUENCE);
		try {
			while (cursor != null && cursor.moveToNext()) {
				String part = cursor.getString(0);
				if (part != null) {
					text.append(part);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return text.toString();
	}

	/**
	 * True when matchedMmsFromLocal (or, without it, the phone) holds a message with the entity's
	 * address, date and box.
	 */
	@Override
	public boolean exists(Context context, RequestMmsEntity mmsEntity, List<RequestMmsEntity> matchedMmsFromLocal)
			throws JSONException {
		return findLocal(matchedMmsFromLocal != null ? matchedMmsFromLocal : getMmsEntities(context), mmsEntity
				.getAddress(), mmsEntity.getDate(), mmsEntity.getType()) != null;
	}

	private RequestMmsEntity findLocal(List<RequestMmsEntity> locals, String address, long date, int type) {
		for (RequestMmsEntity local : locals) {
			if (local.getDate() == date && local.getType() == type && TextUtils.equals(local.getAddress(), address)) {
				return local;
			}
		}
		return null;
	}

	/**
	 * Writes the entity as a new message, with the parts found in tmpZipFile, the directory its
	 * zip was unpacked into.
	 */
	@Override
	public void createMms(Context context, RequestMmsEntity requestMmsEntity, File tmpZipFile) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		Set<String> recipients = new LinkedHashSet<String>();
		for (String address : TextUtils.split(requestMmsEntity.getAddress(), RECIPIENT_SEPARATOR)) {
			if (!TextUtils.isEmpty(address)) {
				recipients.add(address);
			}
		}
		if (recipients.isEmpty()) {
			throw new IOException("MMS without address");
		}
		long threadId = Telephony.Threads.getOrCreateThreadId(context, recipients);

		ContentValues values = new ContentValues();
		values.put(Telephony.Mms.THREAD_ID, threadId);
		values.put(Telephony.Mms.DATE, requestMmsEntity.getDate());
		values.put(Telephony.Mms.MESSAGE_BOX, requestMmsEntity.getType());
		values.put(Telephony.Mms.READ, requestMmsEntity.getRead());
		values.put(Telephony.Mms.SUBJECT, requestMmsEntity.getSubject());
		values.put(Telephony.Mms.LOCKED, requestMmsEntity.getLocked());
		values.put(Telephony.Mms.CONTENT_TYPE, requestMmsEntity.getRelated());
		values.put(Telephony.Mms.MESSAGE_CLASS, requestMmsEntity.getMessageClass());
		values.put(Telephony.Mms.MESSAGE_TYPE, requestMmsEntity.getMessageType());
		Uri pduUri = resolver.insert(MMS_URI, values);
		if (pduUri == null) {
			throw new IOException("MMS insert failed");
		}
		int pduId = (int) ContentUris.parseId(pduUri);

		int kind = requestMmsEntity.getType() == Telephony.Mms.MESSAGE_BOX_INBOX ? ADDR_FROM : ADDR_TO;
		for (String address : recipients) {
			ContentValues addr = new ContentValues();
			addr.put(AddrMmsColumns.MESSAGE_ID, pduId);
			addr.put(AddrMmsColumns.ADDRESS, address);
			addr.put(AddrMmsColumns.TYPE, kind);
			addr.put(AddrMmsColumns.CHARSET, CHARSET_UTF8);
			resolver.insert(addrUri(pduId), addr);
		}

		File[] files = tmpZipFile.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return partIndex(a.getName()) - partIndex(b.getName());
			}
		});
		int seq = 0;
		for (File file : files) {
			String[] nameParts = file.getName().split("_", 3);
			if (nameParts.length < 3) {
				continue;
			}
			int partKind = Integer.parseInt(nameParts[1]);
			String name = nameParts[2];
			ContentValues part = new ContentValues();
			part.put(PartMmsColumns.MESSAGE_ID, pduId);
			part.put(PartMmsColumns.NAME, name);
			part.put(PartMmsColumns.CONTENT_LOCATION, name);
			if (partKind == TYPE_SMIL) {
				String[] smil = readText(file).split("\n", 2);
				part.put(PartMmsColumns.SEQUENCE, -1);
				part.put(PartMmsColumns.CONTENT_TYPE, smil[0]);
				part.put(PartMmsColumns.TEXT, smil.length > 1 ? smil[1] : "");
				resolver.insert(partUri(pduId), part);
			} else if (partKind == TYPE_TEXT) {
				part.put(PartMmsColumns.SEQUENCE, seq++);
				part.put(PartMmsColumns.CONTENT_TYPE, "text/plain");
				part.put(PartMmsColumns.CHARSET, CHARSET_UTF8);
				part.put(PartMmsColumns.TEXT, readText(file));
				resolver.insert(partUri(pduId), part);
			} else {
				part.put(PartMmsColumns.SEQUENCE, seq++);
				part.put(PartMmsColumns.CONTENT_TYPE, partKind == TYPE_VCF ? "text/x-vCard" : mediaType(file));
				part.put(PartMmsColumns.FILENAME, name);
				Uri partUri = resolver.insert(partUri(pduId), part);
				if (partUri == null) {
					throw new IOException("MMS part insert failed");
				}
				OutputStream out = resolver.openOutputStream(partUri);
				InputStream in = new FileInputStream(file);
				try {
					IOUtil.fromTo(in, out);
				} finally {
					IOUtil.close(in, out);
				}
			}
		}
	}

	private static int partIndex(String fileName) {
		int end = fileName.indexOf('_');
		try {
			return Integer.parseInt(end < 0 ? fileName : fileName.substring(0, end));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	private static String mediaType(File file) throws IOException {
		FileTypeJudge.FileType type = FileTypeJudge.getType(file.getAbsolutePath());
		return type == null ? "application/octet-stream" : type.getName();
	}

	private static String readText(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			char[] buffer = new char[1024];
			for (int n; (n = reader.read(buffer)) != -1;) {
				text.append(buffer, 0, n);
			}
		} finally {
			IOUtil.close(reader);
		}
		return text.toString();
	}

	/**
	 * The callers pass the message's date, box and address: the server holds that message with the
	 * other lock state, so the local message's lock is turned over.
	 */
	@Override
	public void updateMms(Context context, long date, int type, String address) throws JSONException {
		RequestMmsEntity local = findLocal(getMmsEntities(context), address, date, type);
		if (local != null) {
			ContentValues values = new ContentValues();
			values.put(Telephony.Mms.LOCKED, local.getLocked() == 1 ? 0 : 1);
			context.getContentResolver().update(ContentUris.withAppendedId(MMS_URI, local.getPduId()), values, null,
					null);
		}
	}

	/**
	 * Puts each part of the message into the MMS cache directory of pduId and zips them. Returns
	 * the zip's path, or null for a message without parts.
	 */
	@Override
	public String doZipSelectedEntityByPduId(Context context, int pduId) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(partUri(pduId), PART_FIELDS, null, null, PartMmsColumns.SEQUENCE);
		if (cursor == null) {
			return null;
		}
		int index = 0;
		try {
			while (cursor.moveToNext()) {
				int partId = cursor.getInt(0);
				String contentType = cursor.getString(1);
				String name = partName(cursor.getString(3), cursor.getString(4), cursor.getString(2), index);
				String text = cursor.getString(5);
				if ("application/smil".equalsIgnoreCase(contentType)) {
					MmsFileUtil.putTempFile(String.valueOf(pduId), index + "_" + TYPE_SMIL + "_" + name,
							text == null ? "" : text, contentType);
				} else if ("text/plain".equalsIgnoreCase(contentType)) {
					MmsFileUtil.putTempFile(String.valueOf(pduId), index + "_" + TYPE_TEXT + "_" + name,
							text == null ? "" : text, contentType);
				} else {
					int kind = "text/x-vcard".equalsIgnoreCase(contentType) ? TYPE_VCF : TYPE_MEDIA;
					InputStream in = resolver.openInputStream(ContentUris.withAppendedId(PART_URI, partId));
					try {
						MmsFileUtil.putTempFile(String.valueOf(pduId), index + "_" + kind + "_" + name, in);
					} finally {
						IOUtil.close(in);
					}
				}
				index++;
			}
		} finally {
			cursor.close();
		}
		if (index == 0) {
			return null;
		}
		return MmsFileUtil.zip(pduId, "m" + pduId + ".zip");
	}

	/**
	 * The part's file name, else its content location, else its name, else "part" and its index;
	 * kept to letters, digits, dots and dashes.
	 */
	private static String partName(String fileName, String location, String name, int index) {
		String result = !TextUtils.isEmpty(fileName) ? fileName : !TextUtils.isEmpty(location) ? location : name;
		if (TextUtils.isEmpty(result)) {
			result = "part" + index;
		}
		return result.replaceAll("[^A-Za-z0-9.\\-]", "-");
	}

	@Override
	public Integer doQueryLocalMmsNumber(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MMS_URI, new String[] { Telephony.Mms._ID }, NOT_DRAFT, null,
					null);
			return cursor == null ? null : cursor.getCount();
		} catch (Exception e) {
			Log.w(TAG, e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Deletes what a failed restore of the entity may have left: local messages with its date and
	 * box and its address (or none), with their parts and addresses.
	 */
	@Override
	public void removeDamagedDataAfterException(Context context, RequestMmsEntity entity) {
		try {
			for (RequestMmsEntity local : getMmsEntities(context)) {
				// A message whose addresses were never written has none.
				if (local.getDate() == entity.getDate() && local.getType() == entity.getType()
						&& (TextUtils.equals(local.getAddress(), entity.getAddress())
								|| TextUtils.isEmpty(local.getAddress()))) {
					context.getContentResolver().delete(ContentUris.withAppendedId(MMS_URI, local.getPduId()), null,
							null);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	private static Uri partUri(int pduId) {
		return Uri.parse("content://mms/" + pduId + "/part");
	}

	private static Uri addrUri(int pduId) {
		return Uri.parse("content://mms/" + pduId + "/addr");
	}
}
