package com.cylalin.game;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black=2131034145;
        public static int blue_team=2131034146;
        public static int dark_bg=2131034161;
        public static int gold=2131034208;
        public static int gold_dark=2131034209;
        public static int gold_light=2131034210;
        public static int ink=2131034213;
        public static int papyrus=2131034870;
        public static int papyrus_dark=2131034871;
        public static int white=2131034894;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_status_pill=2131165305;
        public static int board_art=2131165306;
        public static int board_full=2131165307;
        public static int board_play=2131165308;
        public static int btn_gold=2131165313;
        public static int btn_inicio=2131165314;
        public static int btn_plate=2131165315;
        public static int ic_back=2131165326;
        public static int ic_book=2131165327;
        public static int ic_launcher_background=2131165337;
        public static int ic_launcher_foreground=2131165338;
        public static int ic_music=2131165346;
        public static int icon_casa_vida=2131165348;
        public static int interface_panel=2131165350;
        public static int logo=2131165351;
        public static int marker_inicio=2131165363;
        public static int papyrus_bg=2131165425;
        public static int papyrus_dialog=2131165426;
        public static int piece_blue=2131165427;
        public static int piece_gold=2131165428;
        public static int splash_bg=2131165429;
        public static int splash_window=2131165430;
        public static int stick_dark=2131165431;
        public static int stick_light=2131165432;
    }

    public static final class id {
        private id() {}
        public static int board=2131230806;
        public static int btnBack=2131230809;
        public static int btnCloseRules=2131230810;
        public static int btnMusic=2131230812;
        public static int btnRules2=2131230811;
    }

    public static final class layout {
        private layout() {}
        public static int activity_game=2131427356;
        public static int activity_splash=2131427357;
        public static int dialog_rules=2131427374;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131558400;
        public static int ic_launcher_round=2131558401;
    }

    public static final class raw {
        private raw() {}
        public static int music_sekhmet=2131689472;
        public static int music_temple=2131689473;
    }

    public static final class string {
        private string() {}
        public static int ai=2131755035;
        public static int ai_short=2131755036;
        public static int ai_threw=2131755037;
        public static int ai_turn=2131755038;
        public static int ai_wins=2131755039;
        public static int app_name=2131755041;
        public static int back_menu=2131755043;
        public static int close=2131755061;
        public static int drag_piece=2131755062;
        public static int loading=2131755071;
        public static int menu_music_off=2131755110;
        public static int menu_music_on=2131755111;
        public static int menu_play=2131755112;
        public static int menu_rules=2131755113;
        public static int menu_subtitle=2131755114;
        public static int no_moves=2131755177;
        public static int play_again=2131755183;
        public static int rules_body=2131755184;
        public static int rules_title=2131755185;
        public static int select_piece=2131755190;
        public static int sticks_label=2131755194;
        public static int tap_to_throw=2131755195;
        public static int tap_to_throw_short=2131755196;
        public static int throw_again=2131755197;
        public static int throw_sticks=2131755198;
        public static int you=2131755199;
        public static int you_threw=2131755200;
        public static int you_win=2131755201;
        public static int your_turn=2131755202;
    }

    public static final class style {
        private style() {}
        public static int Theme_Cylalin=2131821172;
        public static int Theme_Cylalin_Splash=2131821173;
    }
}
