package nexus.call;

public final class R {
    private R() {}

    public static final class anim {
        public static int dialpad_slide_in_bottom = 2130771996;
        public static int dialpad_slide_out_bottom = 2130771997;

        private anim() {}
    }

    public static final class attr {
        public static int animate = 2130968633;
        public static int collapsedTarget = 2130968826;
        public static int dialpad_background = 2130969018;
        public static int dialpad_icon_tint = 2130969019;
        public static int dialpad_key_button_touch_tint = 2130969020;
        public static int dialpad_text_color = 2130969021;
        public static int dialpad_text_color_primary = 2130969022;
        public static int dialpad_text_color_secondary = 2130969023;
        public static int dialpad_voicemail_tint = 2130969024;
        public static int inner_text_bottom_padding = 2130969259;
        public static int inner_text_bottom_text = 2130969260;
        public static int inner_text_color = 2130969261;
        public static int inner_text_size = 2130969262;
        public static int inner_text_top_padding = 2130969263;
        public static int inner_text_top_text = 2130969264;
        public static int rb_color = 2130969686;
        public static int rb_duration = 2130969687;
        public static int rb_radius = 2130969688;
        public static int rb_rippleAmount = 2130969689;
        public static int rb_scale = 2130969690;
        public static int rb_strokeWidth = 2130969691;
        public static int rb_type = 2130969692;
        public static int resizing_text_min_size = 2130969701;
        public static int srb_backgroundColor = 2130969808;
        public static int srb_borderColor = 2130969809;
        public static int srb_drawBorderEnabled = 2130969810;
        public static int srb_fillColor = 2130969811;
        public static int srb_gravity = 2130969812;
        public static int srb_isIndicator = 2130969813;
        public static int srb_maxStarSize = 2130969814;
        public static int srb_numberOfStars = 2130969815;
        public static int srb_pressedBackgroundColor = 2130969816;
        public static int srb_pressedBorderColor = 2130969817;
        public static int srb_pressedFillColor = 2130969818;
        public static int srb_pressedStarBackgroundColor = 2130969819;
        public static int srb_rating = 2130969820;
        public static int srb_starBackgroundColor = 2130969821;
        public static int srb_starBorderWidth = 2130969822;
        public static int srb_starCornerRadius = 2130969823;
        public static int srb_starSize = 2130969824;
        public static int srb_starsSeparation = 2130969825;
        public static int srb_stepSize = 2130969826;
        public static int sticky = 2130969856;
        public static int swipe_button_background = 2130969877;
        public static int swipe_button_height = 2130969878;
        public static int swipe_button_image_icon = 2130969879;
        public static int swipe_button_padding = 2130969880;

        private attr() {}
    }

    public static final class color {
        public static int background_dialer_light = 2131099677;
        public static int background_dialpad = 2131099678;
        public static int background_dialpad_pressed = 2131099679;
        public static int black = 2131099685;
        public static int black_transparent = 2131099687;
        public static int colorPrimary = 2131099713;
        public static int dialer_theme_color = 2131099780;
        public static int dialpad_digits_text_color = 2131099781;
        public static int dialpad_icon_tint = 2131099782;
        public static int dialpad_primary_text_color = 2131099783;
        public static int dialpad_secondary_text_color = 2131099784;
        public static int dialpad_voicemail_tint = 2131099785;
        public static int dilapad_bg = 2131099786;
        public static int end_call_touch_feedback_tint = 2131099799;
        public static int floating_action_button_touch_tint = 2131099811;
        public static int incall_dialpad_background = 2131099824;
        public static int searchbox_background_color = 2131100504;
        public static int searchbox_hint_text_color = 2131100505;
        public static int searchbox_text_color = 2131100506;
        public static int transparent_half = 2131100524;
        public static int white = 2131100541;

        private color() {}
    }

    public static final class dimen {
        public static int action_bar_height_large = 2131165265;
        public static int call_name_text_min_size = 2131165269;
        public static int dialpad_bottom_key_height = 2131165336;
        public static int dialpad_digits_adjustable_height = 2131165337;
        public static int dialpad_digits_adjustable_text_size = 2131165338;
        public static int dialpad_digits_height = 2131165339;
        public static int dialpad_digits_menu_left_padding = 2131165340;
        public static int dialpad_digits_menu_right_padding = 2131165341;
        public static int dialpad_digits_padding = 2131165342;
        public static int dialpad_digits_text_min_size = 2131165343;
        public static int dialpad_digits_text_size = 2131165344;
        public static int dialpad_key_button_translate_y = 2131165345;
        public static int dialpad_key_height = 2131165346;
        public static int dialpad_key_letters_size = 2131165347;
        public static int dialpad_key_number_default_margin_bottom = 2131165348;
        public static int dialpad_key_number_margin_bottom = 2131165349;
        public static int dialpad_key_numbers_default_size = 2131165350;
        public static int dialpad_key_numbers_size = 2131165351;
        public static int dialpad_key_pound_size = 2131165352;
        public static int dialpad_key_star_size = 2131165353;
        public static int dialpad_overflow_margin = 2131165354;
        public static int dialpad_rate_text_size = 2131165355;
        public static int dialpad_symbol_margin_bottom = 2131165356;
        public static int dialpad_voicemail_icon_padding_top = 2131165357;
        public static int dialpad_zero_key_number_default_margin_bottom = 2131165358;
        public static int dialpad_zero_key_number_margin_bottom = 2131165359;
        public static int floating_action_button_height = 2131165406;
        public static int floating_action_button_margin_bottom = 2131165407;
        public static int floating_action_button_margin_right = 2131165408;
        public static int floating_action_button_translation_z = 2131165409;
        public static int floating_action_button_width = 2131165410;
        public static int req_fragment_help_text_size = 2131166067;
        public static int req_fragment_margin_top = 2131166068;
        public static int req_fragment_text_size = 2131166069;
        public static int search_box_close_icon_padding = 2131166070;
        public static int search_box_close_icon_size = 2131166071;
        public static int search_box_elevation = 2131166072;
        public static int search_box_icon_size = 2131166073;
        public static int search_text_size = 2131166074;
        public static int shadow_length = 2131166075;

        private dimen() {}
    }

    public static final class drawable {
        public static int arrow_down = 2131230866;
        public static int arrow_up = 2131230867;
        public static int bg_end_call_button = 2131230871;
        public static int bg_floating_action_button = 2131230872;
        public static int bg_shadow_fade_up = 2131230875;
        public static int bg_states_layer_list = 2131230876;
        public static int btn_compound_audio_mute = 2131230881;
        public static int btn_compound_bluetooth = 2131230882;
        public static int btn_compound_dialpad = 2131230883;
        public static int btn_compound_headest = 2131230884;
        public static int btn_compound_speaker = 2131230885;
        public static int btn_dialpad_key = 2131230886;
        public static int btn_disabled = 2131230887;
        public static int btn_selected = 2131230892;
        public static int btn_unselected = 2131230893;
        public static int call_switch_bg = 2131230894;
        public static int connected_anim = 2131230917;
        public static int connected_gradient1 = 2131230918;
        public static int connected_gradient2 = 2131230919;
        public static int connected_gradient3 = 2131230920;
        public static int connected_gradient4 = 2131230921;
        public static int connected_gradient5 = 2131230922;
        public static int connecting_anim = 2131230923;
        public static int connecting_gradient1 = 2131230924;
        public static int connecting_gradient2 = 2131230925;
        public static int connecting_gradient3 = 2131230926;
        public static int connecting_gradient4 = 2131230927;
        public static int connecting_gradient5 = 2131230928;
        public static int ic_add = 2131231101;
        public static int ic_arrow_back = 2131231106;
        public static int ic_arrow_down = 2131231108;
        public static int ic_avatar = 2131231112;
        public static int ic_backspace_black_24dp = 2131231116;
        public static int ic_bluetooth = 2131231123;
        public static int ic_bluetooth_audio_black_24dp = 2131231124;
        public static int ic_call_black_24dp = 2131231130;
        public static int ic_call_end_black_24dp = 2131231133;
        public static int ic_call_notify = 2131231135;
        public static int ic_call_notify_end = 2131231136;
        public static int ic_cancel_btn = 2131231140;
        public static int ic_chat = 2131231146;
        public static int ic_close = 2131231154;
        public static int ic_decline_btn = 2131231164;
        public static int ic_default_plan = 2131231166;
        public static int ic_delete_black_24dp = 2131231169;
        public static int ic_deleted_account = 2131231170;
        public static int ic_dialpad = 2131231172;
        public static int ic_dnd = 2131231174;
        public static int ic_done = 2131231176;
        public static int ic_fab_green = 2131231184;
        public static int ic_flip_camera = 2131231190;
        public static int ic_headest = 2131231200;
        public static int ic_headset_black_24dp = 2131231201;
        public static int ic_idle = 2131231204;
        public static int ic_inc_video_call = 2131231205;
        public static int ic_inc_voice_call = 2131231206;
        public static int ic_info_black_24dp = 2131231207;
        public static int ic_invisible = 2131231208;
        public static int ic_keypad = 2131231215;
        public static int ic_menu_vert = 2131231227;
        public static int ic_mic = 2131231228;
        public static int ic_mic_off = 2131231230;
        public static int ic_mis_video_call = 2131231231;
        public static int ic_mis_voice_call = 2131231232;
        public static int ic_mute = 2131231238;
        public static int ic_mute_video = 2131231239;
        public static int ic_no_mic = 2131231241;
        public static int ic_numbers = 2131231251;
        public static int ic_numbers_off = 2131231252;
        public static int ic_online = 2131231254;
        public static int ic_out_video_call = 2131231255;
        public static int ic_out_voice_call = 2131231256;
        public static int ic_phone = 2131231266;
        public static int ic_phone_route = 2131231269;
        public static int ic_pin_caller = 2131231273;
        public static int ic_remove_circle_black_24dp = 2131231288;
        public static int ic_saved_messages = 2131231299;
        public static int ic_sms2 = 2131231312;
        public static int ic_speaker = 2131231313;
        public static int ic_unmute = 2131231331;
        public static int ic_unmute_video = 2131231332;
        public static int ic_unpin_caller = 2131231334;
        public static int ic_video_off = 2131231342;
        public static int ic_voice_on_24dp = 2131231343;
        public static int ic_voice_phone_24dp = 2131231344;
        public static int ic_voicemail_black_24dp = 2131231346;
        public static int ic_voices_off = 2131231347;
        public static int ic_voices_on = 2131231348;
        public static int search_shadow = 2131231445;
        public static int switch_cam_on = 2131231450;

        private drawable() {}
    }

    public static final class id {
        public static int app_bar_id = 2131361894;
        public static int call_answer_dialpad_container_id = 2131361923;
        public static int call_bottom_id = 2131361924;
        public static int countryArrow = 2131361957;
        public static int countryLyt = 2131361958;
        public static int countryTv = 2131361959;
        public static int createChat = 2131361961;
        public static int deleteButton = 2131361971;
        public static int dialpad = 2131361979;
        public static int dialpadChooser = 2131361980;
        public static int dialpad_back = 2131361981;
        public static int dialpad_divider = 2131361982;
        public static int dialpad_divider1 = 2131361983;
        public static int dialpad_divider_bottom = 2131361984;
        public static int dialpad_floating_action_button = 2131361985;
        public static int dialpad_floating_action_button_container = 2131361986;
        public static int dialpad_floating_action_button_margin_bottom = 2131361987;
        public static int dialpad_key_letters = 2131361988;
        public static int dialpad_key_number = 2131361989;
        public static int dialpad_key_voicemail = 2131361990;
        public static int dialpad_view = 2131361991;
        public static int digits = 2131361992;
        public static int digits_container = 2131361993;
        public static int dtmf_twelve_key_dialer_view = 2131362012;
        public static int eight = 2131362019;
        public static int fillRipple = 2131362090;
        public static int five = 2131362104;
        public static int four = 2131362112;
        public static int fragment_сontainer_id = 2131362116;
        public static int ild_balance = 2131362151;
        public static int ild_balance_txt = 2131362152;
        public static int ild_container = 2131362153;
        public static int ild_country = 2131362154;
        public static int ild_rate = 2131362155;
        public static int left = 2131362169;
        public static int nine = 2131362269;
        public static int one = 2131362279;
        public static int planArrow = 2131362311;
        public static int planDivider = 2131362312;
        public static int planImg = 2131362313;
        public static int planLyt = 2131362314;
        public static int planNameTv = 2131362315;
        public static int planNumberTv = 2131362316;
        public static int planPriceTimeTv = 2131362317;
        public static int planPriceTv = 2131362318;
        public static int planProgress = 2131362319;
        public static int pound = 2131362324;
        public static int rate_container = 2131362334;
        public static int right = 2131362342;
        public static int rv_id = 2131362350;
        public static int search_back_button = 2131362363;
        public static int search_box_expanded = 2131362366;
        public static int search_close_button = 2131362369;
        public static int search_view = 2131362375;
        public static int search_view_container = 2131362376;
        public static int seven = 2131362382;
        public static int six = 2131362388;
        public static int someDrawable = 2131362398;
        public static int spacer = 2131362399;
        public static int star = 2131362412;
        public static int strokeRipple = 2131362423;
        public static int three = 2131362461;
        public static int two = 2131362482;
        public static int x = 2131362509;
        public static int xy = 2131362510;
        public static int y = 2131362511;
        public static int zero = 2131362512;

        private id() {}
    }

    public static final class integer {
        public static int dialpad_slide_in_duration = 2131427337;
        public static int dialpad_slide_out_duration = 2131427338;
        public static int floating_action_button_animation_duration = 2131427341;

        private integer() {}
    }

    public static final class layout {
        public static int dialpad = 2131558447;
        public static int dialpad_key = 2131558448;
        public static int dialpad_key_one = 2131558449;
        public static int dialpad_key_pound = 2131558450;
        public static int dialpad_key_star = 2131558451;
        public static int dialpad_key_zero = 2131558452;
        public static int dialpad_view = 2131558453;
        public static int dialpad_view_unthemed = 2131558454;
        public static int fragment_dialpad = 2131558472;
        public static int fragment_incall_dialpad = 2131558473;
        public static int search_edittext = 2131558545;

        private layout() {}
    }

    public static final class plurals {
        public static int duration_hours = 2131820544;
        public static int duration_minutes = 2131820545;
        public static int duration_seconds = 2131820546;
        public static int num_days_ago = 2131820553;
        public static int num_hours_ago = 2131820554;
        public static int num_minutes_ago = 2131820555;

        private plurals() {}
    }

    public static final class raw {
        public static int busy = 2131886080;
        public static int connecting = 2131886081;
        public static int dots_anim = 2131886082;
        public static int failed = 2131886084;
        public static int no_calls = 2131886087;
        public static int ringback = 2131886096;

        private raw() {}
    }

    public static final class string {
        public static int active_users = 2131951685;
        public static int add_members = 2131951694;
        public static int all = 2131951706;
        public static int answer = 2131951714;
        public static int answered_some_where = 2131951715;
        public static int app_name_notification_call = 2131951719;
        public static int aspect_auto = 2131951727;
        public static int aspect_fill = 2131951728;
        public static int aspect_fit = 2131951729;
        public static int balance = 2131951749;
        public static int bluetooth = 2131951756;
        public static int call_already_connected = 2131951765;
        public static int call_already_ended = 2131951766;
        public static int call_end = 2131951767;
        public static int call_ended = 2131951768;
        public static int call_history = 2131951769;
        public static int call_insufficient_funds = 2131951770;
        public static int call_invite = 2131951771;
        public static int call_invite_sent = 2131951772;
        public static int call_kick = 2131951773;
        public static int call_mute = 2131951774;
        public static int call_not_avialable = 2131951775;
        public static int call_not_connected_yet = 2131951776;
        public static int call_not_route = 2131951777;
        public static int call_rejected = 2131951785;
        public static int call_speaker = 2131951787;
        public static int call_to_app = 2131951789;
        public static int call_to_gsm = 2131951790;
        public static int call_with = 2131951791;
        public static int calling = 2131951792;
        public static int calls = 2131951793;
        public static int camera = 2131951794;
        public static int cancel = 2131951796;
        public static int channel = 2131951810;
        public static int choose_audio_device = 2131951834;
        public static int close = 2131951840;
        public static int conf_max_users_error = 2131951866;
        public static int conference_call = 2131951867;
        public static int connected = 2131951873;
        public static int connecting = 2131951874;
        public static int contact_support = 2131951884;
        public static int decline = 2131951933;
        public static int delete_call_his = 2131951953;
        public static int delete_las = 2131951963;
        public static int dialpad_0_letters = 2131951980;
        public static int dialpad_1_letters = 2131951981;
        public static int dialpad_2_letters = 2131951982;
        public static int dialpad_3_letters = 2131951983;
        public static int dialpad_4_letters = 2131951984;
        public static int dialpad_5_letters = 2131951985;
        public static int dialpad_6_letters = 2131951986;
        public static int dialpad_7_letters = 2131951987;
        public static int dialpad_8_letters = 2131951988;
        public static int dialpad_9_letters = 2131951989;
        public static int dialpad_pound_letters = 2131951990;
        public static int dialpad_pound_number = 2131951991;
        public static int dialpad_star_letters = 2131951992;
        public static int dialpad_star_number = 2131951993;
        public static int did_available_desc = 2131951994;
        public static int documents_not_provided = 2131952008;
        public static int documents_not_yet_approved = 2131952009;
        public static int documents_rejected = 2131952010;
        public static int ended = 2131952043;
        public static int error = 2131952058;
        public static int flip = 2131952164;
        public static int group = 2131952206;
        public static int hang_up = 2131952214;
        public static int have_active_call = 2131952216;
        public static int havnt_call_permission = 2131952219;
        public static int holding = 2131952223;
        public static int in_call = 2131952239;
        public static int in_conf_call = 2131952240;
        public static int in_gsm_call = 2131952241;
        public static int in_video_call = 2131952243;
        public static int in_video_conf = 2131952244;
        public static int join = 2131952262;
        public static int keypad = 2131952263;
        public static int kick_participant = 2131952264;
        public static int labler_anwser = 2131952265;
        public static int labler_decline = 2131952266;
        public static int low_balance_desc = 2131952307;
        public static int min = 2131952373;
        public static int missed = 2131952379;
        public static int missed_audio_conf = 2131952380;
        public static int missed_call = 2131952381;
        public static int missed_video_call = 2131952382;
        public static int missed_video_conf = 2131952383;
        public static int mobile = 2131952384;
        public static int mute = 2131952459;
        public static int mute_audio = 2131952463;
        public static int mute_recipient = 2131952464;
        public static int mute_video = 2131952465;
        public static int network_error = 2131952470;
        public static int next = 2131952481;
        public static int no_active_billing_plan = 2131952484;
        public static int no_answer = 2131952485;
        public static int no_balance = 2131952487;
        public static int no_calls_found = 2131952488;
        public static int no_did_number = 2131952492;
        public static int none = 2131952504;
        public static int not_available_canals = 2131952505;
        public static int not_connect_server = 2131952506;
        public static int not_have_route_to_number = 2131952507;
        public static int number_busy = 2131952522;
        public static int ok = 2131952529;
        public static int online = 2131952533;
        public static int other_calls = 2131952537;
        public static int out_call = 2131952540;
        public static int out_conf_call = 2131952541;
        public static int out_gsm_call = 2131952542;
        public static int out_video_call = 2131952543;
        public static int participants = 2131952546;
        public static int people_in_conversationn = 2131952570;
        public static int permission_not_granted = 2131952573;
        public static int phone = 2131952575;
        public static int pin = 2131952582;
        public static int posted_just_now = 2131952590;
        public static int rate_call = 2131952613;
        public static int rate_call_text = 2131952614;
        public static int registr_ngn = 2131952636;
        public static int removed_from_conf = 2131952645;
        public static int request_error_repeat = 2131952653;
        public static int request_timeout = 2131952655;
        public static int ringing = 2131952670;
        public static int saved_messages = 2131952683;
        public static int select_country = 2131952705;
        public static int select_plan = 2131952721;
        public static int selected_calls = 2131952729;
        public static int send = 2131952732;
        public static int server_internal_error = 2131952755;
        public static int speaker_phone = 2131952792;
        public static int started_group_call = 2131952795;
        public static int switch_camera = 2131952810;
        public static int today = 2131952838;
        public static int topup_balance = 2131952842;
        public static int un_auth_access_call = 2131952889;
        public static int unmute_audio = 2131952894;
        public static int unmute_video = 2131952895;
        public static int unpin = 2131952896;
        public static int user = 2131952921;
        public static int verification = 2131952937;
        public static int video_conference = 2131952947;
        public static int wired_headset = 2131952977;
        public static int wrong_number_format = 2131952980;
        public static int you = 2131952987;
        public static int you_havnt_permission = 2131952991;
        public static int you_kicked = 2131952992;
        public static int you_muted = 2131952993;
        public static int сontinue = 2131953007;

        private string() {}
    }

    public static final class style {
        public static int CallSheetDialog = 2132017454;
        public static int DialpadBottomKeyNumberStyle = 2132017465;
        public static int DialpadKeyButtonStyle = 2132017466;
        public static int DialpadKeyInternalLayoutStyle = 2132017467;
        public static int DialpadKeyLettersStyle = 2132017468;
        public static int DialpadKeyNumberStyle = 2132017469;
        public static int DialpadKeyPoundStyle = 2132017470;
        public static int DialpadKeyStarStyle = 2132017471;
        public static int DialpadSpaceStyle = 2132017472;
        public static int Dialpad_Light = 2132017473;
        public static int InCallCompoundButton = 2132017509;
        public static int SheetDialog = 2132017633;

        private style() {}
    }

    public static final class styleable {
        public static int[] CollapsingImageBehavior;
        public static int CollapsingImageBehavior_collapsedTarget = 0x00000000;
        public static int[] Dialpad;
        public static int Dialpad_dialpad_key_button_touch_tint = 0x00000000;
        public static int[] DraggableImageView;
        public static int DraggableImageView_animate = 0x00000000;
        public static int DraggableImageView_sticky = 0x00000001;
        public static int[] ResizingText;
        public static int ResizingText_resizing_text_min_size = 0x00000000;
        public static int[] RippleBackground;
        public static int RippleBackground_rb_color = 0x00000000;
        public static int RippleBackground_rb_duration = 0x00000001;
        public static int RippleBackground_rb_radius = 0x00000002;
        public static int RippleBackground_rb_rippleAmount = 0x00000003;
        public static int RippleBackground_rb_scale = 0x00000004;
        public static int RippleBackground_rb_strokeWidth = 0x00000005;
        public static int RippleBackground_rb_type = 0x00000006;
        public static int[] TamosRatingBar;
        public static int TamosRatingBar_srb_backgroundColor = 0x00000000;
        public static int TamosRatingBar_srb_borderColor = 0x00000001;
        public static int TamosRatingBar_srb_drawBorderEnabled = 0x00000002;
        public static int TamosRatingBar_srb_fillColor = 0x00000003;
        public static int TamosRatingBar_srb_gravity = 0x00000004;
        public static int TamosRatingBar_srb_isIndicator = 0x00000005;
        public static int TamosRatingBar_srb_maxStarSize = 0x00000006;
        public static int TamosRatingBar_srb_numberOfStars = 0x00000007;
        public static int TamosRatingBar_srb_pressedBackgroundColor = 0x00000008;
        public static int TamosRatingBar_srb_pressedBorderColor = 0x00000009;
        public static int TamosRatingBar_srb_pressedFillColor = 0x0000000a;
        public static int TamosRatingBar_srb_pressedStarBackgroundColor = 0x0000000b;
        public static int TamosRatingBar_srb_rating = 0x0000000c;
        public static int TamosRatingBar_srb_starBackgroundColor = 0x0000000d;
        public static int TamosRatingBar_srb_starBorderWidth = 0x0000000e;
        public static int TamosRatingBar_srb_starCornerRadius = 0x0000000f;
        public static int TamosRatingBar_srb_starSize = 0x00000010;
        public static int TamosRatingBar_srb_starsSeparation = 0x00000011;
        public static int TamosRatingBar_srb_stepSize = 0x00000012;
        public static int[] Theme_Dialpad;
        public static int Theme_Dialpad_dialpad_background = 0x00000000;
        public static int Theme_Dialpad_dialpad_icon_tint = 0x00000001;
        public static int Theme_Dialpad_dialpad_text_color = 0x00000002;
        public static int Theme_Dialpad_dialpad_text_color_primary = 0x00000003;
        public static int Theme_Dialpad_dialpad_text_color_secondary = 0x00000004;
        public static int Theme_Dialpad_dialpad_voicemail_tint = 0x00000005;
        public static int VerticalSwipeButton_inner_text_bottom_padding = 0x00000000;
        public static int VerticalSwipeButton_inner_text_bottom_text = 0x00000001;
        public static int VerticalSwipeButton_inner_text_color = 0x00000002;
        public static int VerticalSwipeButton_inner_text_size = 0x00000003;
        public static int VerticalSwipeButton_inner_text_top_padding = 0x00000004;
        public static int VerticalSwipeButton_inner_text_top_text = 0x00000005;
        public static int VerticalSwipeButton_swipe_button_background = 0x00000006;
        public static int VerticalSwipeButton_swipe_button_height = 0x00000007;
        public static int VerticalSwipeButton_swipe_button_image_icon = 0x00000008;
        public static int VerticalSwipeButton_swipe_button_padding = 0x00000009;
        public static int[] VerticalSwipeButton;

        private styleable() {}

        static {
            CollapsingImageBehavior = new int[] { 2130968826 };
            CollapsingImageBehavior_collapsedTarget = 0;

            Dialpad = new int[] { 2130969020 };
            Dialpad_dialpad_key_button_touch_tint = 0;

            DraggableImageView = new int[] { 2130968633, 2130969856 };
            DraggableImageView_animate = 0;
            DraggableImageView_sticky = 1;

            ResizingText = new int[] { 2130969701 };
            ResizingText_resizing_text_min_size = 0;

            RippleBackground = new int[] { 2130969686, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692 };
            RippleBackground_rb_color = 0;
            RippleBackground_rb_duration = 1;
            RippleBackground_rb_radius = 2;
            RippleBackground_rb_rippleAmount = 3;
            RippleBackground_rb_scale = 4;
            RippleBackground_rb_strokeWidth = 5;
            RippleBackground_rb_type = 6;

            TamosRatingBar = new int[] { 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969823, 2130969824, 2130969825, 2130969826 };
            TamosRatingBar_srb_backgroundColor = 0;
            TamosRatingBar_srb_borderColor = 1;
            TamosRatingBar_srb_drawBorderEnabled = 2;
            TamosRatingBar_srb_fillColor = 3;
            TamosRatingBar_srb_gravity = 4;
            TamosRatingBar_srb_isIndicator = 5;
            TamosRatingBar_srb_maxStarSize = 6;
            TamosRatingBar_srb_numberOfStars = 7;
            TamosRatingBar_srb_pressedBackgroundColor = 8;
            TamosRatingBar_srb_pressedBorderColor = 9;
            TamosRatingBar_srb_pressedFillColor = 10;
            TamosRatingBar_srb_pressedStarBackgroundColor = 11;
            TamosRatingBar_srb_rating = 12;
            TamosRatingBar_srb_starBackgroundColor = 13;
            TamosRatingBar_srb_starBorderWidth = 14;
            TamosRatingBar_srb_starCornerRadius = 15;
            TamosRatingBar_srb_starSize = 16;
            TamosRatingBar_srb_starsSeparation = 17;
            TamosRatingBar_srb_stepSize = 18;

            Theme_Dialpad = new int[] { 2130969018, 2130969019, 2130969021, 2130969022, 2130969023, 2130969024 };
            Theme_Dialpad_dialpad_background = 0;
            Theme_Dialpad_dialpad_icon_tint = 1;
            Theme_Dialpad_dialpad_text_color = 2;
            Theme_Dialpad_dialpad_text_color_primary = 3;
            Theme_Dialpad_dialpad_text_color_secondary = 4;
            Theme_Dialpad_dialpad_voicemail_tint = 5;

            VerticalSwipeButton = new int[] { 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969877, 2130969878, 2130969879, 2130969880 };
            VerticalSwipeButton_inner_text_bottom_padding = 0;
            VerticalSwipeButton_inner_text_bottom_text = 1;
            VerticalSwipeButton_inner_text_color = 2;
            VerticalSwipeButton_inner_text_size = 3;
            VerticalSwipeButton_inner_text_top_padding = 4;
            VerticalSwipeButton_inner_text_top_text = 5;
            VerticalSwipeButton_swipe_button_background = 6;
            VerticalSwipeButton_swipe_button_height = 7;
            VerticalSwipeButton_swipe_button_image_icon = 8;
            VerticalSwipeButton_swipe_button_padding = 9;
        }
    }
}
