/*
 * Holds one call-log entry as public fields, filled from the device database or from a backup
 * file. The nested comparator orders entries by phone number. uid() builds the key that the
 * SD-card restore task uses to find duplicates: the number with spaces removed, the date in whole
 * seconds, and the type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po;

import java.io.Serializable;
import java.util.Comparator;

public class Calllog {
    
    public int id;

    public long clientId;
    
    public String number;
    
    /**
     * This is a boxed Long, so it must be non-null before uid() is called, because uid() unboxes
     * it to divide it.
     */
    public Long date;
    
    public String defaultSortOrder;
    
    public long duration;
    
    /**number的标签*/
    public String cachedNumberLabel;
    
    /**与number相关的名字*/
    public String cachedName;
    
    /**通话类型,恢复时只接受1,2,3*/
    public int type;
    
    /**是否为新通话记录*/
    public int isNew;
    
    /**是否已读*/
    public int isRead;
    
    public String  contentType;
    
    public int cachedNumberType;
    
    
    /**
     * Treats two null arguments, or two entries equal under equals(), as equal. A null sorts after
     * any non-null entry. Otherwise it compares the number strings, treating a null number as "".
     * For example, "123" against a null number compares "123" with "", which gives a positive
     * result.
     */
    public static class CalllogComparator implements Comparator<Calllog>,Serializable{
        
        private static final long serialVersionUID = -5082909758223074149L;

        @Override
        public int compare(Calllog o1, Calllog o2) {
            int cr = 0;
            if ((o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2))) {
                cr = 0;
            } else if (o2 == null){
                cr = -1;
            } else if (o1 == null){
                cr = 1;
            } else {
                String n1 = o1.number == null?"" : o1.number;
                String n2 = o2.number == null?"" : o2.number;
                cr = n1.compareTo(n2);
            }
            return cr;
    }
        
    }
        
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("_id:").append(id);
        sb.append("client_id:").append(clientId).append(',');
        sb.append("type:").append(type).append(",");
        sb.append("number:").append(number).append(',');
        sb.append("date:").append(date).append(',');
        sb.append("is_read:").append(isRead).append(',');
        sb.append("cached_name:").append(cachedName).append(',');
        sb.append("duration:").append(duration).append(',');
        sb.append("is_new:").append(isNew).append(',');
        sb.append("default_sort_rder:").append(defaultSortOrder).append(',');
        sb.append("content_type:").append(contentType).append(',');
        sb.append("cached_number_type:").append(cachedNumberType).append(',');
        sb.append("cached_number_label").append(cachedNumberLabel);
        
        return sb.toString();
    }
    
    /**
     * Example: number "12 34", date 5678, type 3 gives "1234", then 5678/1000 = 5, then 3, for the
     * key "123453".
     */
    public String uid(){
        StringBuilder sb = new StringBuilder();
        if(number != null){
            for (int i = 0,len=number.length(); i < len; i++) {
                char c = number.charAt(i);
                if(c!= ' '){
                    sb.append(c);
                }
            }
        }
        // Integer division drops the milliseconds. Two entries with the same number digits and the
        // same type, dated within the same second, give the same key.
        sb.append(date/1000).append(type);
        return sb.toString();
    }
    
}
