package dalvenex.android.cardreader;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_stat_running=0x7f020001;
    }
    public static final class id {
        public static final int LinearLayout=0x7f080004;
        public static final int cboAdapter=0x7f08000a;
        public static final int cboFileDate=0x7f080000;
        public static final int chkIgnoreCheckSum=0x7f08000f;
        public static final int lblActivityTitle=0x7f08001a;
        public static final int lblBaudrate=0x7f08000b;
        public static final int lblControlPassword=0x7f080012;
        public static final int lblDeviceType=0x7f080005;
        public static final int lblSerialAdapter=0x7f080009;
        public static final int lblServerDomain=0x7f080016;
        public static final int lblUserId=0x7f080010;
        public static final int lblUserName=0x7f080014;
        public static final int lblVersionName=0x7f080018;
        public static final int lstCardList=0x7f080001;
        public static final int lstLogList=0x7f080002;
        public static final int mnuCardList=0x7f08001c;
        public static final int mnuClose=0x7f08001e;
        public static final int mnuCommand=0x7f08001b;
        public static final int mnuShowLog=0x7f08001d;
        public static final int pnlScroll=0x7f080003;
        public static final int pnlWebView=0x7f080019;
        public static final int rdoBaudrate=0x7f08000c;
        public static final int rdoBaudrate38400=0x7f08000d;
        public static final int rdoBaudrate4800=0x7f08000e;
        public static final int rdoDevice=0x7f080006;
        public static final int rdoDeviceEMIT=0x7f080007;
        public static final int rdoDeviceSI=0x7f080008;
        public static final int txtDomain=0x7f080017;
        public static final int txtPassword=0x7f080013;
        public static final int txtUserId=0x7f080011;
        public static final int txtUserName=0x7f080015;
    }
    public static final class layout {
        public static final int activity_card_list=0x7f030000;
        public static final int activity_log=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int layout_title=0x7f030003;
    }
    public static final class menu {
        public static final int menu_main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_close=0x7f050008;
        public static final int button_start=0x7f050006;
        public static final int button_stop=0x7f050007;
        public static final int device_type_EMIT=0x7f050003;
        public static final int device_type_SI=0x7f050004;
        public static final int dialog_adapterCheck_no=0x7f05002b;
        public static final int dialog_adapterCheck_title=0x7f050029;
        public static final int dialog_adapterCheck_yes=0x7f05002a;
        public static final int dialog_send_again=0x7f05001c;
        public static final int dialog_stop_no=0x7f05001e;
        public static final int dialog_stop_title=0x7f05001b;
        public static final int dialog_stop_yes=0x7f05001d;
        public static final int hint_http_server_domain=0x7f05000a;
        public static final int label_baudrate_38400=0x7f05000f;
        public static final int label_baudrate_4800=0x7f050010;
        public static final int label_control_password=0x7f05000c;
        public static final int label_control_user_id=0x7f05000b;
        public static final int label_device_type=0x7f050002;
        public static final int label_http_server_domain=0x7f050009;
        public static final int label_ignore_checksum=0x7f050011;
        public static final int label_not_sent=0x7f050025;
        public static final int label_serial_adapter=0x7f050005;
        public static final int label_usb_baudrate=0x7f05000e;
        public static final int label_user_name=0x7f05000d;
        public static final int menu_card_list=0x7f050023;
        public static final int menu_show_log=0x7f05001f;
        public static final int message_auto_send_mode=0x7f050026;
        public static final int message_battery_status=0x7f050018;
        public static final int message_card_reading=0x7f050021;
        public static final int message_card_sending=0x7f050022;
        public static final int message_http_error=0x7f050028;
        public static final int message_login_failed=0x7f05001a;
        public static final int message_registration_completed=0x7f050017;
        public static final int message_siac_timeout=0x7f050027;
        public static final int message_transmission_compeleted=0x7f050019;
        public static final int title_activity_card_list=0x7f050024;
        public static final int title_activity_log=0x7f050020;
        public static final int title_activity_main=0x7f050001;
        public static final int toast_connected=0x7f050015;
        public static final int toast_connecting=0x7f050013;
        public static final int toast_disconnected=0x7f050016;
        public static final int toast_loggedIn=0x7f050014;
        public static final int usb_device=0x7f050012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
