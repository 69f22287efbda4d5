/*
 * Collects the string keys and a few values shared by the photo protocol code. It declares no
 * methods, so every member is an implicitly public static final constant. Java inlines such
 * compile-time constants into the classes that use them, so a changed value takes effect only in
 * classes recompiled against it.
 */
package com.lenovo.leos.cloud.sync.photo.dao.protocol;

public interface Protocol {
    String KEY_ERROR = "error";
    String KEY_RESULT = "result";
    String KEY_DATA = "data";

    /**
     * These two result values are ints, unlike the string constants around them.
     */
    int VALUE_RESULT_OK = 0;
    int VALUE_RESULT_ERROR = 1;

    String KEY_VALUE = "value";
    String KEY_ID = "id";
    String KEY_COUNT = "count";
    String KEY_CACHE_KEY = "cacheKey";

    String KEY_PHOTO_COUNT = "photo_count";
    String KEY_ALBUM_COUNT = "album_count";
    String KEY_TOTAL = "total";

    String KEY_URL = "url";
    String KEY_SIZE = "size";

    String KEY_PHOTO_ID = "photoid";
    String KEY_ALBUM_ID = "albumid";
    String KEY_NAME = "name";
    String KEY_OFFSET = "offset";
    String KEY_LIMIT = "limit";

    String KEY_START = "start";
    String KEY_END = "end";
    String KEY_OP = "op";
    String KEY_LINK = "link";
    String KEY_AUTO_MODULE = "module";
    String KEY_AUTO_INTERNAL = "interval";
    String KEY_AUTO_CONFIG = "auto_config";
    String KEY_NETWORK_STRATEGY = "network_strategy";
    String KEY_PROMOTION_IMAGE = "promotion_image";
    String KEY_BOOT_IMAGE = "boot_image";

    String KEY_PHOTO_LIST = "photolist";
    String KEY_ALBUM_PHOTO_LIST = "photo";
    String KEY_ORIGINAL_ADLER = "origin";

    String KEY_REAL_ADLER = "compressed";
    String KEY_ALBUM_LIST = "albumlist";
    String KEY_THUMBNAIL = "thumbnail";
    String KEY_LAST_MODIFY = "last_modify";
    String KEY_UPLOAD = "upload";
    String KEY_COVER = "cover";
    String KEY_DOWN_URL = "downurl";
    String KEY_CORRECT = "correct";
    String KEY_FORCE_UPDATE = "force_update";
    String KEY_AUTO_ENABLE = "enable";
    String KEY_FORCE_UPDATE_VALUE = "update";

    String VALUE_SEPRATOR = ";";
    String KEY_COVER_ID = "coverId";
    String VAL_MODULE_CONTACT = "contact";
    String VAL_MODULE_SMS = "sms";
    /**
     * The call-log module value is "callhistory", not the "calllog" category key the one-key
     * loggers compare against, so the two strings are not interchangeable.
     */
    String VAL_MODULE_CALLLOG = "callhistory";
    String KEY_HEADER_ALBUM = "ALBUM";
    String KEY_HEADER_NAME = "NAME";
    String KEY_ALBUM = "album";
}
