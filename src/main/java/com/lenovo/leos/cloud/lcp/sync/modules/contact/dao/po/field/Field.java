package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import android.util.Base64;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One field of a contact in the form the cloud and the backup files carry it: mimetype is a short
 * name (NAME, PHONE, EMAIL, ...), flag the field's type by name (MOBILE, HOME, ...; a custom type
 * by its label; "-1" where the kind has no type), value the text, or a JSONObject of named parts
 * for the kinds made of several columns (NAME, ADDRESS, ORGANIZATION). id and cid are the data
 * row and raw contact the field was read from.
 */
public class Field implements Serializable, Comparable<Field> {

	private static final long serialVersionUID = -4419032751264308713L;

	/** The flag of a field whose kind has no type. */
	public static final String NO_FLAG = "-1";

	/** The flag of a custom type that has no label. */
	public static final String CUSTOM = "CUSTOM";

	/** The data row's _id. */
	public int id;

	/** The raw contact's _id. */
	public int cid;

	/** The cloud id of the contact. */
	public String sid;

	public int stared;

	public String mimetype;

	public String flag = NO_FLAG;

	public Object value;

	/**
	 * A field of the kind the short name gives, with no value yet; null for a name no kind has.
	 */
	public static Field newInstance(String mimetype) {
		Kind kind = Kind.byName(mimetype);
		if (kind == null) {
			return null;
		}
		return create(kind);
	}

	/**
	 * The field a data row holds; null for a row of a kind that is not carried.
	 */
	public static Field newInstance(Data data) {
		if (data == null) {
			return null;
		}
		Kind kind = Kind.byMimetype(data.mimetype);
		if (kind == null) {
			return null;
		}
		Field f = create(kind);
		f.id = data.cid;
		f.cid = data.rawContactId;
		f.stared = data.stared;
		kind.read(f, data);
		return f;
	}

	/**
	 * The field of a JSON entry {"t": short name, "f": flag, "v": value}; null when "t" names no
	 * kind.
	 */
	public static Field newInstance(JSONObject json) {
		if (json == null) {
			return null;
		}
		Field f = newInstance(json.optString("t"));
		if (f == null) {
			return null;
		}
		if (json.has("f") && !json.isNull("f")) {
			f.flag = json.optString("f");
		}
		Object v = json.opt("v");
		if (v == null || v == JSONObject.NULL) {
			f.value = null;
		} else if (Kind.byName(f.mimetype).parts != null) {
			if (v instanceof JSONObject) {
				f.value = v;
			} else {
				try {
					f.value = new JSONObject(v.toString());
				} catch (JSONException e) {
					f.value = null;
				}
			}
		} else {
			f.value = v.toString();
		}
		return f;
	}

	private static Field create(Kind kind) {
		Field f;
		if ("NAME".equals(kind.name)) {
			f = new StructuredName();
		} else if ("PHONE".equals(kind.name)) {
			f = new Phone();
		} else if ("EMAIL".equals(kind.name)) {
			f = new Email();
		} else {
			f = new Field();
		}
		f.mimetype = kind.name;
		return f;
	}

	/**
	 * The data row this field is written as; id and cid give its _id and raw contact.
	 */
	public Data toData() {
		Data data = new Data();
		data.cid = id;
		data.rawContactId = cid;
		data.stared = stared;
		Kind kind = Kind.byName(mimetype);
		if (kind != null) {
			data.mimetype = kind.mimetype;
			kind.write(this, data);
		}
		return data;
	}

	/**
	 * The value as text: the value itself, or for a value of parts each non-empty part as
	 * "name=text;" in the order of the part names. The checksums are computed over this text.
	 */
	@Override
	public String toString() {
		if (value == null) {
			return "";
		}
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			List<String> keys = new ArrayList<String>();
			for (Iterator<?> it = json.keys(); it.hasNext();) {
				keys.add((String) it.next());
			}
			Collections.sort(keys);
			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
				String part = json.optString(key);
				if (json.isNull(key) || part.trim().length() == 0) {
					continue;
				}
				sb.append(key).append('=').append(part).append(';');
			}
			return sb.toString();
		}
		return value.toString();
	}

	/**
	 * By mimetype, then flag, then text, so a contact's fields sort the same way wherever they
	 * were read from.
	 */
	@Override
	public int compareTo(Field other) {
		int c = compare(mimetype, other.mimetype);
		if (c != 0) {
			return c;
		}
		c = compare(flag, other.flag);
		if (c != 0) {
			return c;
		}
		return compare(toString(), other.toString());
	}

	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	/**
	 * How one kind of data row maps to a field: its mimetype, the column holding its type (and the
	 * one holding a custom type's label) with the type names, the column holding the text, or the
	 * columns of its parts.
	 */
	static final class Kind {
		final String name;
		final String mimetype;
		/** Column of the type, 0 for none. */
		final int typeColumn;
		/** Column of a custom type's label. */
		final int labelColumn;
		/** Value of the custom type. */
		final int customType;
		final String[] typeNames;
		final int[] typeValues;
		/** Part names and their columns, or null for a kind whose value is data1 as text. */
		final String[] parts;
		final int[] partColumns;

		Kind(String name, String mimetype, int typeColumn, int labelColumn, int customType, String[] typeNames,
				int[] typeValues, String[] parts, int[] partColumns) {
			this.name = name;
			this.mimetype = mimetype;
			this.typeColumn = typeColumn;
			this.labelColumn = labelColumn;
			this.customType = customType;
			this.typeNames = typeNames;
			this.typeValues = typeValues;
			this.parts = parts;
			this.partColumns = partColumns;
		}

		static Kind plain(String name, String mimetype) {
			return new Kind(name, mimetype, 0, 0, 0, null, null, null, null);
		}

		static Kind typed(String name, String mimetype, String[] typeNames, int[] typeValues) {
			return new Kind(name, mimetype, 2, 3, 0, typeNames, typeValues, null, null);
		}

		static final String PREFIX = "vnd.android.cursor.item/";

		static final Kind[] KINDS = {
				new Kind("NAME", PREFIX + "name", 0, 0, 0, null, null,
						new String[]{"displayName", "givenName", "familyName", "prefix", "middleName", "suffix",
								"phoneticGivenName", "phoneticMiddleName", "phoneticFamilyName"},
						new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9}),
				typed("PHONE", PREFIX + "phone_v2",
						new String[]{"HOME", "MOBILE", "WORK", "FAX_WORK", "FAX_HOME", "PAGER", "OTHER", "CALLBACK",
								"CAR", "COMPANY_MAIN", "ISDN", "MAIN", "OTHER_FAX", "RADIO", "TELEX", "TTY_TDD",
								"WORK_MOBILE", "WORK_PAGER", "ASSISTANT", "MMS"},
						new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}),
				typed("EMAIL", PREFIX + "email_v2",
						new String[]{"HOME", "WORK", "OTHER", "MOBILE"}, new int[]{1, 2, 3, 4}),
				new Kind("ADDRESS", PREFIX + "postal-address_v2", 2, 3, 0,
						new String[]{"HOME", "WORK", "OTHER"}, new int[]{1, 2, 3},
						new String[]{"formattedAddress", "street", "pobox", "neighborhood", "city", "region",
								"postcode", "country"},
						new int[]{1, 4, 5, 6, 7, 8, 9, 10}),
				new Kind("ORGANIZATION", PREFIX + "organization", 2, 3, 0,
						new String[]{"WORK", "OTHER"}, new int[]{1, 2},
						new String[]{"company", "title", "department", "jobDescription", "symbol", "phoneticName",
								"officeLocation"},
						new int[]{1, 4, 5, 6, 7, 8, 9}),
				new Kind("IM", PREFIX + "im", 5, 6, -1,
						new String[]{"AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE_TALK", "ICQ", "JABBER",
								"NETMEETING"},
						new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, null, null),
				typed("NICKNAME", PREFIX + "nickname",
						new String[]{"DEFAULT", "OTHER_NAME", "MAIDEN_NAME", "SHORT_NAME", "INITIALS"},
						new int[]{1, 2, 3, 4, 5}),
				plain("NOTES", PREFIX + "note"),
				typed("WEBSITES", PREFIX + "website",
						new String[]{"HOMEPAGE", "BLOG", "PROFILE", "HOME", "WORK", "FTP", "OTHER"},
						new int[]{1, 2, 3, 4, 5, 6, 7}),
				typed("EVENT", PREFIX + "contact_event",
						new String[]{"ANNIVERSARY", "OTHER", "BIRTHDAY"}, new int[]{1, 2, 3}),
				typed("RELATION", PREFIX + "relation",
						new String[]{"ASSISTANT", "BROTHER", "CHILD", "DOMESTIC_PARTNER", "FATHER", "FRIEND",
								"MANAGER", "MOTHER", "PARENT", "PARTNER", "REFERRED_BY", "RELATIVE", "SISTER",
								"SPOUSE"},
						new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}),
				typed("SIPADDRESS", PREFIX + "sip_address",
						new String[]{"HOME", "WORK", "OTHER"}, new int[]{1, 2, 3}),
				plain("GROUP", PREFIX + "group_membership"),
				plain("IMAGE", PREFIX + "photo")};

		static Kind byName(String name) {
			for (Kind kind : KINDS) {
				if (kind.name.equals(name)) {
					return kind;
				}
			}
			return null;
		}

		static Kind byMimetype(String mimetype) {
			for (Kind kind : KINDS) {
				if (kind.mimetype.equals(mimetype)) {
					return kind;
				}
			}
			return null;
		}

		void read(Field f, Data data) {
			if ("IMAGE".equals(name)) {
				f.value = data.data15 == null ? null : Base64.encodeToString(data.data15, Base64.NO_WRAP);
			} else if (parts != null) {
				JSONObject json = new JSONObject();
				for (int i = 0; i < parts.length; i++) {
					String part = column(data, partColumns[i]);
					if (part != null) {
						try {
							json.put(parts[i], part);
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				f.value = json;
			} else {
				f.value = data.data1;
			}
			if (typeColumn != 0) {
				f.flag = readFlag(column(data, typeColumn), column(data, labelColumn));
			}
		}

		private String readFlag(String type, String label) {
			if (type == null || type.length() == 0) {
				return NO_FLAG;
			}
			int t;
			try {
				t = Integer.parseInt(type.trim());
			} catch (NumberFormatException e) {
				return NO_FLAG;
			}
			if (t == customType) {
				return label == null || label.length() == 0 ? CUSTOM : label;
			}
			for (int i = 0; i < typeValues.length; i++) {
				if (typeValues[i] == t) {
					return typeNames[i];
				}
			}
			return NO_FLAG;
		}

		void write(Field f, Data data) {
			if ("IMAGE".equals(name)) {
				data.data15 = f.value == null ? null : Base64.decode(f.value.toString(), Base64.DEFAULT);
			} else if (parts != null) {
				JSONObject json = f.value instanceof JSONObject ? (JSONObject) f.value : null;
				for (int i = 0; i < parts.length; i++) {
					String part = json == null || json.isNull(parts[i]) ? null : json.optString(parts[i], null);
					setColumn(data, partColumns[i], part);
				}
			} else {
				data.data1 = f.value == null ? null : f.value.toString();
			}
			if (typeColumn != 0 && f.flag != null && !NO_FLAG.equals(f.flag)) {
				int type = customType;
				String label = null;
				boolean named = false;
				for (int i = 0; i < typeNames.length; i++) {
					if (typeNames[i].equals(f.flag)) {
						type = typeValues[i];
						named = true;
						break;
					}
				}
				if (!named && !CUSTOM.equals(f.flag)) {
					label = f.flag;
				}
				setColumn(data, typeColumn, String.valueOf(type));
				setColumn(data, labelColumn, label);
			}
		}

		private static String column(Data d, int column) {
			switch (column) {
				case 1: return d.data1;
				case 2: return d.data2;
				case 3: return d.data3;
				case 4: return d.data4;
				case 5: return d.data5;
				case 6: return d.data6;
				case 7: return d.data7;
				case 8: return d.data8;
				case 9: return d.data9;
				case 10: return d.data10;
				default: return null;
			}
		}

		private static void setColumn(Data d, int column, String value) {
			switch (column) {
				case 1: d.data1 = value; break;
				case 2: d.data2 = value; break;
				case 3: d.data3 = value; break;
				case 4: d.data4 = value; break;
				case 5: d.data5 = value; break;
				case 6: d.data6 = value; break;
				case 7: d.data7 = value; break;
				case 8: d.data8 = value; break;
				case 9: d.data9 = value; break;
				case 10: d.data10 = value; break;
				default: break;
			}
		}
	}
}
