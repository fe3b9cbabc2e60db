package net.draterio.library;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int logo = 2131230877;
        public static final int play = 2131230952;

        private drawable() {
        }
    }

    public static final class id {
        public static final int gamesbywah = 2131296460;
        public static final int mainview = 2131296506;
        public static final int message = 2131296532;
        public static final int play = 2131296618;

        private id() {
        }
    }

    public static final class layout {
        public static final int instructions = 2131492910;

        private layout() {
        }
    }

    public static final class string {
        public static final int about1 = 2131689500;
        public static final int moreapps = 2131689571;
        public static final int play = 2131689641;

        private string() {
        }
    }
}
