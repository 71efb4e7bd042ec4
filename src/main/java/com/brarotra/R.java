package com.brarotra;

public final class R {
    private R() {}

    public static final class attr {

        public static final int lineColorEt = 2130903287;

        private attr() {}
    }

    public static final class dimen {

        public static final int activity_horizontal_margin = 2131099726;

        public static final int activity_vertical_margin = 2131099727;

        public static final int vk_share_dialog_padding = 2131099787;

        public static final int vk_share_dialog_padding_top = 2131099788;

        public static final int vk_share_dialog_view_padding = 2131099789;

        public static final int vk_share_link_top_margin = 2131099790;

        public static final int vk_share_send_text_size = 2131099791;

        public static final int vk_share_settings_button_min_height = 2131099792;

        public static final int vk_share_title_link_host_size = 2131099793;

        public static final int vk_share_title_link_title_size = 2131099794;

        public static final int vk_share_title_text_size = 2131099795;

        public static final int vk_share_top_button_padding_left = 2131099796;

        public static final int vk_share_top_button_padding_right = 2131099797;

        public static final int vk_share_top_image_margin = 2131099798;

        public static final int vk_share_top_line_margin = 2131099799;

        public static final int vk_share_top_panel_height = 2131099800;

        public static final int vk_share_top_title_margin = 2131099801;

        private dimen() {}
    }

    public static final class drawable {

        public static final int aoz_notify_s = 2131165347;

        public static final int app_icon = 2131165348;

        public static final int ic_ab_app = 2131165384;

        public static final int ic_ab_done = 2131165385;

        private drawable() {}
    }

    public static final class id {

        public static final int activity_my_vk = 2131230780;

        public static final int count = 2131230954;

        public static final int grid_view = 2131230978;

        public static final int leftBtn = 2131231006;

        public static final int rightBtn = 2131231033;

        public static final int title = 2131231096;

        private id() {}
    }

    public static final class integer {

        public static final int google_play_services_version = 2131296260;

        private integer() {}
    }

    public static final class layout {

        public static final int activity_my_vk = 2131427357;

        public static final int image_chooser = 2131427424;

        private layout() {}
    }

    public static final class string {

        public static final int ab_faq_need_more_help = 2131623941;

        public static final int ab_op_help = 2131623942;

        public static final int ab_reward_earn_points = 2131623943;

        public static final int ab_reward_failed = 2131623944;

        public static final int ab_reward_go_to_the = 2131623945;

        public static final int ab_reward_points = 2131623946;

        public static final int ab_reward_qa_community = 2131623947;

        public static final int ab_reward_success = 2131623948;

        public static final int ab_reward_your_points = 2131623949;

        public static final int ab_reward_your_points_is_insufficient = 2131623950;

        public static final int break_off_remind = 2131624025;

        public static final int google_app_id = 2131624045;

        public static final int goto_Elva = 2131624046;

        public static final int hate_it = 2131624047;

        public static final int like_it = 2131624080;

        public static final int main_title = 2131624081;

        public static final int mark_helpful_toast = 2131624082;

        public static final int mark_no = 2131624083;

        public static final int mark_unhelpful_toast = 2131624084;

        public static final int mark_yes = 2131624085;

        public static final int mark_yes_no_question = 2131624086;

        public static final int need_save_perm = 2131624087;

        public static final int no_more_than_chars = 2131624088;

        public static final int no_perm = 2131624089;

        public static final int no_perm_img = 2131624090;

        public static final int no_png_upload = 2131624091;

        public static final int perm_dlg_cancle = 2131624092;

        public static final int perm_dlg_ok = 2131624093;

        public static final int perm_dlg_tittle = 2131624094;

        public static final int perm_tip = 2131624095;

        public static final int permission_denied_message = 2131624096;

        public static final int question = 2131624099;

        public static final int self_service_interface = 2131624101;

        public static final int setting = 2131624102;

        private string() {}
    }

    public static final class style {

        public static final int AppTheme = 2131689477;

        public static final int VKAlertDialog = 2131689763;

        public static final int VK_Transparent = 2131689762;

        private style() {}
    }

    public static final class styleable {

        public static final int LineEditeText_lineColorEt = 0;

        public static final int[] LineEditeText = {
			2130903287
        };

        private styleable() {}
    }

    public static final class xml {

        public static final int file_paths = 2131820545;

        public static final int network_security_config = 2131820547;

        private xml() {}
    }
}
