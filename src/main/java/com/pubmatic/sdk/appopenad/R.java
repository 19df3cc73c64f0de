package com.pubmatic.sdk.appopenad;

public final class R {
    private R() {
    }

    public static final class animator {

        public static final int pob_progress_animator = 2130837538;

        private animator() {
        }
    }

    public static final class color {

        public static final int pob_app_name_text_color = 2131100524;

        public static final int pob_app_open_header_bg = 2131100525;

        public static final int pob_background_white = 2131100526;

        public static final int pob_button_background = 2131100527;

        public static final int pob_button_pressed = 2131100528;

        public static final int pob_content_background = 2131100529;

        public static final int pob_custom_page_background_color = 2131100533;

        public static final int pob_forward_arrow_blue = 2131100534;

        public static final int pob_forward_arrow_color = 2131100535;

        public static final int pob_forward_text_color = 2131100536;

        public static final int pob_forward_text_gray = 2131100537;

        public static final int pob_semi_transparent_color = 2131100544;

        public static final int pob_spinner_background = 2131100546;

        private color() {
        }
    }

    public static final class dimen {

        public static final int pob_app_icon_margin_end = 2131166090;
        
        public static final int pob_app_icon_size = 2131166091;
        
        public static final int pob_app_name_max_width = 2131166092;
        
        public static final int pob_app_name_text_size = 2131166093;
        
        public static final int pob_content_padding = 2131166098;
        
        public static final int pob_continue_text_margin_end = 2131166099;
        
        public static final int pob_continue_text_size = 2131166100;
        
        public static final int pob_forward_arrow_margin_end = 2131166170;
        
        public static final int pob_forward_arrow_size = 2131166171;
        
        public static final int pob_forward_btn_margin_start = 2131166172;
        
        public static final int pob_forward_btn_padding_end = 2131166173;
        
        public static final int pob_forward_btn_padding_start = 2131166174;
        
        public static final int pob_forward_btn_size = 2131166175;
        
        public static final int pob_header_bottom_margin = 2131166176;
        
        public static final int pob_header_height = 2131166177;
        
        public static final int pob_header_item_spacing = 2131166178;
        
        public static final int pob_header_left_corner_radius = 2131166179;
        
        public static final int pob_header_padding = 2131166180;
        
        public static final int pob_header_padding_start = 2131166181;
        
        public static final int pob_header_right_corner_radius = 2131166182;
        
        public static final int pob_header_width = 2131166183;
        
        public static final int pob_loading_indicator_margin_end = 2131166197;
        
        public static final int pob_vector_icon_height = 2131166215;
        
        public static final int pob_vector_icon_width = 2131166216;
        
        public static final int pob_webview_corner_radius = 2131166217;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int pob_circular_progress_drawable = 2131231528;

        public static final int pob_header_rounded_background = 2131231533;

        public static final int pob_ic_forward_arrow_blue = 2131231541;

        public static final int pob_webview_rounded_background = 2131231555;

        private drawable() {
        }
    }

    public static final class id {

        public static final int pob_app_icon = 2131362806;
        
        public static final int pob_app_name = 2131362807;
        
        public static final int pob_app_open_forward_btn = 2131362808;
        
        public static final int pob_app_open_forward_icon = 2131362809;
        
        public static final int pob_content_container = 2131362811;
        
        public static final int pob_continue_to_app = 2131362812;
        
        public static final int pob_header_action_container = 2131362824;
        
        public static final int pob_header_container = 2131362825;
        
        public static final int pob_loading_indicator = 2131362832;

        private id() {
        }
    }

    public static final class layout {

        public static final int pob_app_open_ad_container = 2131558816;

        private layout() {
        }
    }

    public static final class string {

        public static final int app_name = 2131951668;
        
        public static final int pob_app_icon_description = 2131952104;
        
        public static final int pob_continue_to_app = 2131952105;
        
        public static final int pob_forward_button_description = 2131952106;
        
        public static final int pob_loading_progress_description = 2131952107;

        private string() {
        }
    }
}
