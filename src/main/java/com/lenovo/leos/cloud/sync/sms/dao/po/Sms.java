/*
 * Holds one text message as a serializable record with public fields and matching accessors, plus
 * helpers for telling messages apart. equals and hashCode cover address, body, date, locked, read,
 * serviceCenter, status, subject and type, but not id or threadId, so records that differ only in
 * those two fields are equal. uid builds a string key from a narrower set of fields. The nested
 * SmsComparator orders messages by address.
 */
package com.lenovo.leos.cloud.sync.sms.dao.po;

import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.io.Serializable;
import java.util.Comparator;

public class Sms implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Named values for type; uid appends type to its key, so an inbox message and a sent message
     * with the same text and time give different keys.
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    
    public int id;
    public int threadId;
    public int read; //0 未读, 1 已读.
    public int status;
    public int type;
    public int locked;
    /**
     * equals compares this exact value, while uid truncates it to a multiple of 1000 first.
     */
    public long date;
    public String address;
    public String subject;
    public String body;
    public String serviceCenter;
     
    

    /**
     * Accessors for the LCP code, which reads and writes the same fields through them.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("_id:").append(id);
		builder.append("thread_id:").append(threadId).append(',');
		builder.append("address:").append(address).append(',');
		builder.append("date:").append(date).append(',');
		builder.append("read:").append(read).append(',');
		builder.append("status:").append(status).append(',');
		builder.append("type:").append(type).append(',');
		builder.append("subject:").append(subject).append(',');
		builder.append("body:").append(body).append(',');
		builder.append("service_center:").append(serviceCenter).append(',');
		builder.append("locked:").append(locked);
		return builder.toString();
	}

	/**
	 * Builds a match key by joining, with no separator, the address after SmsUtil.formatPhone, the
	 * date rounded down to a multiple of 1000, the body with null read as empty, and the type. For
	 * example a date of 123456 becomes 123000, so two records whose dates differ only below the
	 * thousand give the same key even though equals would call them different.
	 */
	public String uid() {
		String tempAddress = SmsUtil.formatPhone(address);
		StringBuilder buffer = new StringBuilder();
		buffer.append(tempAddress).append((date/1000)*1000).append(body==null?"":body).append(type);
		return buffer.toString();
	}
	
    @Override
    public int hashCode() {
        // Mixes the same nine fields that equals compares, using the usual 31 multiplier, so equal
        // messages hash alike; a null string field adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((body == null) ? 0 : body.hashCode());
        // Folds the 64-bit date into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) (date ^ (date >>> 32));
        result = prime * result + locked;
        result = prime * result + read;
        result = prime * result + ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
        result = prime * result + status;
        result = prime * result + ((subject == null) ? 0 : subject.hashCode());
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            // Checks each field in turn and returns false at the first mismatch; two string fields
            // match when both are null or equals holds, and the numeric fields match when ==
            // holds.
            Sms other = (Sms) obj;
            if (address == null) {
                if (other.address != null) {
                    return false;
                }
            } else if (!address.equals(other.address)) {
                return false;
            }
            if (body == null) {
                if (other.body != null) {
                    return false;
                }
            } else if (!body.equals(other.body)) {
                return false;
            }
            if (date != other.date) {
                return false;
            }
            if (locked != other.locked) {
                return false;
            }
            if (read != other.read) {
                return false;
            }
            if (serviceCenter == null) {
                if (other.serviceCenter != null) {
                    return false;
                }
            } else if (!serviceCenter.equals(other.serviceCenter)) {
                return false;
            }
            if (status != other.status) {
                return false;
            }
            if (subject == null) {
                if (other.subject != null) {
                    return false;
                }
            } else if (!subject.equals(other.subject)) {
                return false;
            }
            if (type != other.type) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Orders messages by address only, reading a null address as empty and placing null messages
     * after all non-null ones.
     */
    public static class SmsComparator implements Comparator<Sms>, Serializable {

        private static final long serialVersionUID = 6632177402383762366L;

        public int compare(Sms sms1, Sms sms2) {
            if (sms1 == null && sms2 == null) {
                return 0;
            } else if (sms2 == null) {
                return -1;
            } else if (sms1 == null) {
                return 1;
            } else if (sms1.equals(sms2)) {
                return 0;
            } else {
                String add1 = sms1.address == null ? "" : sms1.address;
                String add2 = sms2.address == null ? "" : sms2.address;
                return add1.compareTo(add2);
            }
        }
    }

    
}
