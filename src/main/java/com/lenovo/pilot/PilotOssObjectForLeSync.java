/*
 * Represents one stored object addressed by a URL and turns each PilotOssObjectBase call into
 * OssManager requests on that URL. Uploads above 1 MiB, or at a non-zero offset, are split into
 * numbered 5 MiB parts, each sent in ranged chunks of up to 1 MiB with retries, and then
 * committed; smaller uploads are buffered and written in one call. Downloads above 5 MiB or at an
 * offset are read in 5 MiB chunks. The object is also the OssManagerListener for its own
 * transfers: a ProgressData record passed along as user data tracks finished bytes, and onProgress
 * turns manager callbacks into percentage updates for the single registered PilotOssListener.
 */
package com.lenovo.pilot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

class PilotOssObjectForLeSync implements PilotOssObjectBase, OssManagerListener {
	private String bucketID = null;
	private String keyID = null;
	private String url = null;
	private OssManager ossMgr = null;
	private PilotOssListener listener = null;
	
	/**
	 * Part size for chunked uploads and chunk size for chunked downloads: 5242880 bytes.
	 */
	private final long MAX_STREAM_SEGMENT = 5 * 1024 * 1024;
	/**
	 * Sub-segment size inside an upload part and the largest size putObject writes in one call:
	 * 1048576 bytes.
	 */
	private final long MAX_STREAM_SUB_SEGMENT = 1 * 1024 * 1024;
	
	/**
	 * Per-transfer state passed to the manager as user data and read back in onProgress. completed
	 * counts bytes from earlier chunks, so a callback's completedSize is added to it.
	 * currentProgress is the last reported percentage and starts at -1 so that a first 0% callback
	 * is still reported.
	 */
	class ProgressData{
		protected ProgressData(long total, Object userData) {
			this.total = total;
			this.userData = userData;
		}
		
		long total;
		long completed = 0;
		Object userData;
		long currentProgress = -1;
	}
	
	protected PilotOssObjectForLeSync(String url, OssManager ossMgr) {
		this.url = url;
		this.ossMgr = ossMgr;
	}
	
	protected PilotOssObjectForLeSync(String bucketID, String keyID, OssManager ossMgr) {
		this.bucketID = bucketID;
		this.keyID = keyID;
		this.url = OssManager.buildUrl(bucketID, keyID);
		this.ossMgr = ossMgr;
	}
	
	/**
	 * Used for objects returned by createObject; a null url is replaced by one built from bucket
	 * and key. The asserts run only when assertions are enabled.
	 */
	protected PilotOssObjectForLeSync(String bucketID, String keyID, String url, OssManager ossMgr) {
		assert(bucketID != null);
		assert(keyID != null || url != null);
		assert(ossMgr != null);
		
		this.bucketID = bucketID;
		this.keyID = keyID;
		if (url == null) {
			this.url = OssManager.buildUrl(bucketID, keyID);
		} else {
			this.url = url;
		}
		this.ossMgr = ossMgr;
	}
	@Override
	public String getBucketID() {
		return bucketID;
	}
	@Override
	public String getKeyID() {
		return keyID;
	}
	@Override
	public String getUrl() {
		return url;
	}
	@Override
	public void registerListener(PilotOssListener listener) {
		// Shares this monitor with notifyClient, so the listener cannot change while a callback is
		// being delivered. Only one listener is kept: a new one replaces the old, and null is
		// ignored.
		synchronized(this) {
			if (listener != null) {
				this.listener = listener;	
			}
		}	
	}
	@Override
	public void unregisterListener(PilotOssListener listener) {
		synchronized(this) {
			// Clears only when the argument equals the current listener; any other value leaves it
			// registered.
			if (this.listener != null && this.listener.equals(listener)) {
				this.listener = null;
			}
		}
	}
	@Override
	public void putObject(InputStream stream, String contentType,
			long objectOffset, long size, Object otherInfo, Object userData)
			throws PilotException {
		try {
			ProgressData data = new ProgressData(size, userData);
			// Example: 12 MiB at offset 0 takes this branch with total = (12582912 + 5242879) /
			// 5242880 = 3 parts of 5, 5 and 2 MiB. Any upload at a non-zero offset is chunked,
			// however small.
			if (objectOffset!=0 || size > MAX_STREAM_SUB_SEGMENT) {
				// upload in parts, each part is sent in sub-segments
				long total = (size + MAX_STREAM_SEGMENT - 1) / MAX_STREAM_SEGMENT;
				long index = 0;
				long remain = size;
				
				CallbackData cbData;
				// otherInfo must be a CallbackData or null. Its header map is changed in place, so
				// the caller's object is left holding the last partnumber.
				if (otherInfo != null) {
					cbData = (CallbackData)otherInfo;
				}
				else {
					cbData = new CallbackData();
				}
				
				if (cbData.getHeaderData() == null) {
					cbData.setHeaderData(new HashMap<String, String>());
				}
				
				while (index < total) {
					long sendLen = remain > MAX_STREAM_SEGMENT ? MAX_STREAM_SEGMENT : remain;
					// data.completed is advanced inside sendData, so each part starts right after
					// the bytes already sent.
					long offset = objectOffset + data.completed;
					
					try {
						cbData.getHeaderData().put("partnumber",  Long.valueOf(index + 1).toString());
						sendData(url, contentType, stream, sendLen, offset, this, data, cbData);
						remain -= sendLen;
						index++;
					} 
					catch (IOException e) {
						throw e;
					}
				}
				
				
				// The range header left by the last sub-segment is removed before the commit,
				// while partnumber stays set to the last part.
				cbData.getHeaderData().remove("range");
				ossMgr.commitObjectByChunk(url, contentType, cbData);
				notifyClient(TaskStatus.TASK_RUNNING, size, size, userData,0);
				notifyClient(TaskStatus.TASK_COMPLETED, size, size, userData, 0);
			} else {
				// This branch only sees sizes up to 1048576, so the int casts keep the full value.
				// The whole payload is read into memory before the single write.
				byte[] buf = new byte[(int) size];
				readFromStream(buf, stream, (int) size);
				ossMgr.writeObject(url, contentType, new ByteArrayInputStream(buf, 0, (int) size), size, this, data, otherInfo);
				notifyClient(TaskStatus.TASK_RUNNING, size, size, userData,0);
				notifyClient(TaskStatus.TASK_COMPLETED, size, size, userData,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	@Override
	public void getObject(OutputStream stream, long objectOffset, long objectSize,
			Object UserData) throws PilotException {
		// -1 asks for the size to be looked up. A missing "size" entry makes parseLong receive
		// null and throw NumberFormatException, which is reported as "can't get object size".
		if (objectSize == -1) {
			Map<String, String> info = getObjectInfo();
			if (info == null) {
				throw new PilotException("can't get object size");
			}
			
			try {
				objectSize = Long.parseLong(info.get("size"));
			} catch (NumberFormatException e) {
				throw new PilotException("can't get object size", e);
			}
		}
		
		try {
			
			ProgressData data = new ProgressData(objectSize, UserData);
			// Downloads use the 5 MiB limit, not the 1 MiB upload limit. Example: 11 MiB gives 3
			// chunks of 5, 5 and 1 MiB read at objectOffset, +5 MiB and +10 MiB.
			if (objectOffset != 0 || objectSize > MAX_STREAM_SEGMENT) {
				long total = (objectSize + MAX_STREAM_SEGMENT - 1) / MAX_STREAM_SEGMENT;
				long index = 0;
				long remain = objectSize;
				while (index < total) {
					long readLen = remain > MAX_STREAM_SEGMENT ? MAX_STREAM_SEGMENT : remain;
					long offset = objectOffset + data.completed;
					ossMgr.readObjectByChunk(url, stream, offset, readLen, null, this, data);
					// Advanced after each chunk, so onProgress during the next chunk adds its
					// completedSize to the bytes already read.
					data.completed += readLen;
	
					remain -= readLen;
					index++;
	
				}
				notifyClient(TaskStatus.TASK_COMPLETED, objectSize, objectSize, UserData, 0);
			} else {
				ossMgr.readObject(url, stream, objectSize, null, this, data);
				notifyClient(TaskStatus.TASK_COMPLETED, objectSize, objectSize, UserData, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	@Override
	public void deleteObject(Object param) throws PilotException {
		try {
			ossMgr.deleteObject(url, (CallbackData)param);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	@Override
	public Map<String, String> getObjectInfo() throws PilotException {
		try {
			return ossMgr.getObjectInfo(url);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	@Override
	public byte[] getObjectThumbnail(int width, int height) throws PilotException {
		Map<String, String> param = new HashMap<String, String>();
		
		// Builds the scale value: 200 by 150 gives "200x150", width 0 with height 150 gives
		// "x150", and width 200 with height 0 gives "200". Both zero throws
		// IllegalArgumentException outside the try, so it is not wrapped.
		if (width == 0 && height == 0) {
			throw new IllegalArgumentException();
		} else if (width == 0) {
			param.put("scale", String.format("x%d", height));
		} else if (height == 0) {
			param.put("scale", String.format("%d", width));
		} else {
			param.put("scale", String.format("%dx%d", width, height));
		}
		
		try {
			return ossMgr.getObjectThumbnail(url, param);
		} catch(IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	
	@Override
	public String createObjectPublicLink(Object param) throws PilotException {
		try {
			return ossMgr.createObjectPublicLink(url, null, param);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	@Override
	public void deleteObjectPublicLink(Object param) throws PilotException {
		try {
			ossMgr.deleteObjectPublicLink(url, param);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
		
	}
	
	/******************************
	 *Desc : notify client progress
	 *@param[in] : status
	 *@param[in] : completed 
	 *@param[in] : total 
	 *@param[in] : userData 
	 *@param[in] : errCode
	 *@return : boolean  true or false
	 ******************************/
	protected boolean notifyClient(TaskStatus status, long completed, long total, Object userData, int errCode) {
		// Returns true when no listener is registered, otherwise the listener's answer, which
		// onProgress hands back to the manager.
		synchronized (this) {
			boolean ret = true;
			
			if (listener != null) {
				ret = listener.onProgress(status, completed, total, userData, errCode);
			}
			return ret;
		}
	}
	
	@Override
	public boolean onProgress(long completedSize, long totalSize,
			Object userData) {
		ProgressData data = (ProgressData) userData;
		
		// Example: total 2097152, completed 1048576 and completedSize 524288 give 1572864 * 100 /
		// 2097152 = 75. A callback reaches the listener only when this percentage rises.
		long tmp = (data.completed + completedSize) * 100 / data.total;
		boolean ret = true;
		if (tmp > data.currentProgress) {
			ret = notifyClient(TaskStatus.TASK_RUNNING, data.completed + completedSize, data.total, data.userData, 0);
			// Storing 99 instead of 100 means every later callback that reaches 100% is reported
			// again instead of being suppressed.
			if (tmp == 100) {
				tmp = 99;
			}
			
			data.currentProgress = tmp;
		}
		
		return ret;
	}
	@Override
	public long getProgressInterval() {
		return 10;
	}
	/******************************
	 *Desc : read data from stream
	 *@param[in] : buffer 
	 *@param[in] : stream 
	 *@param[in] : len 
	 *@return : void
	 ******************************/
	private void readFromStream(byte[] buffer, InputStream stream, int len) throws Exception {
		int offset = 0;
		int readLen = 0;
		
		// A read of 0 or -1 before len bytes are filled is treated as an error, which also stops
		// the loop from spinning forever on a stream that keeps returning 0.
		while (offset != len) {
			readLen = stream.read(buffer, offset, len - offset);
			
			if ((readLen == -1 || readLen == 0) && offset != len) {
				throw new IllegalArgumentException();
			}
			offset += readLen;
		}
	}
	
	/******************************
	 *Desc : send data
	 *@param[in] : objectUrl 
	 *@param[in] : contentType 
	 *@param[in] : input 
	 *@param[in] : size 
	 *@param[in] : offset 
	 *@param[in] : listener 
	 *@param[in] : userdata 
	 *@param[in] : obj
	 *@return : void
	 ******************************/
	private void sendData(String objectUrl, String contentType, InputStream input, long size, long offset,
			OssManagerListener listener, Object userdata, Object obj) throws IOException {
		// Reused for every sub-segment of the part; 1 MiB is the most one sub-segment reads.
		byte[] buf = new byte[1 * 1024 * 1024];
		long sendCount;
		long sended = 0;

		long total = (size + MAX_STREAM_SUB_SEGMENT - 1) / MAX_STREAM_SUB_SEGMENT;
		long index = 0;
		long remain = size;

		CallbackData cbData = (CallbackData)obj;

		while (index < total) {
			sendCount = remain < MAX_STREAM_SUB_SEGMENT ? remain : MAX_STREAM_SUB_SEGMENT;
			int got = 0;
			// Loops because read may return fewer bytes than asked, and the chunk must be complete
			// before it is sent.
			while (got < sendCount) {
				int n = input.read(buf, got, (int) sendCount - got);
				if (n == -1) {
					throw new IOException("unexpected end of stream");
				}
				got += n;
			}
			// The range is relative to the start of the part, not the object: a 2 MiB part gets
			// 0-1048575 and then 1048576-2097151. The write offset passed below is absolute.
			Long start = index * MAX_STREAM_SUB_SEGMENT;
			Long end = index * MAX_STREAM_SUB_SEGMENT + sendCount - 1;
			String strRange = start.toString();		
			strRange += "-";
			strRange += end.toString();
			
			cbData.getHeaderData().put("range", strRange);
			
			// up to three attempts per sub-segment
			for (int retry = 3; retry > 0; retry--) {
				try {
					// A new ByteArrayInputStream over buf on each attempt lets a retry resend the
					// same bytes, because the source stream has already been consumed. The third
					// failure is rethrown as an IOException with the original message.
					ossMgr.writeObjectByChunk(url, contentType, new ByteArrayInputStream(buf), sendCount, offset + sended, listener, userdata, obj);
					break;
				}  catch (Exception e) {
					if (retry == 1) {
						throw new IOException(e.getMessage());
					}
				}
			}
			
			remain -= sendCount;
			sended += sendCount;
			ProgressData data = (ProgressData) userdata;
			// completed is updated only after the sub-segment succeeds, so onProgress does not
			// count it twice, and putObject's next part offset moves forward.
			data.completed += sendCount;
			index++;
		}
	}

}
