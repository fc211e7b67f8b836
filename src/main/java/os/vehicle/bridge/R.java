package os.vehicle.bridge;

public final class R {
    public static final class string {
        public static int app_name              = 2131230721;
        public static int notification_channel  = 2131230729;
        public static int notification_text     = 2131230730;
        public static int notification_title    = 2131230731;

        private string() {}
    }

    private R() {}
}
