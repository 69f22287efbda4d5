/*
 * Caches contact-merge data in three static weak-keyed maps: raw contact id to its field-id list,
 * field id to Field, and raw contact id to a ContactSimpleInfo. getMergeCache creates the single
 * instance lazily, and every instance method works on the static maps, so all callers share one
 * set of data. clearById uses a contact's field-id list to drop that contact's Field entries.
 * Being WeakHashMaps, entries can be dropped by the garbage collector once their Integer key is no
 * longer strongly referenced, so a get may return null even after a put.
 */
package com.lenovo.leos.cloud.sync.combine.service.cache;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class MergeCache {

    /**
     * Set once by getMergeCache and then returned on each later call.
     */
    private static MergeCache mergeCache;
    /**
     * Links each contact to its field ids; clearById reads this list to find which
     * fieldId2FieldMap entries to remove.
     */
    private static Map<Integer,ArrayList<Integer>> contactId2FiledIdMap = new WeakHashMap<Integer,ArrayList<Integer>>();
    private static Map<Integer,Field> fieldId2FieldMap = new WeakHashMap<Integer,Field>();
    private static Map<Integer,ContactSimpleInfo> simpleContactDataMap = new WeakHashMap<Integer,ContactSimpleInfo>();

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops a second
     * instance when two threads both saw null.
     */
    public static MergeCache getMergeCache(){
        if(mergeCache == null){
            synchronized (MergeCache.class) {
                if(mergeCache == null){
                    mergeCache = new MergeCache();
                }
            }
        }
        return mergeCache;
    }

    public void clear(){
        MergeCache.contactId2FiledIdMap.clear();
        MergeCache.fieldId2FieldMap.clear();
        MergeCache.simpleContactDataMap.clear();
    }

    /**
     * The id list is read before it is removed because it is the only link to the contact's Field
     * entries; a contact with no list still loses its simple info.
     */
    public void clearById(int rawContactId) {
        ArrayList<Integer> allFiled = MergeCache.contactId2FiledIdMap.get(rawContactId);
        if(allFiled != null){
            for(Integer fieldId : allFiled){
                MergeCache.fieldId2FieldMap.remove(fieldId);
            }
        }
        MergeCache.contactId2FiledIdMap.remove(rawContactId);
        MergeCache.simpleContactDataMap.remove(rawContactId);
    }

    public ArrayList<Integer> getFullFiledIdByRawContactId(int rawContactId){
        return MergeCache.contactId2FiledIdMap.get(rawContactId);
    }

    /**
     * Stores the caller's list itself, so later changes to that list are seen by lookups and by
     * clearById.
     */
    public void setFullFiledIdByRawContactId(int rawContactId,ArrayList<Integer> allField){
        MergeCache.contactId2FiledIdMap.put(rawContactId, allField);
    }


    public ContactSimpleInfo getSimpleContactDataById(int rawContactId){
        return MergeCache.simpleContactDataMap.get(rawContactId);
    }

    public void setSimpleContactDataById(int rawContactId,ContactSimpleInfo contactSimpleInfo){
        MergeCache.simpleContactDataMap.put(rawContactId, contactSimpleInfo);
    }

    public Field getFieldByFieldId(int fieldId){
        return MergeCache.fieldId2FieldMap.get(fieldId);
    }

    public void setFieldByFieldId(int fieldId,Field field){
        MergeCache.fieldId2FieldMap.put(fieldId, field);
    }
}
