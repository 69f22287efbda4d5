/*
 * Narrows the inherited raw-contact queries to SIM contacts by merging a SQL filter into each
 * where clause it builds or receives. The filter is built lazily once and cached in simWhere. It
 * matches an account_type containing "sim" in any case. It also matches a positive
 * indicate_phone_or_sim_contact when probe queries on that column returned cursors for both the
 * raw contact and data tables. Both query overrides and all four where-builders call
 * checkAndBuildMTKWhere before reading simWhere.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class SimRawContactDaoImpl extends RawContactDaoImpl {
	
	private Context context;
	public SimRawContactDaoImpl(Context context) {
		this(context, Utility.getUserName(context));
	}

	public SimRawContactDaoImpl(Context context, String currentUser) {
		super(context, currentUser);
		this.context = context;
	}

	String simWhere = null;
	
	// Probes whether the MTK column indicate_phone_or_sim_contact is queryable and builds the SIM filter accordingly
	private void checkAndBuildMTKWhere() {
		// Only the first call probes; later calls reuse the cached string.
		if(simWhere == null) {
			Cursor rawContactCursor = null;
			Cursor dataCursor = null;
			try{
				ContentResolver cr = context.getContentResolver();
				String indicate_phone_or_sim_contact = "indicate_phone_or_sim_contact";
				String selection1 = " " + indicate_phone_or_sim_contact+" >= 1 ";
				rawContactCursor = cr.query(CONTENT_URI_RAWCONTACT, rawContactFields, selection1, null, null);
				// If either query throws, the exception is swallowed and that cursor stays null,
				// which selects the account_type-only filter below.
				dataCursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, selection1, null, null);
			}
			catch(Exception e) {}
			finally{
				// The probe cursors are closed at once; below, only whether each is non-null
				// matters.
				DBUtil.close(rawContactCursor, dataCursor);
			}
			String account_type  ="account_type";
			StringBuilder simsb = new StringBuilder();
			// Both probes succeeded, giving " lower(account_type) like  '%sim%' or
			// indicate_phone_or_sim_contact > 0".
			if(rawContactCursor != null && dataCursor != null) {
				simsb.append(" lower(");
				simsb.append(account_type);
				simsb.append(")");
				simsb.append(" like ");
				simsb.append(" '%");
				simsb.append("sim");
				simsb.append("%'");
				simsb.append(" or ");
				simsb.append("indicate_phone_or_sim_contact");
				simsb.append(" > ");
				simsb.append(0);
			} else {
				simsb.append(" lower(");
				simsb.append(account_type);
				simsb.append(")");
				simsb.append(" like ");
				simsb.append(" '%");
				simsb.append("sim");
				simsb.append("%'");
			}
			
			simWhere = simsb.toString();
		}
	}
	
	/**
	 * Queries the raw contact table with the caller's where narrowed by the SIM filter.
	 * whereParams pass through unchanged because the filter has no placeholders.
	 */
	@Override
	protected Cursor getContactCursor(Context context, String where, String[] whereParams, String orderbyColumn) {
		where = wrapSimWhere(where);
		ContentResolver cr = context.getContentResolver();
		return cr.query(CONTENT_URI_RAWCONTACT, rawContactFields, where, whereParams, orderbyColumn);
	}

	/**
	 * A null or empty where becomes just the filter. Otherwise the filter is parenthesized and
	 * ANDed, so "deleted = 0" becomes "deleted = 0 and (…)" and the filter's own "or" cannot widen
	 * the caller's condition.
	 */
	private String wrapSimWhere(String where) {
		checkAndBuildMTKWhere();
		if(TextUtils.isEmpty(where)) {
			where = simWhere;
		} else {
			where += " and ("+simWhere+")";
		}
		return where;
	}
	
	@Override
	public Cursor getAllContactDataCursor(Context context, String where, String[] whereParams, String orderbyColumn) {
		where = wrapSimWhere(where);
		ContentResolver cr = context.getContentResolver();
		return cr.query(CONTENT_URI_RAWCONTACT_DATA,contactDataFields, where, whereParams, orderbyColumn);
	}
	
	@Override
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		checkAndBuildMTKWhere();
		StringBuilder sb=new StringBuilder();
		sb.append("mimetype = ? ");
		sb.append("and data1 = ?  ");
		sb.append("and ("+simWhere+")");
		return sb.toString();
	}

	@Override
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		checkAndBuildMTKWhere();
		StringBuilder sb=new StringBuilder();
		sb.append("mimetype = ? ");
		// phoneNos goes into the in list verbatim, so the caller must pass it already formatted as
		// SQL values.
		sb.append("and data1 in ( " + phoneNos + ")  ");
		sb.append("and ("+simWhere+")");
		return sb.toString();
	}

	@Override
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		checkAndBuildMTKWhere();
		StringBuilder sb=new StringBuilder();
		sb.append("mimetype = ?  ");
		sb.append("and ("+simWhere+")");
		return sb.toString();
	}
	@Override
	protected String constructQueryRawContactNumberWhere() {
		checkAndBuildMTKWhere();
		StringBuilder sb=new StringBuilder();
		sb.append(" deleted = 0  ");
		sb.append("and ("+simWhere+")");
		return sb.toString();
	}

	
}
