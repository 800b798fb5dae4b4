package com.mirazo.APNBackupRestore;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int mBackupButton=0x7f050001;
        public static final int mDeleteBackupsButton=0x7f050003;
        public static final int mDeleteButton=0x7f050004;
        public static final int mDonateButton=0x7f050005;
        public static final int mRestoreButton=0x7f050002;
        public static final int main_layout=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int backup_apns=0x7f04001d;
        public static final int backup_confirm_text=0x7f040002;
        public static final int backup_file_notfound=0x7f04000c;
        public static final int button_cancel=0x7f040014;
        public static final int button_close=0x7f040015;
        public static final int button_no=0x7f040018;
        public static final int button_ok=0x7f040016;
        public static final int button_yes=0x7f040017;
        public static final int cancelling=0x7f04001b;
        public static final int delete_apns=0x7f040020;
        public static final int delete_backup_confirm_text=0x7f040007;
        public static final int delete_backup_files=0x7f04001f;
        public static final int delete_confirm_text=0x7f040003;
        public static final int donate=0x7f040021;
        public static final int donation_dialog_text=0x7f04000e;
        public static final int donation_url=0x7f040019;
        public static final int email_read_failed=0x7f04000d;
        public static final int enter_backup_filename=0x7f040008;
        public static final int help_text=0x7f040010;
        public static final int help_title=0x7f040001;
        public static final int ics_not_supported=0x7f04001c;
        public static final int menu_email=0x7f040011;
        public static final int menu_help=0x7f040012;
        public static final int menu_ics_check=0x7f040005;
        public static final int menu_logging=0x7f040004;
        public static final int menu_quit=0x7f040013;
        public static final int restore_apns=0x7f04001e;
        public static final int restore_confirm_text=0x7f040006;
        public static final int restore_duplicates_confirm_text=0x7f04000f;
        public static final int select_filename_delete=0x7f04000b;
        public static final int select_filename_email=0x7f04000a;
        public static final int select_filename_restore=0x7f040009;
        public static final int unknown_number_of_apns=0x7f04001a;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView={0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004};
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
    }
}
