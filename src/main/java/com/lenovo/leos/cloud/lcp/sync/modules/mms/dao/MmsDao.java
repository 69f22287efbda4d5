/*
 * Contract for local MMS storage during sync. It lists stored messages, checks for duplicates,
 * creates messages from downloaded zip files, zips a stored message by PDU id, counts messages,
 * and cleans up after a failed restore.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public interface MmsDao {
	/**
	 * Callback that receives each entity along with the total count and the current index; what
	 * the boolean result means is left to callers.
	 */
	public interface Visitor {
		public boolean onVisit(RequestMmsEntity mmsEntity, int counts,
				int currentCount);
	}

	/**
	 * Part-type codes from 0 to 3 for SMIL, text, media and vCard parts.
	 */
	public static final int TYPE_SMIL = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_MEDIA = 2;
	public static final int TYPE_VCF = 3;

	public List<RequestMmsEntity> getMmsEntities(Context context);

	public boolean exists(Context context, RequestMmsEntity mmsEntity,
			List<RequestMmsEntity> matchedMmsFromLocal) throws JSONException;

	public void createMms(Context context, RequestMmsEntity requestMmsEntity,
			File tmpZipFile) throws IOException;

	public void updateMms(Context context, long date, int type,
			String address) throws JSONException;

	public String doZipSelectedEntityByPduId(Context context, int pduId)
			throws IOException;

	public Integer doQueryLocalMmsNumber(Context context);

	public void removeDamagedDataAfterException(Context context,
			RequestMmsEntity entity);
}
