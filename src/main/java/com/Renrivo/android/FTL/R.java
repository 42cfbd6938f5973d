package com.Renrivo.android.FTL;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020113;
    }
    public static final class raw {
        /** <p>Type: int
        */
        public static final int goal=0x7f060002;
        /** <p>Type: int
        */
        public static final int schiedsrichterpfiff=0x7f060006;
        /** <p>Type: int
        */
        public static final int tor_jubel=0x7f060008;
    }
    public static final class string {
        public static final int app_name=0x7f0d0066;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0000;
        public static final int AppTheme=0x7f0e0001;
    }
}
