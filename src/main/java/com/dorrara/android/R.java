package com.dorrara.android;

public final class R {
    public static final class attr {
        public static int app_id=0x7f010000;
    }
    public static final class dimen {
        public static int interstitial_size=0x7f040000;
    }
    public static final class drawable {
        public static int actionbar_background=0x7f020000;
        public static int actionbar_button_background=0x7f020001;
        public static int actionbar_button_background_pressed=0x7f020002;
        public static int close=0x7f020003;
    }
    public static final class id {
        public static int ad=0x7f070001;
        public static int adview=0x7f070002;
        public static int close=0x7f070003;
        public static int paymentView=0x7f070006;
        public static int progressBar=0x7f070004;
        public static int title=0x7f070005;
        public static int webView=0x7f070000;
    }
    public static final class layout {
        public static int dialog=0x7f030000;
        public static int interstitial_ad=0x7f030001;
        public static int moreapp=0x7f030002;
        public static int payment=0x7f030003;
    }
    public static final class string {
        public static int flurry_app_id=0x7f050000;
        public static int sponsor_app_id=0x7f050001;
        public static int playhaven_secret=0x7f050003;
        public static int playhaven_token=0x7f050002;
        public static int tapjoy_app_id=0x7f050004;
        public static int tapjoy_secret=0x7f050005;
        public static int sns_dorrara_login=0x7f050006;
        public static int sns_loading=0x7f050007;
        public static int sns_confirm=0x7f050008;
        public static int sns_cancel=0x7f050009;
        public static int sns_close=0x7f05000a;
        public static int sns_payment=0x7f05000b;
        public static int sns_cancel_login_msg=0x7f05000c;
        public static int sns_cancel_payment_msg=0x7f05000d;
        public static int sns_non_fb_alert_title=0x7f05000e;
        public static int sns_non_fb_alert_message=0x7f05000f;
        public static int sns_guest_logout_title=0x7f050010;
        public static int sns_guest_logout_message=0x7f050011;
    }
    public static final class style {
        public static int interstitial=0x7f060000;
        public static int moreapp=0x7f060001;
    }
    public static final class styleable {
        public static final int[] ad={
            0x7f010000
        };
        public static final int ad_app_id=0;
    }
}
