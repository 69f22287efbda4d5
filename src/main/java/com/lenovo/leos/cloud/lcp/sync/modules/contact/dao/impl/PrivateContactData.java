/*
 * Keeps contact sync bookkeeping for one account in static memory and saves it as three serialized
 * files in the app's private storage. The bookkeeping is two two-way maps from local ids to server
 * ids (one for groups, one for contacts), a raw-contact version map, a checksum map and a portrait
 * map. Every public method first calls checkInit, which loads the files on first use and starts
 * fresh mapping and checksum data when a different user is passed. persist writes memory back to
 * disk, and clearData deletes the files and drops memory so the next access reloads.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.DuplexHashMap;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.PrivateData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class PrivateContactData {
    private static final String TAG = "PrivateContactData";
    private static final String PERSISIT_DB_FILE_NAME = "syncV3.obj";
    private static final String PERSISIT_CHECKSUM_MAP_FILE_NAME = "checksumMapV3.obj";
    private static final String PERSISIT_CONTACT_PORTRAIT_FILE_NAME="contactPortraitV3.obj";
    /**
     * Holds the owning user plus the group, contact and version maps; null means nothing is loaded
     * yet, which makes checkInit run init.
     */
    private static PrivateData contactMappingData = null;

    /**
     * Replaced wholesale by setContactChecksumMap and reset to an empty map when checkInit
     * switches user.
     */
    private static Map<Integer, CheckSumVO> checksumMap = null;
    /**
     * Keyed by raw contact id; checkInit leaves this map as it is when the user changes.
     */
    private static Map<Integer, ContactPortrait> contactPortraitMap = null;

    private PrivateContactData() {

    }

    public static synchronized DuplexHashMap<Integer, String> getClonedGroupData(Context context, String currentUser) {
        checkInit(context, currentUser);
        try {
            // The checked CloneNotSupportedException is rethrown unchecked, so callers get either
            // a clone or a runtime failure.
            return contactMappingData.cgMap.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public static synchronized String getGroupSid(Context context, int cid, String currentUser) {
        checkInit(context, currentUser);
        return contactMappingData.cgMap.getValue(cid);
    }
    
    public static synchronized void setGroupSid(Context context, int cid, String sid, String currentUser) {
        checkInit(context, currentUser);
        contactMappingData.cgMap.put(cid, sid);
    }
    
    public static synchronized void  delGroupSid(Context context, int cid, String currentUser) {
        checkInit(context, currentUser);
        contactMappingData.cgMap.removeByKey(cid);
    }
    
    /**
     * Returns 0 both for an empty or null sid and for a sid with no mapping, so 0 acts as "not
     * found".
     */
    public static synchronized int getGroupCid(Context context, String sid, String currentUser) {
        checkInit(context, currentUser);
        int ret = 0;
        if (!TextUtils.isEmpty(sid)) {
            Integer r = contactMappingData.cgMap.getKey(sid);
            if (null != r) {
                ret = r.intValue();
            }
        }
        return ret;
    }
    
    /**
     * Each version method calls checkInitVdata after checkInit because vrMap may be null even when
     * the mapping data itself is loaded.
     */
    public static synchronized void setRawContactVersion(Context context, int rawId, int version, String currentUser) {
        checkInit(context, currentUser);
        checkInitVdata();
        contactMappingData.vrMap.put(rawId, version);
    }
    
    public static synchronized Integer getRawContactVersion(Context context, int rawId, String currentUser) {
        checkInit(context, currentUser);
        checkInitVdata();
        return contactMappingData.vrMap.get(rawId);
    }
    
    public static synchronized void delRawContactVersion(Context context, int rawId, String currentUser) {
        checkInit(context, currentUser);
        checkInitVdata();
        contactMappingData.vrMap.remove(rawId);
    }
    
    public static synchronized void clearRawContactVersion(Context context, String currentUser) {
        checkInit(context, currentUser);
        checkInitVdata();
        contactMappingData.vrMap.clear();
    }
    
    private static void checkInitVdata() {
        // Creates the version map lazily, so a loaded or new PrivateData whose vrMap is null still
        // works.
        if (null == contactMappingData.vrMap) {
            contactMappingData.vrMap = new HashMap<Integer, Integer>();
        }
    }

    public static synchronized DuplexHashMap<Integer, String> getClonedContactData(Context context, String currentUser) {
        checkInit(context, currentUser);
        try {
            return contactMappingData.ctMap.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public static synchronized boolean containsContactSid(Context context, String currentUser) {
        checkInit(context, currentUser);
        // True as soon as at least one local contact id has a server id.
        return !(contactMappingData.ctMap.size() == 0);
    }
    
    public static synchronized String getContactSid(Context context, int cid, String currentUser) {
        checkInit(context, currentUser);
        return contactMappingData.ctMap.getValue(cid);
    }
    
    public static synchronized void setContactSid(Context context, int cid, String sid, String currentUser) {
        checkInit(context, currentUser);
        contactMappingData.ctMap.put(cid, sid);
    }
    
    public static synchronized void delContactSid(Context context, int cid, String currentUser) {
        checkInit(context, currentUser);
        contactMappingData.ctMap.removeByKey(cid);
    }

	/**
	 * Removes the mapping by server id, the reverse of delContactSid, which removes by local id.
	 */
	public static synchronized void delContactCid(Context context, String sid, String currentUser) {
		checkInit(context, currentUser);
		contactMappingData.ctMap.removeByValue(sid);
	}
    
    public static synchronized void clearContactSid(Context context, String currentUser) {
        checkInit(context, currentUser);
        contactMappingData.ctMap.clear();
    }
    
    /**
     * Same rule as getGroupCid: an empty sid or a missing mapping both yield 0.
     */
    public static synchronized int getContactCid(Context context, String sid, String currentUser) {
        checkInit(context, currentUser);
        int ret = 0;
        if (!TextUtils.isEmpty(sid)) {
            Integer r = contactMappingData.ctMap.getKey(sid);
            if (null != r) {
                ret = r.intValue();
            }
        }
        return ret;
    }
    
    private static void checkInit(Context context, String currentUser) {
        // Callers already hold this same class lock; since Java locks are reentrant, this block
        // does not block them.
        synchronized (PrivateContactData.class) {
            if (null == contactMappingData) {
                init(context, currentUser);
            }
            // Fresh data is used when loading left nothing, or when a non-empty user differs from
            // the stored owner ignoring case. For example, stored "ABC" and request "abc" keep the
            // data, while "xyz" starts over. A null or empty user keeps whatever was loaded.
            if (null == contactMappingData || (!TextUtils.isEmpty(currentUser) && !currentUser.equalsIgnoreCase(contactMappingData.currentUser))) {
                contactMappingData = new PrivateData(currentUser);
                checksumMap = new HashMap<Integer, CheckSumVO>();
            }
        }
    }


    /**
     * Stores the caller's map reference as given; passing null is allowed and makes the getter
     * hand back a new empty map.
     */
    public static synchronized void setContactChecksumMap(Context context, String currentUser, Map<Integer,CheckSumVO> checksumMap) {
        checkInit(context, currentUser);
        PrivateContactData.checksumMap = checksumMap;
    }
    
    public static synchronized Map<Integer,CheckSumVO> getContactChecksumMap(Context context, String currentUser){
        checkInit(context, currentUser);
        
        // The empty map made here for a null field is not stored, so later changes to it are not
        // part of what persist writes.
        return checksumMap == null ? new HashMap<Integer,CheckSumVO>() : checksumMap;
    }
    public static synchronized void saveContactPortrait(Context context,ContactPortrait contactPortrait,String currentUser){
    	checkInit(context, currentUser);
    	// The portrait must be non-null since its rawContactId is read; a later portrait with the
    	// same id replaces the earlier one.
    	contactPortraitMap.put(contactPortrait.rawContactId, contactPortrait);
    }
    public static synchronized ContactPortrait getContactPortrait(Context context,Integer rawContactId,String currentUser){
    	checkInit(context, currentUser);
    	return contactPortraitMap.get(rawContactId);
    }
    
    public static synchronized Map<Integer,ContactPortrait> getContactPortraitMap(Context context,String currentUser){
        checkInit(context, currentUser);
        // Returns the live map, not a copy, so callers' changes are saved by the next persist.
        return contactPortraitMap;
    }
    /**
     * The sid database loads first so contactMappingData is set before checkInit's user check.
     * Each loader falls back to an empty structure on any failure, including a missing file.
     */
    private static void init(Context context, String currentUser) {
    	initSidDb(context, currentUser);
    	initChecksumMap(context);
    	initContactPortraitMap(context);
    }
    
    private static void initSidDb(Context context, String currentUser) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput(PERSISIT_DB_FILE_NAME);
            ois = new ObjectInputStream(fis);
            // Any exception here, such as a missing file, an unreadable stream or a class
            // mismatch, leaves a new PrivateData for currentUser instead.
            contactMappingData = (PrivateData) ois.readObject();
        } catch (Exception e) {
            contactMappingData = new PrivateData(currentUser);
        } finally {
            IOUtil.close(fis);
            IOUtil.close(ois);
        }
    }

    @SuppressWarnings("unchecked")
    private static void initChecksumMap(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput(PERSISIT_CHECKSUM_MAP_FILE_NAME);
            ois = new ObjectInputStream(fis);
            // The cast is unchecked; a stored object of another type surfaces as a
            // ClassCastException, which the catch below turns into an empty map.
            checksumMap = (Map<Integer, CheckSumVO>) ois.readObject();
        } catch (Exception e) {
        	checksumMap = new HashMap<Integer, CheckSumVO>();
        } finally {
            IOUtil.close(fis);
            IOUtil.close(ois);
        }
    }

    @SuppressWarnings("unchecked")
    private static void initContactPortraitMap(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput(PERSISIT_CONTACT_PORTRAIT_FILE_NAME);
            ois = new ObjectInputStream(fis);
            contactPortraitMap = (Map<Integer, ContactPortrait>) ois.readObject();
        } catch (Exception e) {
        	contactPortraitMap = new HashMap<Integer, ContactPortrait>();
        } finally {
            IOUtil.close(fis);
            IOUtil.close(ois);
        }
    }
    /**
     * The three files are written one after another; a failure in one is only logged, and the
     * remaining files are still written.
     */
    public static synchronized void persist(Context context) {
    	writeSidDb(context);
    	writeChecksumMap(context);
    	writeContactPortrait(context);
    }
    
    private static void writeSidDb(Context context) {
        // Nothing is written when data was never loaded or was cleared, so any existing file is
        // left untouched.
        if (null != contactMappingData) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                // MODE_PRIVATE replaces the whole file, so each save holds the full current map,
                // not a delta.
                fos = context.openFileOutput(PERSISIT_DB_FILE_NAME, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(contactMappingData);
            } catch (Exception e) {
                Log.e(TAG, "Unexcepted exception in writeSidDb", e);
            } finally {
                IOUtil.close(oos);
                IOUtil.close(fos);
            }
        }
    }
    
    private static void writeChecksumMap(Context context) {
        // Skipped when the field is null, for example after clearData or after
        // setContactChecksumMap was given null.
        if (null != checksumMap) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = context.openFileOutput(PERSISIT_CHECKSUM_MAP_FILE_NAME, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(checksumMap);
            } catch (Exception e) {
                Log.e(TAG, "Unexcepted exception in writeChecksumMap", e);
            } finally {
                IOUtil.close(oos);
                IOUtil.close(fos);
            }
        }
    }

    private static void writeContactPortrait(Context context) {
        if (null != contactPortraitMap) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = context.openFileOutput(PERSISIT_CONTACT_PORTRAIT_FILE_NAME, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(contactPortraitMap);
            } catch (Exception e) {
                Log.e(TAG, "Unexcepted exception in writeSidDb", e);
            } finally {
                IOUtil.close(oos);
                IOUtil.close(fos);
            }
        }
    }
    /**
     * Deletes all three files, and afterwards drops every in-memory structure even if a delete
     * threw.
     */
    public static synchronized void clearData(Context context) {
        try {
        	context.deleteFile(PERSISIT_DB_FILE_NAME);
        	context.deleteFile(PERSISIT_CHECKSUM_MAP_FILE_NAME);
        	context.deleteFile(PERSISIT_CONTACT_PORTRAIT_FILE_NAME);
        } catch (Exception e) {
            Log.e(TAG, "Unexcepted exception in clearData", e);
        } finally {
        	// Nulling this field makes the next checkInit run init; with the files deleted, each
        	// loader then starts from empty data.
        	contactMappingData = null;
        	checksumMap = null;
        	contactPortraitMap = null;
        }
    }
    
}
