package com.motorola.ccc.checkin;

public final class R {
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
        public static final int mapType=0x7f010002;
        public static final int cameraBearing=0x7f010003;
        public static final int cameraTargetLat=0x7f010004;
        public static final int cameraTargetLng=0x7f010005;
        public static final int cameraTilt=0x7f010006;
        public static final int cameraZoom=0x7f010007;
        public static final int uiCompass=0x7f010008;
        public static final int uiRotateGestures=0x7f010009;
        public static final int uiScrollGestures=0x7f01000a;
        public static final int uiTiltGestures=0x7f01000b;
        public static final int uiZoomControls=0x7f01000c;
        public static final int uiZoomGestures=0x7f01000d;
        public static final int useViewLifecycle=0x7f01000e;
        public static final int zOrderOnTop=0x7f01000f;
    }
    public static final class raw {
        public static final int blur=0x7f050000;
        public static final int cert=0x7f050001;
        public static final int key=0x7f050002;
    }
    public static final class style {
        public static final int ActivateDeviceAdminTheme=0x7f090000;
        public static final int OnlyTitleActionBar=0x7f090001;
    }
    public static final class xml {
        public static final int account_preferences=0x7f040000;
    }
    public static final class string {
        public static final int IS_CLOUDPICKER_FOR_SMALL_SCREEN=0x7f060002;
        public static final int accountDeleted=0x7f06000a;
        public static final int accountDisabled=0x7f060007;
        public static final int add_admin_extra_app_text=0x7f060016;
        public static final int app_name=0x7f060003;
        public static final int auth_client_needs_enabling_title=0x7f06003b;
        public static final int auth_client_needs_installation_title=0x7f06003c;
        public static final int auth_client_needs_update_title=0x7f06003d;
        public static final int auth_client_play_services_err_notification_msg=0x7f06003e;
        public static final int auth_client_requested_by_msg=0x7f06003f;
        public static final int auth_client_using_bad_version_title=0x7f06003a;
        public static final int blurPasswordMismatch=0x7f060008;
        public static final int blur_password_incorrect=0x7f06000d;
        public static final int common_google_play_services_enable_button=0x7f06002c;
        public static final int common_google_play_services_enable_text=0x7f06002b;
        public static final int common_google_play_services_enable_title=0x7f06002a;
        public static final int common_google_play_services_install_button=0x7f060029;
        public static final int common_google_play_services_install_text_phone=0x7f060027;
        public static final int common_google_play_services_install_text_tablet=0x7f060028;
        public static final int common_google_play_services_install_title=0x7f060026;
        public static final int common_google_play_services_invalid_account_text=0x7f060032;
        public static final int common_google_play_services_invalid_account_title=0x7f060031;
        public static final int common_google_play_services_network_error_text=0x7f060030;
        public static final int common_google_play_services_network_error_title=0x7f06002f;
        public static final int common_google_play_services_unknown_issue=0x7f060033;
        public static final int common_google_play_services_unsupported_date_text=0x7f060036;
        public static final int common_google_play_services_unsupported_text=0x7f060035;
        public static final int common_google_play_services_unsupported_title=0x7f060034;
        public static final int common_google_play_services_update_button=0x7f060037;
        public static final int common_google_play_services_update_text=0x7f06002e;
        public static final int common_google_play_services_update_title=0x7f06002d;
        public static final int common_signin_button_text=0x7f060038;
        public static final int common_signin_button_text_long=0x7f060039;
        public static final int default_action_text_on_button=0x7f060015;
        public static final int desc_access_accounts=0x7f06001b;
        public static final int error=0x7f060010;
        public static final int gams_accountName=0x7f06001e;
        public static final int gams_motoId_accountName=0x7f06001f;
        public static final int google_privacy_body=0x7f060012;
        public static final int google_privacy_summary=0x7f060011;
        public static final int hard_reset_failed=0x7f060004;
        public static final int hard_reset_on_ok=0x7f060006;
        public static final int label_access_accounts=0x7f06001a;
        public static final int more_info=0x7f06000f;
        public static final int motoId_account_settings_action=0x7f060020;
        public static final int motoId_account_settings_summary=0x7f060021;
        public static final int needUpgradeNoneFound=0x7f060005;
        public static final int notificationTitle=0x7f060009;
        public static final int perm_access_properties_desc=0x7f060025;
        public static final int perm_access_properties_label=0x7f060024;
        public static final int permdesc_interactBlurService=0x7f060019;
        public static final int permdesc_password_protection=0x7f060023;
        public static final int permlab_interactBlurService=0x7f060018;
        public static final int permlab_password_protection=0x7f060022;
        public static final int push=0x7f060017;
        public static final int unverified_motoblur_acnt=0x7f060014;
        public static final int validIndigoMasters=0x7f060001;
        public static final int validMasters=0x7f060000;
        public static final int view_terms=0x7f060013;
        public static final int wipe_device_perm_desc=0x7f06001c;
        public static final int wipe_device_perm_label=0x7f06001d;
        public static final int wrongDevice=0x7f06000b;
        public static final int wrong_password_subject=0x7f06000c;
        public static final int wrong_password_title=0x7f06000e;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0c0000;
    }
    public static final class id {
        public static final int CurrentCloud=0x7f0b0005;
        public static final int hybrid=0x7f0b0004;
        public static final int none=0x7f0b0000;
        public static final int normal=0x7f0b0001;
        public static final int result=0x7f0b0006;
        public static final int satellite=0x7f0b0002;
        public static final int terrain=0x7f0b0003;
    }
    public static final class drawable {
        public static final int common_signin_btn_icon_dark=0x7f020000;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020001;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020002;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020003;
        public static final int common_signin_btn_icon_disabled_light=0x7f020004;
        public static final int common_signin_btn_icon_focus_dark=0x7f020005;
        public static final int common_signin_btn_icon_focus_light=0x7f020006;
        public static final int common_signin_btn_icon_light=0x7f020007;
        public static final int common_signin_btn_icon_normal_dark=0x7f020008;
        public static final int common_signin_btn_icon_normal_light=0x7f020009;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02000a;
        public static final int common_signin_btn_icon_pressed_light=0x7f02000b;
        public static final int common_signin_btn_text_dark=0x7f02000c;
        public static final int common_signin_btn_text_disabled_dark=0x7f02000d;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02000e;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f02000f;
        public static final int common_signin_btn_text_disabled_light=0x7f020010;
        public static final int common_signin_btn_text_focus_dark=0x7f020011;
        public static final int common_signin_btn_text_focus_light=0x7f020012;
        public static final int common_signin_btn_text_light=0x7f020013;
        public static final int common_signin_btn_text_normal_dark=0x7f020014;
        public static final int common_signin_btn_text_normal_light=0x7f020015;
        public static final int common_signin_btn_text_pressed_dark=0x7f020016;
        public static final int common_signin_btn_text_pressed_light=0x7f020017;
        public static final int dialog_divider_horizontal_light=0x7f020018;
        public static final int ic_launcher_account=0x7f020019;
        public static final int ic_plusone_medium_off_client=0x7f02001a;
        public static final int ic_plusone_small_off_client=0x7f02001b;
        public static final int ic_plusone_standard_off_client=0x7f02001c;
        public static final int ic_plusone_tall_off_client=0x7f02001d;
        public static final int ic_thb_setup=0x7f02001e;
        public static final int icon=0x7f02001f;
        public static final int stat_notify_admin_alert=0x7f020020;
        public static final int stat_sys_warning=0x7f020021;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f0a0009;
        public static final int common_signin_btn_dark_text_default=0x7f0a0000;
        public static final int common_signin_btn_dark_text_disabled=0x7f0a0002;
        public static final int common_signin_btn_dark_text_focused=0x7f0a0003;
        public static final int common_signin_btn_dark_text_pressed=0x7f0a0001;
        public static final int common_signin_btn_default_background=0x7f0a0008;
        public static final int common_signin_btn_light_text_default=0x7f0a0004;
        public static final int common_signin_btn_light_text_disabled=0x7f0a0006;
        public static final int common_signin_btn_light_text_focused=0x7f0a0007;
        public static final int common_signin_btn_light_text_pressed=0x7f0a0005;
        public static final int common_signin_btn_text_dark=0x7f0a000a;
        public static final int common_signin_btn_text_light=0x7f0a000b;
    }
    public static final class bool {
        public static final int check_WIFI_for_BOTA=0x7f070000;
        public static final int device_admin_activate_prechecked=0x7f070001;
    }
    public static final class array {
        public static final int overlayed_configs=0x7f080000;
        public static final int overlayed_configs_values=0x7f080001;
    }
    public static final class layout {
        public static final int cloudpicker=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class styleable {
        /** Attributes that can be used with a Ads.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AdsAttrs_adSize com.motorola.ccc.checkin:adSize}</code></td><td></td></tr>
           <tr><td><code>{@link #AdsAttrs_adUnitId com.motorola.ccc.checkin:adUnitId}</code></td><td></td></tr>
           </table>
           @see #AdsAttrs_adSize
           @see #AdsAttrs_adUnitId
         */
        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#adSize}</code>
          attribute's value can be found in the {@link #AdsAttrs} array.
   @attr name com.motorola.ccc.checkin:adSize
        */
        public static final int AdsAttrs_adSize = 0;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#adUnitId}</code>
          attribute's value can be found in the {@link #AdsAttrs} array.
   @attr name com.motorola.ccc.checkin:adUnitId
        */
        public static final int AdsAttrs_adUnitId = 1;
        /** Attributes that can be used with a Map.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #MapAttrs_cameraBearing com.motorola.ccc.checkin:cameraBearing}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_cameraTargetLat com.motorola.ccc.checkin:cameraTargetLat}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_cameraTargetLng com.motorola.ccc.checkin:cameraTargetLng}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_cameraTilt com.motorola.ccc.checkin:cameraTilt}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_cameraZoom com.motorola.ccc.checkin:cameraZoom}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_mapType com.motorola.ccc.checkin:mapType}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_uiCompass com.motorola.ccc.checkin:uiCompass}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_uiRotateGestures com.motorola.ccc.checkin:uiRotateGestures}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_uiScrollGestures com.motorola.ccc.checkin:uiScrollGestures}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_uiTiltGestures com.motorola.ccc.checkin:uiTiltGestures}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_uiZoomControls com.motorola.ccc.checkin:uiZoomControls}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_uiZoomGestures com.motorola.ccc.checkin:uiZoomGestures}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_useViewLifecycle com.motorola.ccc.checkin:useViewLifecycle}</code></td><td></td></tr>
           <tr><td><code>{@link #MapAttrs_zOrderOnTop com.motorola.ccc.checkin:zOrderOnTop}</code></td><td></td></tr>
           </table>
           @see #MapAttrs_cameraBearing
           @see #MapAttrs_cameraTargetLat
           @see #MapAttrs_cameraTargetLng
           @see #MapAttrs_cameraTilt
           @see #MapAttrs_cameraZoom
           @see #MapAttrs_mapType
           @see #MapAttrs_uiCompass
           @see #MapAttrs_uiRotateGestures
           @see #MapAttrs_uiScrollGestures
           @see #MapAttrs_uiTiltGestures
           @see #MapAttrs_uiZoomControls
           @see #MapAttrs_uiZoomGestures
           @see #MapAttrs_useViewLifecycle
           @see #MapAttrs_zOrderOnTop
         */
        public static final int[] MapAttrs = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#mapType}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:mapType
        */
        public static final int MapAttrs_mapType = 0;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#cameraBearing}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:cameraBearing
        */
        public static final int MapAttrs_cameraBearing = 1;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#cameraTargetLat}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:cameraTargetLat
        */
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#cameraTargetLng}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:cameraTargetLng
        */
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#cameraTilt}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:cameraTilt
        */
        public static final int MapAttrs_cameraTilt = 4;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#cameraZoom}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:cameraZoom
        */
        public static final int MapAttrs_cameraZoom = 5;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#uiCompass}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:uiCompass
        */
        public static final int MapAttrs_uiCompass = 6;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#uiRotateGestures}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:uiRotateGestures
        */
        public static final int MapAttrs_uiRotateGestures = 7;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#uiScrollGestures}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:uiScrollGestures
        */
        public static final int MapAttrs_uiScrollGestures = 8;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#uiTiltGestures}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:uiTiltGestures
        */
        public static final int MapAttrs_uiTiltGestures = 9;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#uiZoomControls}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:uiZoomControls
        */
        public static final int MapAttrs_uiZoomControls = 10;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#uiZoomGestures}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:uiZoomGestures
        */
        public static final int MapAttrs_uiZoomGestures = 11;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#useViewLifecycle}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:useViewLifecycle
        */
        public static final int MapAttrs_useViewLifecycle = 12;
        /**
          <p>This symbol is the offset where the <code>{@link com.motorola.ccc.checkin.R.attr#zOrderOnTop}</code>
          attribute's value can be found in the {@link #MapAttrs} array.
   @attr name com.motorola.ccc.checkin:zOrderOnTop
        */
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
