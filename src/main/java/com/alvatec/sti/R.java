package com.alvatec.sti;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int announcement_icon=0x7f020000;
        public static final int coupon_icon=0x7f020001;
        public static final int credits_logo=0x7f020002;
        public static final int details=0x7f020003;
        public static final int front=0x7f020004;
        public static final int grey_button=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int kp0=0x7f020007;
        public static final int kp0_hl=0x7f020008;
        public static final int kp1=0x7f020009;
        public static final int kp1_hl=0x7f02000a;
        public static final int kp2=0x7f02000b;
        public static final int kp2_hl=0x7f02000c;
        public static final int kp3=0x7f02000d;
        public static final int kp3_hl=0x7f02000e;
        public static final int kp4=0x7f02000f;
        public static final int kp4_hl=0x7f020010;
        public static final int kp5=0x7f020011;
        public static final int kp5_hl=0x7f020012;
        public static final int kp6=0x7f020013;
        public static final int kp6_hl=0x7f020014;
        public static final int kp7=0x7f020015;
        public static final int kp7_hl=0x7f020016;
        public static final int kp8=0x7f020017;
        public static final int kp8_hl=0x7f020018;
        public static final int kp9=0x7f020019;
        public static final int kp9_hl=0x7f02001a;
        public static final int kp_cancel=0x7f02001b;
        public static final int kp_cancel_hl=0x7f02001c;
        public static final int locationpin=0x7f02001d;
        public static final int missing_icon=0x7f02001e;
        public static final int mylocation=0x7f02001f;
        public static final int navigation=0x7f020020;
        public static final int pause=0x7f020021;
        public static final int picker_key=0x7f020022;
        public static final int play=0x7f020023;
        public static final int redeem=0x7f020024;
        public static final int reward_count_btn=0x7f020025;
        public static final int terms=0x7f020026;
    }

    public static final class anim {
        public static final int fadein=0x7f030000;
        public static final int fadeout=0x7f030001;
    }
}
