package watch.dawwirli.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int dw_bg = 2131099695;
        public static int dw_gold = 2131099696;
        public static int dw_teal = 2131099697;
    }

    public static final class drawable {
        private drawable() {}

        public static int bar_bg = 2131230799;
        public static int dw_logo = 2131230810;
        public static int dw_mark = 2131230811;
        public static int ic_back = 2131230891;
        public static int ic_download = 2131230898;
        public static int ic_launcher_background = 2131230899;
        public static int ic_launcher_foreground = 2131230900;
        public static int scrim_top = 2131230915;
        public static int splash_bg = 2131230916;
        public static int splash_glow = 2131230917;
        public static int transparent = 2131230921;
    }

    public static final class id {
        private id() {}

        public static int backBtn = 2131361856;
        public static int downloadBtn = 2131361876;
        public static int nextBtn = 2131361960;
        public static int playerView = 2131361970;
        public static int resumeBar = 2131361976;
        public static int resumeGo = 2131361977;
        public static int resumeRestart = 2131361978;
        public static int splashDivider = 2131362003;
        public static int splashGlow = 2131362004;
        public static int splashLogo = 2131362005;
        public static int splashTagline = 2131362006;
        public static int splashTitle = 2131362007;
        public static int titleTx = 2131362039;
        public static int topBar = 2131362042;
    }

    public static final class layout {
        private layout() {}

        public static int activity_player = 2131558428;
        public static int activity_splash = 2131558429;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Theme_Dawwirli = 2131820854;
        public static int Theme_Dawwirli_Player = 2131820855;
        public static int Theme_Dawwirli_Splash = 2131820856;
    }
}
