/*
 * Plain holder for a contact's raw id, display name, joined phone numbers and photo id, with a
 * toString that lists all four.
 */
package com.lenovo.leos.cloud.sync.combine.service.entity;

public class ContactSimpleInfo {


    private Integer rawContactId;
    /**
     * Name and phone numbers start as empty strings rather than null, and photoId starts at -1
     * until set; rawContactId stays null until set.
     */
    private String name="";
    private String allPhoneNumber = "";
    private Integer photoId=-1 ;

    public Integer getRawContactId() {
        return rawContactId;
    }
    public void setRawContactId(Integer rawContactId) {
        this.rawContactId = rawContactId;
    }
    public Integer getPhotoId() {
        return photoId;
    }
    public void setPhotoId(Integer photoId) {
        this.photoId = photoId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getAllPhoneNumber() {
        return allPhoneNumber;
    }
    public void setAllPhoneNumber(String allPhoneNumber) {
        this.allPhoneNumber = allPhoneNumber;
    }
    @Override
    public String toString() {
        return "ContactSimpleInfo [rawContactId=" + rawContactId
                + ", photoId=" + photoId + ", name=" + name
                + ", allPhoneNumber=" + allPhoneNumber + "]";
    }

}
