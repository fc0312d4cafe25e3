package com.jalvotix.app;

public final class R {
    private R() {}

    public static final class array {
        public static final int images = 0x7f030000;
        public static final int packages = 0x7f030001;
        public static final int texts = 0x7f030002;
        private array() {}
    }

    public static final class color {
        public static final int colorAccent = 0x7f060031;
        public static final int colorPrimary = 0x7f060032;
        public static final int colorPrimaryDark = 0x7f060033;
        public static final int gray = 0x7f06006d;
        public static final int grayLight = 0x7f06006e;
        public static final int green = 0x7f06006f;
        public static final int greenLight = 0x7f060070;
        public static final int ic_launcher_background = 0x7f060073;
        public static final int red = 0x7f0602ed;
        public static final int redLight = 0x7f0602ee;
        public static final int white = 0x7f0602fd;
        private color() {}
    }

    public static final class drawable {
        public static final int configuration = 0x7f080097;
        public static final int ic_arrow_back_24dp = 0x7f08009f;
        public static final int ic_launcher_background = 0x7f0800a4;
        public static final int ic_launcher_foreground = 0x7f0800a5;
        public static final int ic_more_vert_black_24dp = 0x7f0800a9;
        public static final int ic_notify_off = 0x7f0800ae;
        public static final int ic_notify_on = 0x7f0800af;
        public static final int image_off = 0x7f0800b1;
        public static final int image_on = 0x7f0800b2;
        public static final int photo_camera = 0x7f0800fa;
        public static final int remove_ads = 0x7f0800fb;
        public static final int status_bar = 0x7f0800fc;
        public static final int switch_off = 0x7f0800fd;
        public static final int switch_on = 0x7f0800fe;
        private drawable() {}
    }

    public static final class id {
        public static final int Camera = 0x7f090004;
        public static final int adViewContainer = 0x7f090047;
        public static final int batterySaving = 0x7f09005d;
        public static final int imageOff = 0x7f0900e6;
        public static final int imageOn = 0x7f0900e7;
        public static final int layoutOff = 0x7f0900f4;
        public static final int layoutOn = 0x7f0900f5;
        public static final int listview = 0x7f0900ff;
        public static final int more = 0x7f090123;
        public static final int rate = 0x7f090167;
        public static final int removeAds = 0x7f09016a;
        public static final int rowCheckBox = 0x7f090171;
        public static final int rowImageView = 0x7f090172;
        public static final int rowTextView = 0x7f090173;
        public static final int share = 0x7f09019a;
        public static final int switchOff = 0x7f0901c1;
        public static final int switchOn = 0x7f0901c2;
        public static final int textCamera = 0x7f0901d3;
        public static final int textDisabled = 0x7f0901d4;
        public static final int textEnabled = 0x7f0901d5;
        public static final int textOff = 0x7f0901d7;
        public static final int textOn = 0x7f0901d8;
        public static final int textView = 0x7f0901dd;
        public static final int whitelist = 0x7f090206;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0c001c;
        public static final int anti_screenshot = 0x7f0c001e;
        public static final int overlay_camera = 0x7f0c006a;
        public static final int row = 0x7f0c006b;
        public static final int whitelist = 0x7f0c0070;
        private layout() {}
    }

    public static final class menu {
        public static final int action_menu = 0x7f0e0000;
        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_foreground = 0x7f0f0001;
        public static final int ic_launcher_round = 0x7f0f0002;
        private mipmap() {}
    }

    public static final class string {
        public static final int action_more = 0x7f12001b;
        public static final int action_rate = 0x7f12001c;
        public static final int action_share = 0x7f12001d;
        public static final int action_whitelist = 0x7f12001e;
        public static final int app_name = 0x7f120020;
        public static final int message_camera = 0x7f12006f;
        public static final int message_error = 0x7f120070;
        public static final int message_hint = 0x7f120071;
        public static final int message_microphone = 0x7f120072;
        public static final int message_ok = 0x7f120073;
        public static final int message_permissions = 0x7f120074;
        public static final int message_share = 0x7f120075;
        public static final int text_battery = 0x7f1200d4;
        public static final int text_disabled = 0x7f1200d5;
        public static final int text_enabled = 0x7f1200d6;
        public static final int text_notify = 0x7f1200d7;
        public static final int text_off = 0x7f1200d8;
        public static final int text_on = 0x7f1200d9;
        private string() {}
    }

    public static final class style {
        public static final int Theme_JalvoTix = 0x7f13021e;
        public static final int actionBar = 0x7f13044f;
        public static final int actionBarTitle = 0x7f130450;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f150000;
        public static final int data_extraction_rules = 0x7f150002;
        private xml() {}
    }
}
