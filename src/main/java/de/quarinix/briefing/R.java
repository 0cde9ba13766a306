package de.quarinix.briefing;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg    = 0x7f07005d;
        public static int ic_launcher_fg    = 0x7f07005e;
        public static int ic_nav_chat       = 0x7f070060;
        public static int ic_nav_briefing   = 0x7f07005f;
        public static int ic_nav_tasks      = 0x7f070061;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class font {
        private font() {}
        public static int nunito   = 0x7f080002;
        public static int caveat   = 0x7f080001;
        public static int baloo2   = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Briefing = 0x7f0f0110;
    }
}
