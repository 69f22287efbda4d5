/*
 * Lists each system setting that is backed up and restored, pairing its raw settings-table key
 * with a KEY_TYPE constant from Setting. The service iterates values() in declaration order for
 * both backup and restore. It switches on getType() to choose the DAO call, and uses getKey() as
 * both the settings name and the JSON field name.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.po;

/**
 * Setting表的KEY
 */
public enum SettingKey implements Setting {

    // 无线网
    wifiOn("wifi_on", KEY_TYPE_INT),
    
    // 蓝牙
    bluetoothOn("bluetooth_on", KEY_TYPE_INT),
    bluetoothDiscoverability("bluetooth_discoverability", KEY_TYPE_INT),
    bluetoothDiscoverabilityTimeout("bluetooth_discoverability_timeout", KEY_TYPE_INT),

    // 铃声
    ringtone("ringtone", KEY_TYPE_URI),
    /**
     * URI-typed keys hold a media content URI: backup stores the audio file's path and packs the
     * file, and restore resolves the path back to a URI.
     */
    ringtone2("ringtone_2", KEY_TYPE_URI),
    smsNotifiSound("sms_notifi_sound", KEY_TYPE_URI),

    // 音量
    volumeMusic("volume_music", KEY_TYPE_INT),
    volumeRing("volume_ring", KEY_TYPE_INT),
    volumeSystem("volume_system", KEY_TYPE_INT),
    volumeVoice("volume_voice", KEY_TYPE_INT),
    volumeNotification("volume_notification", KEY_TYPE_INT),
    volumeBluetoothSco("volume_bluetooth_sco", KEY_TYPE_INT),
    volumeAlarm("volume_alarm", KEY_TYPE_INT),

    // 自动旋转
    accelerometerRotation("accelerometer_rotation", KEY_TYPE_INT),

    // 屏幕亮度
    screenBrightness("screen_brightness", KEY_TYPE_INT),
    
    //当前用户所处情景模式
    mtkAudioprofileActive("mtk_audioprofile_active", KEY_TYPE_STRING),
    
    //来电提醒  震动提醒
    vibrateWhenRinging("vibrate_when_ringing", KEY_TYPE_INT),
    
    // lenovo滚屏
    smartRoll("smart_roll", KEY_TYPE_INT),

    // 窄边触摸
    wideTouch("wide_touch", KEY_TYPE_INT),

    // 手势解锁
    swingLockEnabled("swing_lock_enabled", KEY_TYPE_INT),

    // Hello Lenovo
    smartCallAnswer("smart_call_answer", KEY_TYPE_INT),

    // 语音助手
    // 主页键唤醒
    levoiceEnableHome("levoice_enable_home", KEY_TYPE_INT),

    // 电源键唤醒
    levoiceEnablePower("levoice_enable_power", KEY_TYPE_INT),

    // 中间按键灯
    sideKeyBacklight("side_key_backlight", KEY_TYPE_INT);

    /** key */
    private String key = null;
    /** key类型 */
    private int type;

    /**
     * The key string must match the settings-table name exactly, since it is passed unchanged to
     * the DAO.
     */
    private SettingKey(String key, int type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return this.key;
    }

    public int getType() {
        return this.type;
    }

}
