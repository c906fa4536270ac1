package com.alivc.live.commonbiz;

public final class R {
    private R() {
    }

    public static final class string {

        public static final int backdoor_tip = 0x7f100051;
        public static final int backdoor_title = 0x7f100052;
        public static final int interactive_push_domain = 0x7f100142;
        public static final int interactive_appid = 0x7f10013f;
        public static final int interactive_appkey = 0x7f100140;
        public static final int interactive_play_domain = 0x7f100141;
        public static final int test_pull_url = 0x7f1002f6;
        public static final int test_push_url = 0x7f1002f7;
        public static final int backdoor_rtc_force_pre_env = 0x7f100050;
        public static final int backdoor_multi_pk_16in = 0x7f10004f;

        private string() {
        }
    }

    public static final class id {
        public static final int info_tv = 0x7f0801b5;
        public static final int tv_tip = 0x7f080592;
        public static final int tv_title = 0x7f080593;
        public static final int sw_force_rtc_pre_env = 0x7f080464;
        public static final int sw_multi_pk_16in = 0x7f080465;

        private id() {
        }

    }

    public static final class layout {
        public static final int push_activity_backdoor = 0x7f0b011b;

        private layout() {
        }
    }
}
