package com.intel.vtune;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int collect_button=0x7f020000;
        public static final int connection=0x7f020001;
        public static final int custom_progress=0x7f020002;
        public static final int error=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int iconwelcome=0x7f020005;
        public static final int unpluggedbg=0x7f020006;
        public static final int wait=0x7f020007;
    }
    public static final class dimen {
        public static final int button_text_size=0x7f050001;
        public static final int text_size=0x7f050000;
    }
    public static final class id {
        public static final int action_settings=0x7f080006;
        public static final int bgImageView=0x7f080002;
        public static final int collectionButton=0x7f080001;
        public static final int imageView=0x7f080003;
        public static final int mainLayout=0x7f080000;
        public static final int progressBar=0x7f080004;
        public static final int textView=0x7f080005;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int menu_main=0x7f070000;
    }
    public static final class raw {
        public static final int amplxeandroid=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
    }
}
