package app.garnotro.nativeclient;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int anminxin_logo = 0x7f010000;
        public static int app_icon = 0x7f010001;
        public static int notification_icon = 0x7f010002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f020000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f040000;
    }
}
