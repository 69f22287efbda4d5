/*
 * Static helpers that turn contact values into comparable strings. Phone numbers lose a leading
 * +86 and all spaces and dashes, names are built from structured parts in an order chosen by
 * whether any Chinese character appears, and addresses and organizations are joined from trimmed
 * parts. In every builder null parts become empty strings and parts are joined with no separator.
 */
package com.lenovo.leos.cloud.sync.combine.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MergeContactUtil {

    /**
     * Matches one character in the range U+4E00 to U+9FA5; getContactName only needs one hit from
     * find().
     */
    private static final Pattern ZH_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");//整个中文汉字的编码大概应该是4E00-9FA5

    /**
     * Both numbers are normalized first, and an empty or null result on either side gives false,
     * so two empty numbers never match; "+86 138-0000" and "1380000" both become "1380000" and
     * match.
     */
    public static boolean equalsPhoneNumber(String one,String two){
        one = buildPhoneNumber(one);
        if(TextUtils.isEmpty(one)){
            return false;
        }

        two = buildPhoneNumber(two);
        if(TextUtils.isEmpty(two)){
            return false;
        }
        return one.equals(two);
    }

    public static String buildPhoneNumber(String fSource){
        String source = fSource;
        if(!TextUtils.isEmpty(source)){
            // Only this prefix is removed, so "+1 555" becomes "+1555" and keeps its code.
            if(source.startsWith("+86")){
                source = source.substring(3);
            }
            source = source.replaceAll(" ", "").replaceAll("-", "");
        }
        return source;
    }
    /**
     * A non-empty data1 is returned as is; otherwise data2 to data6 are read as first, last,
     * prefix, middle and suffix, each trimmed with null as "".
     */
    public static String getContactName(Data data) {
        String contactName = null;
        String contactName_1 = data.data1;
        if(!TextUtils.isEmpty(contactName_1)){
            contactName = contactName_1;
        }else{
            String firstName = data.data2;
            if(firstName == null) {
                firstName = "";
            }else {
                firstName = firstName.trim();
            }

            String lastName = data.data3;
            if(lastName == null) {
                lastName = "";
            }else {
                lastName = lastName.trim();
            }

            String prefix = data.data4;
            if(prefix == null) {
                prefix = "";
            }else {
                prefix = prefix.trim();
            }

            String middleName = data.data5;
            if(middleName == null) {
                middleName = "";
            }else {
                middleName = middleName.trim();
            }

            String suffix = data.data6;
            if(suffix == null) {
                suffix = "";
            }else {
                suffix = suffix.trim();
            }
            // Prefix and suffix are scanned for Chinese here but never appear in the returned
            // name.
            String allFullName = firstName + lastName + prefix + middleName + suffix;
            Matcher matcher = ZH_PATTERN.matcher(allFullName);
            // With Chinese, the last name goes first: first "明", last "李" gives "李明"; otherwise
            // first "John", middle "Q", last "Doe" gives "JohnQDoe" with no spaces.
            if(matcher.find()){//包含中文
                contactName = lastName + middleName + firstName;
            }else{
                contactName = firstName + middleName + lastName;
            }
        }
        return contactName;
    }


    /**
     * Joins data4 to data10 as street, PO box, neighborhood, city, state, postal code and country,
     * each trimmed; all null gives "".
     */
    public static String getAddress(Data data){
        String pStreet = data.data4;
        if(pStreet == null) {
            pStreet = "";
        }else {
            pStreet = pStreet.trim();
        }

        String pobox =  data.data5;
        if(pobox == null) {
            pobox = "";
        }else {
            pobox = pobox.trim();
        }

        String neighborhood =  data.data6;
        if(neighborhood == null) {
            neighborhood = "";
        }else {
            neighborhood = neighborhood.trim();
        }

        String city = data.data7;
        if(city == null) {
            city = "";
        }else {
            city = city.trim();
        }

        String state = data.data8;
        if(state == null) {
            state = "";
        }else {
            state = state.trim();
        }

        String postalCode = data.data9;
        if(postalCode == null) {
            postalCode = "";
        }else {
            postalCode = postalCode.trim();
        }

        String country = data.data10;
        if(country == null) {
            country = "";
        }else {
            country = country.trim();
        }
        return  pStreet +pobox +neighborhood + city + state + postalCode + country;
    }

    /**
     * Joins trimmed data1 and data4, so "Acme" and " Dev " give "AcmeDev".
     */
    public static String getOrganization(Data data){
        String company = data.data1;
        if(company == null){
            company = "";
        }else{
            company = company.trim();
        }
        String jobTitle = data.data4;
        if(jobTitle == null){
            jobTitle = "";
        }else{
            jobTitle = jobTitle.trim();
        }

        return company + jobTitle;
    }
}
