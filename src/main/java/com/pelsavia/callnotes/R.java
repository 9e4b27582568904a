package com.pelsavia.callnotes;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int smartcall = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int desc = 0x7f0b0012;
    }

    public static final class xml {
        private xml() {}
        public static int access = 0x7f0e0000;
        public static int share_paths = 0x7f0e0001;
    }
}
