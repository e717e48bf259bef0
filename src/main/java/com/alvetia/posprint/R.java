package com.alvetia.posprint;

public final class R {
    private R() {}

    public static final class drawable {
        public static int pos_icon = 2131165291;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131492893;
        public static int asset_statements = 2131492894;
        public static int launch_url = 2131492906;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131689473;

        private xml() {}
    }
}
