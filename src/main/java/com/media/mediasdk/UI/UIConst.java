/*
 * Holds shared UI constants: layout sizes, menu and sub-menu identifiers, flash modes, result and
 * permission codes, an intent extra key and the list of permissions to request. All of these are
 * compile-time constants except the two screen-size fields, which are mutable statics.
 */
package com.media.mediasdk.UI;

public class UIConst {

    public static final int Oval_Radius = 100;
    public static final int Btn_Width = 150;
    public static final int Btn_Height = 80;
    public static final int Margins = 10;
    public static final int Margins_Zero = 0;

    /**
     * These are mutable statics that stay 0 until assigned, so a reader that sees 0 cannot tell an
     * unset size from a real one.
     */
    public static int _nScreenWidth = 0;
    public static int _nScreenHeight = 0;

    /**
     * Top-level menu identifiers are numbered 0 to 8 without gaps.
     */
    public static final int _Menu_Camera = 0x00;
    public static final int _Menu_Photo = 0x01;//1
    public static final int _Menu_FileEdit = 0x02;//2
    public static final int _Menu_PushData = 0x03;//3
    public static final int _Menu_Play = 0x04;//4
    public static final int _Menu_WaterMark = 0x05;//5
    public static final int _Menu_RecordVideo = 0x06;//6
    public static final int _Menu_RecordAudio = 0x07;//7
    public static final int _Menu_FileCodec    = 0x08;//8

    /**
     * Sub-menu identifiers are unique only within their own menu. Camera_Start, Photo_Flash and
     * FileEdit_Cut all equal 1, so the enclosing menu must be known before a value is interpreted.
     */
    public static final int _Menu_Camera_Start = 0x01;
    public static final int _Menu_Camera_Stop = 0x02;
    public static final int _Menu_Camera_Switch = 0x03;
    public static final int _Menu_Camera_Setting = 0x04;
    public static final int _Menu_Photo_ratio = 0x00;
    public static final int _Menu_Photo_Flash = 0x01;
    public static final int _Menu_Photo_SwitchCamera = 0x02;
    public static final int _Menu_Photo_TakePicture = 0x03;
    public static final int _Menu_FileEdit_Recorder = 0x00;
    public static final int _Menu_FileEdit_Cut = 0x01;
    public static final int _Menu_Play_Pause = 0x05;
    public static final int _Menu_WaterMark_Photo = 0x00;
    public static final int _Menu_WaterMark_Video = 0x01;
    public static final int _Menu_WaterMark_GIF   = 0x02;
    public static final int _Menu_FileCodec_GIF = 0x00;

    public static final int _FLASH_OPTIONS_AUTO = 0 ;
    public static final int _FLASH_OPTIONS_OFF  = 1 ;
    public static final int _FLASH_OPTIONS_ON   = 2 ;
    /**
     * Success is 1 and failure is 0 here, the reverse of the codec status codes, where 0 means OK.
     */
    public static final int _Result_OK   = 1 ;
    public static final int _Result_Fail = 0 ;
    public static final int _PermissionCheck = 100 ;

    // Intent
    public static final String _Intent_Extra_MediaFilePath = "MediaFilePath";

    /**
     * PERMISSIONS_GRANTED and PERMISSION_REQUEST_CODE share the value 0 but belong to different
     * groups.
     */
    public static final int PERMISSIONS_GRANTED = 0; // 权限授权
    public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

    /**
     * Thirteen permissions in one array, mixing runtime-requested ones such as CAMERA with
     * install-time ones such as INTERNET.
     */
    public static final String[] PERMISSIONS = new String[]{
            android.Manifest.permission.CAMERA, // 摄像头
            android.Manifest.permission.RECORD_AUDIO, // 录音
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
            android.Manifest.permission.MODIFY_PHONE_STATE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, // 读取存储卡
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, // 写入存储卡
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.SYSTEM_ALERT_WINDOW,
            android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
    };

    public static final String EXTRA_PERMISSIONS = "extra_permission"; // 权限参数
    public static final String PACKAGE_URL_SCHEME = "package:"; // 方案

    /**
     * Request codes 0 to 2 are distinct, so a result handler can tell the three requests apart.
     */
    public static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
    public static final int PERMISSION_REQUEST_CODE_OPEN_DIRECTORY = 1;
    public static final int PERMISSION_REQUEST_CODE_FILE_CHOOSER = 2;
}
