package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Like PhotoCidLengthCache, but lengths are strings, so len2CidsMap keys and cid2LenMap values are
 * strings. It adds a sid-to-server-Adler map.
 */
public class PhotoSyncCache {
    //根据照片长度获取CIDS
    private Map<String,Set<Integer>> len2CidsMap= new HashMap<String, Set<Integer>>();
    //根据cid获取本地长度
    private Map<Integer,String> cid2LenMap= new HashMap<Integer,String>();
    //根据cid获取对应的照片field_id
    private Map<Integer,Integer> cid2fieldIdMap= new HashMap<Integer,Integer>();
    //根据cid获取服务端照片大小
    private Map<Integer,String> cid2ServerLenMap= new HashMap<Integer,String>();
    //根据sid获取服务端Adler
    private Map<String,String> sid2ServerAdlerMap = new HashMap<String, String>();

    public Map<String, Set<Integer>> getLen2CidsMap() {
        return len2CidsMap;
    }

    public void setLen2CidsMap(Map<String, Set<Integer>> len2CidsMap) {
        this.len2CidsMap = len2CidsMap;
    }

    public Map<Integer, String> getCid2LenMap() {
        return cid2LenMap;
    }

    public void setCid2LenMap(Map<Integer, String> cid2LenMap) {
        this.cid2LenMap = cid2LenMap;
    }

    public Map<Integer, Integer> getCid2fieldIdMap() {
        return cid2fieldIdMap;
    }

    public void setCid2fieldIdMap(Map<Integer, Integer> cid2fieldIdMap) {
        this.cid2fieldIdMap = cid2fieldIdMap;
    }

    /**
     * cid2ServerLenMap and sid2ServerAdlerMap have no setters. They are filled only through the
     * maps these getters return.
     */
    public Map<Integer, String> getCid2ServerLenMap() {
        return cid2ServerLenMap;
    }

    public Map<String, String> getSid2ServerAdlerMap() {
        return sid2ServerAdlerMap;
    }

}
