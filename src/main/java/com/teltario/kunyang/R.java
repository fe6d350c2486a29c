package com.teltario.kunyang;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int background=0x7f050009;
        public static final int button1=0x7f050001;
        public static final int button2=0x7f050008;
        public static final int button_infor=0x7f050002;
        public static final int count_down=0x7f05000a;
        public static final int device_infor=0x7f050003;
        public static final int editText1=0x7f050004;
        public static final int radioButton1=0x7f050006;
        public static final int radioButton2=0x7f050007;
        public static final int radiogroup=0x7f050005;
        public static final int tv1=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int Calibrate=0x7f040004;
        public static final int CheckLastPage=0x7f040007;
        public static final int Dual_Chips=0x7f040006;
        public static final int Single_Chip=0x7f040005;
        public static final int app_name=0x7f040000;
        public static final int auto_calibrate=0x7f040008;
        public static final int device_information=0x7f040009;
        public static final int fw_update=0x7f040002;
        public static final int hello=0x7f040001;
        public static final int input_file_name=0x7f040003;
        public static final int selftest=0x7f04000a;
    }
}
