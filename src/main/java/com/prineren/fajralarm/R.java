package com.prineren.fajralarm;

public final class R {
    public static final class drawable {
        public static int ic_alarm_status = 2131099742;
        public static int ic_fajr = 2131099749;

        private drawable() {}
    }

    public static final class raw {
        public static int adhan_madinah = 2131427329;
        public static int third_party_notices = 2131427333;
        public static int adhan_madinah_fajr = 2131427330;
        public static int adhan_jerusalem = 2131427328;
        public static int adhan_makkah = 2131427331;
        public static int alarm_fallback = 2131427332;

        private raw() {}
    }

    public static final class style {
        public static int Theme_HayaatFajr = 2131558670;

        private style() {}
    }

    private R() {}
}
