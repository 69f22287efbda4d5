/*
 * Holds lookup maps for matching local contact photos by byte length: contact ids for each length,
 * the local length and photo field id for each contact id, and the server length for each contact
 * id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PhotoCidLengthCache {
    //根据照片长度获取CIDS
    private Map<Integer,Set<Integer>> len2CidsMap=new HashMap<Integer, Set<Integer>>();
    //根据cid获取本地长度
    private Map<Integer,Integer> cid2LenMap=new HashMap<Integer,Integer>();
    //根据cid获取对应的照片field_id
    private Map<Integer,Integer> cid2fieldIdMap=new HashMap<Integer,Integer>();
    
    /**
     * This map has no setter, so it is filled only through the map that its getter returns.
     */
    private Map<Integer,Integer> cid2ServerLenMap=new HashMap<Integer,Integer>();

    public Map<Integer, Set<Integer>> getLen2CidsMap() {
        return len2CidsMap;
    }

    /**
     * Each setter replaces the whole map, so any map returned earlier by a getter is no longer
     * part of this cache.
     */
    public void setLen2CidsMap(Map<Integer, Set<Integer>> len2CidsMap) {
        this.len2CidsMap = len2CidsMap;
    }

    public Map<Integer, Integer> getCid2LenMap() {
        return cid2LenMap;
    }

    public void setCid2LenMap(Map<Integer, Integer> cid2LenMap) {
        this.cid2LenMap = cid2LenMap;
    }

    public Map<Integer, Integer> getCid2fieldIdMap() {
        return cid2fieldIdMap;
    }

    public void setCid2fieldIdMap(Map<Integer, Integer> cid2fieldIdMap) {
        this.cid2fieldIdMap = cid2fieldIdMap;
    }

    public Map<Integer, Integer> getCid2ServerLenMap() {
        return cid2ServerLenMap;
    }
    


}
