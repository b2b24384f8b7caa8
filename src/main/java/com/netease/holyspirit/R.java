package com.netease.holyspirit;

public final class R {
	public static final class styleable {
		public static final int[] CustomTheme = {
			0x7f010002
		};
		public static final int[] GifMoviewView = {
			0x7f010000, 0x7f010001
		};
		public static final int CustomTheme_gifMoviewViewStyle = 0x00000000;
		public static final int GifMoviewView_gif = 0x00000000;
		public static final int GifMoviewView_paused = 0x00000001;
	};
	public static final class style {
		public static final int AppBaseTheme = 2131296258;
		public static final int AppTheme = 2131296259;
		public static final int DialogProgress = 2131296261;
		public static final int Widget_GifMoviewView = 2131296260;
		public static final int unisdk_protocol_dialog = 2131296256;
		public static final int unisdk_webview_dialog = 2131296257;
	};
	public static final class string {
		public static final int apk_update_cancel = 2130968586;
		public static final int apk_updating = 2130968585;
		public static final int app_name = 2130968584;
		public static final int sd_not_found = 2130968587;
		public static final int unigm_camera_focus_error = 2130968579;
		public static final int unigm_camera_open_error = 2130968578;
		public static final int unigm_camera_shutter = 2130968577;
		public static final int unigm_imgpick_dlg_title = 2130968576;
		public static final int unisdk_protocol_accept = 2130968582;
		public static final int unisdk_protocol_confirm = 2130968581;
		public static final int unisdk_protocol_reject = 2130968583;
		public static final int unisdk_protocol_title = 2130968580;
	};
	public static final class layout {
		public static final int dlg_progress = 2130903040;
		public static final int splash = 2130903041;
		public static final int unigm_activity_browser = 2130903042;
		public static final int unigm_activity_camera = 2130903043;
		public static final int unigm_view_titlebar = 2130903044;
		public static final int unisdk_protocol_view = 2130903045;
		public static final int unisdk_webview_progressdialog = 2130903046;
		public static final int update_progress = 2130903047;
	};
	public static final class id {
		public static final int imageView1 = 2131361793;
		public static final int loadingGif = 2131361792;
		public static final int login_user_input = 2131361815;
		public static final int progressBar1 = 2131361814;
		public static final int protocol_center_layout = 2131361810;
		public static final int unigm_appname_tv = 2131361801;
		public static final int unigm_back_btn = 2131361799;
		public static final int unigm_browser_title_bar = 2131361794;
		public static final int unigm_camera_title_bar = 2131361796;
		public static final int unigm_camera_view = 2131361797;
		public static final int unigm_close_btn = 2131361802;
		public static final int unigm_icon_iv = 2131361800;
		public static final int unigm_service_btn = 2131361803;
		public static final int unigm_shutter_btn = 2131361798;
		public static final int unigm_web_browser = 2131361795;
		public static final int unisdk_protocol_accept_btn = 2131361809;
		public static final int unisdk_protocol_botttom_layout = 2131361806;
		public static final int unisdk_protocol_confirm_btn = 2131361807;
		public static final int unisdk_protocol_left_btn = 2131361811;
		public static final int unisdk_protocol_page_tv = 2131361805;
		public static final int unisdk_protocol_reject_btn = 2131361808;
		public static final int unisdk_protocol_right_btn = 2131361812;
		public static final int unisdk_protocol_top_layout = 2131361804;
		public static final int unisdk_protocol_tv = 2131361813;
	};
	public static final class drawable {
		public static final int box = 2130837504;
		public static final int btn_keyboard_key_ics = 2130837505;
		public static final int btn_keyboard_key_light_normal_holo = 2130837506;
		public static final int btn_keyboard_key_light_pressed_holo = 2130837507;
		public static final int btn_media_player = 2130837508;
		public static final int btn_media_player_disabled = 2130837509;
		public static final int btn_media_player_pressed = 2130837510;
		public static final int btn_media_player_selected = 2130837511;
		public static final int icon = 2130837512;
		public static final int notification = 2130837513;
		public static final int progress_horizontal = 2130837514;
		public static final int progress_loading = 2130837515;
		public static final int splash = 2130837516;
		public static final int unigm_back = 2130837517;
		public static final int unigm_back_btn_selector = 2130837518;
		public static final int unigm_back_on = 2130837519;
		public static final int unigm_close = 2130837520;
		public static final int unigm_close_btn_selector = 2130837521;
		public static final int unigm_close_on = 2130837522;
		public static final int unigm_service = 2130837523;
		public static final int unigm_service_btn_selector = 2130837524;
		public static final int unigm_service_on = 2130837525;
		public static final int unigm_service_red = 2130837526;
		public static final int unigm_service_red_btn_selector = 2130837527;
		public static final int unigm_service_red_on = 2130837528;
		public static final int unisdk_protocol_green_btn_selector = 2130837529;
		public static final int unisdk_protocol_left = 2130837530;
		public static final int unisdk_protocol_left_white = 2130837531;
		public static final int unisdk_protocol_line = 2130837532;
		public static final int unisdk_protocol_logo = 2130837533;
		public static final int unisdk_protocol_red_btn_selector = 2130837534;
		public static final int unisdk_protocol_right = 2130837535;
		public static final int unisdk_protocol_right_white = 2130837536;
	};
	public static final class dimen {
		public static final int activity_horizontal_margin = 2131230723;
		public static final int activity_vertical_margin = 2131230724;
		public static final int unisdk_protocol_view_bottom_height = 2131230721;
		public static final int unisdk_protocol_view_btn_width = 2131230722;
		public static final int unisdk_protocol_view_top_height = 2131230720;
	};
	public static final class color {
		public static final int unisdk_protocol_color_dark_green = 2131165186;
		public static final int unisdk_protocol_color_dark_red = 2131165188;
		public static final int unisdk_protocol_color_light_green = 2131165185;
		public static final int unisdk_protocol_color_light_red = 2131165187;
		public static final int unisdk_protocol_color_white = 2131165184;
	};
	public static final class bool {
		public static final int unisdk_common_isTablet = 2131099648;
	};
	public static final class attr {
		public static final int gif = 2130771968;
		public static final int gifMoviewViewStyle = 2130771970;
		public static final int paused = 2130771969;
	};
	public static final class array {
		public static final int unigm_imgpick_dlg_items = 2131034112;
	};
}
