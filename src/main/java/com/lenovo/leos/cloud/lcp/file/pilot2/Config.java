package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;

/**
 * Where the object store lives and the developer credentials a login presents. DEFAULT is the
 * one PilotUtils fills from the server configuration; operators keep their own copy.
 * cos serves buckets and objects, air serves logins, iocos serves batch transfers.
 */
public class Config implements Cloneable {

    public static final Config DEFAULT = new Config();

    private String developerKid;
    private String developerKey;
    private String appId;
    private URIRoller cosURIRoller;
    private URIRoller airURIRoller;
    private URIRoller iocosURIRoller;

    public String getDeveloperKid() {
        return developerKid;
    }

    public void setDeveloperKid(String developerKid) {
        this.developerKid = developerKid;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public void setDeveloperKey(String developerKey) {
        this.developerKey = developerKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public URIRoller getCosURIRoller() {
        return cosURIRoller;
    }

    public void setCosURIRoller(URIRoller cosURIRoller) {
        this.cosURIRoller = cosURIRoller;
    }

    public URIRoller getAirURIRoller() {
        return airURIRoller;
    }

    public void setAirURIRoller(URIRoller airURIRoller) {
        this.airURIRoller = airURIRoller;
    }

    public URIRoller getIocosURIRoller() {
        return iocosURIRoller;
    }

    public void setIocosURIRoller(URIRoller iocosURIRoller) {
        this.iocosURIRoller = iocosURIRoller;
    }

    @Override
    public Config clone() throws CloneNotSupportedException {
        return (Config) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Config)) {
            return false;
        }
        Config other = (Config) o;
        return same(developerKid, other.developerKid) && same(developerKey, other.developerKey)
                && same(appId, other.appId) && same(cosURIRoller, other.cosURIRoller)
                && same(airURIRoller, other.airURIRoller) && same(iocosURIRoller, other.iocosURIRoller);
    }

    @Override
    public int hashCode() {
        int h = 17;
        for (Object o : new Object[] {developerKid, developerKey, appId, cosURIRoller, airURIRoller, iocosURIRoller}) {
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
