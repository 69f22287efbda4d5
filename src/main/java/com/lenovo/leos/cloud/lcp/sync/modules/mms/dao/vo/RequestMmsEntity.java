/*
 * Holds one message's fields and converts them to and from three forms. The first is an Android
 * Parcel: writeToParcel writes the fields, and CREATOR calls build to read them back in the same
 * order. The second is a JSONObject keyed by RequestMmsColumns, written by toJson and read by
 * parse. The third is a phone-list JSONObject with its own key names, read by parseFromPhoneList.
 * equals and hashCode compare only the content fields and leave out pduId and tmpFilepath, which
 * travel only through the Parcel. The static get* helpers return a caller's default when a key is
 * absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMmsEntity implements Parcelable{
	/**
	 * pduId is carried only by the Parcel. JSON writing and reading skip it, and so do equals and
	 * hashCode.
	 */
	public int pduId;
	public String address;
	/**
	 * parse sets date to -1 when the key is missing, so -1 means no date was given.
	 */
	public long date;
	public int read;
	public int type;
	public String subject;
	public String serviceCenter;
	public int locked;
	public String related;
	public String abst; //短信内容其实是存在这个地方
	public String messageClass;
	public int messageType;
	public String tmpFilepath;//临时记录邮件的存放地址
	
	/**
	 * table column
	 */
	public interface RequestMmsColumns{
		/**
		 * toJson writes with these keys and parse reads with them, so renaming one changes both
		 * the JSON that is written and the JSON that is accepted.
		 */
		static final String ADDRESS = "address";
		static final String DATE = "date";
		static final String READ = "read";
		static final String TYPE = "type";
		static final String SUBJECT = "subject";
		static final String SERVICE_CENTER = "service_center";
		static final String LOCKED = "locked";
		static final String RELATED = "related";
		static final String ABST = "abst";
		static final String MESSAGE_CLASS = "message_class";
		static final String MESSAGE_TYPE = "message_type";
		static final String FILE_PATH = "file_path";
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// The write order here must match build's read order field for field, because a Parcel has
		// no keys. Moving one line shifts every later value into the wrong field.
		dest.writeInt(pduId);
		dest.writeString(address);
		dest.writeLong(date);
		dest.writeInt(read);
		dest.writeInt(type);
		dest.writeString(subject);
		dest.writeString(serviceCenter);
		dest.writeInt(locked);
		dest.writeString(related);
		dest.writeString(abst);
		dest.writeString(messageClass);
		dest.writeInt(messageType);
		dest.writeString(tmpFilepath);
	}
	
	/**
	 * Rebuilds an entity from a Parcel, reading each value in the order writeToParcel wrote it.
	 * For example, the first readInt is the pduId and the next readString is the address.
	 */
	protected static RequestMmsEntity build(Parcel src){
		RequestMmsEntity requestMmsEntity = new RequestMmsEntity();
		requestMmsEntity.setPduId(src.readInt());
		requestMmsEntity.setAddress(src.readString());
		requestMmsEntity.setDate(src.readLong());
		requestMmsEntity.setRead(src.readInt());
		requestMmsEntity.setType(src.readInt());
		requestMmsEntity.setSubject(src.readString());
		requestMmsEntity.setServiceCenter(src.readString());
		requestMmsEntity.setLocked(src.readInt());
		requestMmsEntity.setRelated(src.readString());
		requestMmsEntity.setAbst(src.readString());
		requestMmsEntity.setMessageClass(src.readString());
		requestMmsEntity.setMessageType(src.readInt());
		requestMmsEntity.setTmpFilepath(src.readString());
		return requestMmsEntity;
	}
	
	/**
	 * Android uses this static CREATOR to rebuild entities, both singly and as arrays, from a
	 * Parcel.
	 */
	public static final Creator<RequestMmsEntity> CREATOR = new Creator<RequestMmsEntity>() {  
        @Override  
        public RequestMmsEntity[] newArray(int size) {
            return new RequestMmsEntity[size];  
        }  
  
        @Override
		public RequestMmsEntity createFromParcel(Parcel src) {  
        	return build(src);  
        }  
    }; 

	public int getPduId() {
		return pduId;
	}

	public void setPduId(int pduId) {
		this.pduId = pduId;
	}

	public String getTmpFilepath() {
		return tmpFilepath;
	}

	public void setTmpFilepath(String tmpFilepath) {
		this.tmpFilepath = tmpFilepath;
	}

	public int getRead() {
		return read;
	}
	
	public void setRead(int read) {
		this.read = read;
	}
	
	public String getServiceCenter() {
		return serviceCenter;
	}
	
	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public long getDate() {
		return date;
	}
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public int getLocked() {
		return locked;
	}
	
	public void setLocked(int locked) {
		this.locked = locked;
	}
	
	public String getRelated() {
		return related;
	}
	
	public void setRelated(String related) {
		this.related = related;
	}
	
	public String getAbst() {
		return abst;
	}
	
	public void setAbst(String abst) {
		this.abst = abst;
	}
	
	public String getMessageClass() {
		return messageClass;
	}
	
	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}
	
	public int getMessageType() {
		return messageType;
	}
	
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	@Override
	public String toString() {
		return "RequestMmsEntity [pduId=" + pduId + ", address=" + address
				+ ", date=" + date + ", read=" + read + ", type=" + type
				+ ", subject=" + subject + ", serviceCenter=" + serviceCenter
				+ ", locked=" + locked + ", related=" + related + ", abst="
				+ abst + ", messageClass=" + messageClass + ", messageType="
				+ messageType + ", tmpFilepath=" + tmpFilepath + "]";
	}

	/**
	 * Folds the same fields that equals compares, leaving out pduId and tmpFilepath, so equal
	 * objects always share a hash. The long date is folded to an int by XOR-ing its two halves:
	 * 0x100000002 ^ 0x1 = 0x100000003, which casts to 3. Null strings add 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((abst == null) ? 0 : abst.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result
				+ ((messageClass == null) ? 0 : messageClass.hashCode());
		result = prime * result + messageType;
		result = prime * result + ((related == null) ? 0 : related.hashCode());
		result = prime * result
				+ ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + read;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequestMmsEntity other = (RequestMmsEntity) obj;
		if (abst == null) {
			if (other.abst != null)
				return false;
		} else if (!abst.equals(other.abst))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (date != other.date)
			return false;
		if (locked != other.locked)
			return false;
		if (messageClass == null) {
			if (other.messageClass != null)
				return false;
		} else if (!messageClass.equals(other.messageClass))
			return false;
		if (messageType != other.messageType)
			return false;
		if (related == null) {
			if (other.related != null)
				return false;
		} else if (!related.equals(other.related))
			return false;
		if (serviceCenter == null) {
			if (other.serviceCenter != null)
				return false;
		} else if (!serviceCenter.equals(other.serviceCenter))
			return false;
		if (read != other.read)
			return false;
		if (subject == null) {
			if (other.subject != null)
				return false;
		} else if (!subject.equals(other.subject))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
	/**
	 * Writes every field except pduId and tmpFilepath. With Android's JSONObject, putting a null
	 * value removes the key, so null strings are simply absent from the output. parse then
	 * restores them to null through its defaults.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(RequestMmsColumns.ADDRESS, address);
		jsonObject.put(RequestMmsColumns.DATE, date);
		jsonObject.put(RequestMmsColumns.READ, read);
		jsonObject.put(RequestMmsColumns.TYPE, type);
		jsonObject.put(RequestMmsColumns.SUBJECT, subject);
		jsonObject.put(RequestMmsColumns.SERVICE_CENTER, serviceCenter);
		jsonObject.put(RequestMmsColumns.LOCKED, locked);
		jsonObject.put(RequestMmsColumns.RELATED, related);
		jsonObject.put(RequestMmsColumns.ABST, abst);
		jsonObject.put(RequestMmsColumns.MESSAGE_CLASS, messageClass);
		jsonObject.put(RequestMmsColumns.MESSAGE_TYPE, messageType);
		return jsonObject;
	}
	
	/**
	 * Overwrites this object's fields and returns it, so calls can be chained. A missing key
	 * resets its field to the default (date -1, ints 0, strings null) and does not keep the
	 * earlier value. pduId and tmpFilepath are not touched. A present value that can't be read as
	 * the field's type throws JSONException.
	 */
	public RequestMmsEntity parse(JSONObject jsonObject) throws JSONException {
		this.address = getString(jsonObject, RequestMmsColumns.ADDRESS, null); 
		this.date = getLong(jsonObject, RequestMmsColumns.DATE, -1L); 
		this.read = getInt(jsonObject, RequestMmsColumns.READ, 0); 
		this.type = getInt(jsonObject, RequestMmsColumns.TYPE, 0);
		this.subject = getString(jsonObject, RequestMmsColumns.SUBJECT, null); 
		this.serviceCenter = getString(jsonObject, RequestMmsColumns.SERVICE_CENTER, null); 
		this.locked = getInt(jsonObject, RequestMmsColumns.LOCKED, 0); 
		this.related = getString(jsonObject, RequestMmsColumns.RELATED, null); 
		this.abst = getString(jsonObject, RequestMmsColumns.ABST, null);
		this.messageClass = getString(jsonObject, RequestMmsColumns.MESSAGE_CLASS, null); 
		this.messageType = getInt(jsonObject, RequestMmsColumns.MESSAGE_TYPE, 0);
		return this;
	}
	
	/**
	 * Reads the phone-list key names: "sub" fills subject and "body" fills abst. A missing type or
	 * locked becomes -1, not the 0 that parse uses. read, serviceCenter, related, messageClass,
	 * messageType, pduId and tmpFilepath keep whatever values they held before.
	 */
	public RequestMmsEntity parseFromPhoneList(JSONObject jsonObject) throws JSONException {
		this.address = getString(jsonObject, "address", null); 
		this.date = getLong(jsonObject, "date", -1L); 
		this.subject = getString(jsonObject, "sub", null);
		this.abst = getString(jsonObject, "body", null);
		this.type = getInt(jsonObject, "type", -1);
		this.locked = getInt(jsonObject, "locked", -1); 
		return this;
	}
	
	/**
	 * The has() check turns a missing key into the default instead of the JSONException that
	 * getBoolean alone would throw.
	 */
	public static boolean getBoolean(JSONObject jsonObject, String name, boolean def) throws JSONException {
		boolean defaultValue = def;
		if(jsonObject.has(name)){
			defaultValue = jsonObject.getBoolean(name);
		}
		return defaultValue;
	}
	
	/**
	 * Example: with {"sub":"Hi"}, the name "sub" returns "Hi". A missing "sub" returns def, which
	 * is null in both parse methods.
	 */
	public static String getString(JSONObject jsonObject, String name, String def) throws JSONException {
		String defaultValue = def;
		if(jsonObject.has(name)){
			defaultValue = jsonObject.getString(name);
		}
		return defaultValue;
	}
	
	/**
	 * Example: parse passes -1L, so JSON without "date" yields -1. {"date":5} yields 5.
	 */
	public static long getLong(JSONObject jsonObject, String name, long def) throws JSONException {
		long defaultValue = def;
		if(jsonObject.has(name)){
			defaultValue = jsonObject.getLong(name);
		}
		return defaultValue;
	}
	
	/**
	 * The default depends on the caller. A missing "type" gives 0 in parse and -1 in
	 * parseFromPhoneList.
	 */
	public static int getInt(JSONObject jsonObject, String name, int def) throws JSONException {
		int defaultValue = def;
		if(jsonObject.has(name)){
			defaultValue = jsonObject.getInt(name);
		}
		return defaultValue;
	}
}
