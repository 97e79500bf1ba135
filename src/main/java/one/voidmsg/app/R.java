package one.voidmsg.app;

public final class R {
    private R() {}

    public static final class color {
        public static int void_bg=0x7f010001;
        public static int void_panel=0x7f010005;
        public static int void_panel_2=0x7f010006;
        public static int void_text=0x7f010007;
        public static int void_muted=0x7f010004;
        public static int void_accent=0x7f010000;
        public static int void_error=0x7f010002;
        public static int void_icon_bg=0x7f010003;
        private color() {}
    }

    public static final class drawable {
        public static int ic_attach=0x7f020001;
        public static int ic_calls=0x7f020003;
        public static int ic_chats=0x7f020004;
        public static int ic_contacts=0x7f020008;
        public static int ic_checklist=0x7f020005;
        public static int ic_compose=0x7f020007;
        public static int ic_done=0x7f020009;
        public static int ic_file=0x7f02000a;
        public static int ic_close=0x7f020006;
        public static int ic_back=0x7f020002;
        public static int ic_folder=0x7f02000b;
        public static int ic_gallery=0x7f02000c;
        public static int ic_keyboard=0x7f02000d;
        public static int ic_location=0x7f02000e;
        public static int ic_lock=0x7f02000f;
        public static int ic_message=0x7f020010;
        public static int ic_mic=0x7f020011;
        public static int ic_pause=0x7f020017;
        public static int ic_play=0x7f020019;
        public static int ic_photo=0x7f020018;
        public static int ic_profile=0x7f02001a;
        public static int ic_qr=0x7f02001b;
        public static int ic_scan=0x7f02001c;
        public static int ic_search=0x7f02001d;
        public static int ic_send=0x7f02001e;
        public static int ic_smile=0x7f02001f;
        public static int ic_star=0x7f020020;
        public static int ic_sticker=0x7f020021;
        public static int ic_storage=0x7f020022;
        public static int ic_support=0x7f020023;
        public static int ic_user_plus=0x7f020024;
        public static int ic_volume_off=0x7f020026;
        public static int ic_music_next=0x7f020012;
        public static int ic_music_previous=0x7f020013;
        public static int ic_music_repeat=0x7f020014;
        public static int ic_music_shuffle=0x7f020015;
        public static int ic_wallet=0x7f020027;
        public static int ic_notification_void=0x7f020016;
        public static int chat_wallpaper=0x7f020000;
        public static int void_ai_avatar=0x7f020028;
        public static int void_ai_background=0x7f020029;
        public static int void_logo=0x7f02002a;
        public static int ic_void_foreground=0x7f020025;
        public static int wallpaper_dark_cosmic=0x7f02002b;
        public static int wallpaper_light_constellation=0x7f02002d;
        public static int wallpaper_dark_doodles=0x7f02002c;
        public static int wallpaper_light_doodles=0x7f02002e;
        public static int wallpaper_light_mesh=0x7f02002f;
        public static int wallpaper_light_pearl=0x7f020030;
        public static int wallpaper_light_waves=0x7f020031;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f030000;
        public static int ic_launcher_round=0x7f030001;
        private mipmap() {}
    }

    public static final class raw {
        public static int ringtone_glassy_marimba=0x7f040000;
        public static int ringtone_glassy_marimba2=0x7f040001;
        private raw() {}
    }

    public static final class style {
        public static int AppTheme=0x7f050000;
        private style() {}
    }
}
