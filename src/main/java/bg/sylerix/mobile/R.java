package bg.sylerix.mobile;

public final class R {
    public static final class drawable {
        public static final int box_icon = 0x7f010000;
        public static final int box_wordmark = 0x7f010001;
    }

    public static final class style {
        public static final int BoxTheme = 0x7f020000;
    }
}
