package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Like PhotoCidLengthCache, but keyed by the photos' Adler checksums, as strings, instead of their
 * lengths. It adds a sid-to-server-Adler map.
 */
public class PhotoSyncCache {
    //根据照片Adler获取CIDS
    private Map<String,Set<Integer>> adler2CidsMap= new HashMap<String, Set<Integer>>();
    //根据cid获取本地Adler
    private Map<Integer,String> cid2AdlerMap= new HashMap<Integer,String>();
    //根据cid获取对应的照片field_id
    private Map<Integer,Integer> cid2fieldIdMap= new HashMap<Integer,Integer>();
    //根据cid获取服务端Adler
    private Map<Integer,String> cid2ServerAdlerMap= new HashMap<Integer,String>();
    //根据sid获取服务端Adler
    private Map<String,String> sid2ServerAdlerMap = new HashMap<String, String>();

    public Map<String, Set<Integer>> getAdler2CidsMap() {
        return adler2CidsMap;
    }

    public void setAdler2CidsMap(Map<String, Set<Integer>> adler2CidsMap) {
        this.adler2CidsMap = adler2CidsMap;
    }

    public Map<Integer, String> getCid2AdlerMap() {
        return cid2AdlerMap;
    }

    public void setCid2AdlerMap(Map<Integer, String> cid2AdlerMap) {
        this.cid2AdlerMap = cid2AdlerMap;
    }

    public Map<Integer, Integer> getCid2fieldIdMap() {
        return cid2fieldIdMap;
    }

    public void setCid2fieldIdMap(Map<Integer, Integer> cid2fieldIdMap) {
        this.cid2fieldIdMap = cid2fieldIdMap;
    }

    /**
     * cid2ServerAdlerMap and sid2ServerAdlerMap have no setters. They are filled only through the
     * maps these getters return.
     */
    public Map<Integer, String> getCid2ServerAdlerMap() {
        return cid2ServerAdlerMap;
    }

    public Map<String, String> getSid2ServerAdlerMap() {
        return sid2ServerAdlerMap;
    }

}
