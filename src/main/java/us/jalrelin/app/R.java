package us.jalrelin.app;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int dialpad_slide_in_bottom = 2130771996;
        public static int dialpad_slide_out_bottom = 2130771997;
        public static int fab_scale_down = 2130771998;
        public static int fab_scale_up = 2130771999;
        public static int fab_slide_in_from_left = 2130772000;
        public static int fab_slide_in_from_right = 2130772001;
        public static int fab_slide_out_to_left = 2130772002;
        public static int fab_slide_out_to_right = 2130772003;
        public static int slide_from_left = 2130772024;
        public static int slide_from_right = 2130772025;
        public static int slide_to_left = 2130772026;
        public static int slide_to_right = 2130772027;
    }

    public static final class animator {
        private animator() {
        }

        public static int scale_with_alpha = 2130837542;
    }

    public static final class attr {
        private attr() {
        }

        public static int app_main_tab_style = 2130968641;
    }

    public static final class bool {
        private bool() {
        }

        public static int isTablet = 2131034117;
    }

    public static final class color {
        private color() {
        }

        public static int background_dialer_light = 2131099677;
        public static int background_dialpad = 2131099678;
        public static int background_dialpad_pressed = 2131099679;
        public static int black = 2131099685;
        public static int black_transparent = 2131099687;
        public static int blue = 2131099688;
        public static int blue_theme_color = 2131099689;
        public static int btn_color = 2131099700;
        public static int btn_pressed_color = 2131099701;
        public static int camera_black_trans = 2131099706;
        public static int chat_details_bg = 2131099711;
        public static int colorAccent = 2131099712;
        public static int colorPrimary = 2131099713;
        public static int colorPrimaryDark = 2131099714;
        public static int colorPrimaryLight = 2131099715;
        public static int colorTextDisable = 2131099716;
        public static int colorTextPrimary = 2131099717;
        public static int color_bg_chat_action0 = 2131099718;
        public static int color_bg_chat_action1 = 2131099719;
        public static int color_bg_chat_action2 = 2131099720;
        public static int color_chat_enter_items = 2131099721;
        public static int color_chat_enter_items_text = 2131099722;
        public static int color_for_content_text = 2131099723;
        public static int color_ligth = 2131099724;
        public static int color_text_secondary = 2131099725;
        public static int counter_color = 2131099737;
        public static int darkColor = 2131099738;
        public static int dark_green = 2131099739;
        public static int dialer_theme_color = 2131099780;
        public static int dialpad_digits_text_color = 2131099781;
        public static int dialpad_icon_tint = 2131099782;
        public static int dialpad_primary_text_color = 2131099783;
        public static int dialpad_secondary_text_color = 2131099784;
        public static int dialpad_voicemail_tint = 2131099785;
        public static int dilapad_bg = 2131099786;
        public static int divider_color = 2131099791;
        public static int divider_grey = 2131099792;
        public static int dividers = 2131099793;
        public static int edt_bg_color = 2131099794;
        public static int edt_hist_color = 2131099795;
        public static int emoji_background = 2131099796;
        public static int emoji_divider = 2131099797;
        public static int emoji_icons = 2131099798;
        public static int end_call_touch_feedback_tint = 2131099799;
        public static int fgfgfg = 2131099810;
        public static int floating_action_button_touch_tint = 2131099811;
        public static int gal_black_trans = 2131099814;
        public static int gal_selector = 2131099815;
        public static int green = 2131099816;
        public static int grey_bg = 2131099817;
        public static int grey_hard = 2131099818;
        public static int grey_soft = 2131099819;
        public static int ic_launcher_background = 2131099823;
        public static int incall_dialpad_background = 2131099824;
        public static int main_color_green = 2131100260;
        public static int orange_color = 2131100484;
        public static int primary_transparent = 2131100499;
        public static int red = 2131100500;
        public static int red_color = 2131100501;
        public static int searchbox_background_color = 2131100504;
        public static int searchbox_hint_text_color = 2131100505;
        public static int searchbox_text_color = 2131100506;
        public static int splashColor = 2131100511;
        public static int startColor = 2131100512;
        public static int text_color_for_names = 2131100519;
        public static int time_color = 2131100520;
        public static int transparent = 2131100523;
        public static int transparent_half = 2131100524;
        public static int tv_color_ = 2131100525;
        public static int white = 2131100541;
        public static int white_color = 2131100542;
        public static int white_trans = 2131100543;
        public static int windows_bg = 2131100544;
        public static int x = 2131100545;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int divider_size = 2131165362;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_notification = 2131230865;
        public static int bg_button_border = 2131230870;
        public static int bg_end_call_button = 2131230871;
        public static int bg_launcher = 2131230873;
        public static int bg_rounded_corner = 2131230874;
        public static int bg_shadow_fade_up = 2131230875;
        public static int bg_states_layer_list = 2131230876;
        public static int camera_rectangle = 2131230895;
        public static int change_email = 2131230896;
        public static int change_number = 2131230897;
        public static int dialog_bg_dark = 2131230942;
        public static int dialog_bg_dark_blue = 2131230943;
        public static int dialog_bg_light = 2131230944;
        public static int fastscroller_bubble = 2131231091;
        public static int fastscroller_handler = 2131231092;
        public static int ic_account_circle_black_24dp = 2131231100;
        public static int ic_add = 2131231101;
        public static int ic_add_member = 2131231102;
        public static int ic_android = 2131231104;
        public static int ic_appearance_profile = 2131231105;
        public static int ic_attach_file_black_24dp = 2131231111;
        public static int ic_avatar = 2131231112;
        public static int ic_back_camera_black_24dp = 2131231114;
        public static int ic_backspace_black_24dp = 2131231116;
        public static int ic_ban = 2131231119;
        public static int ic_baseline_email = 2131231120;
        public static int ic_black_list = 2131231121;
        public static int ic_block_list = 2131231122;
        public static int ic_bluetooth_audio_black_24dp = 2131231124;
        public static int ic_call_black_24dp = 2131231130;
        public static int ic_call_end_black_24dp = 2131231133;
        public static int ic_call_new = 2131231134;
        public static int ic_call_settings = 2131231137;
        public static int ic_calls = 2131231138;
        public static int ic_cancel = 2131231139;
        public static int ic_cancel_button = 2131231141;
        public static int ic_channel_new = 2131231144;
        public static int ic_chat_new = 2131231147;
        public static int ic_chats = 2131231148;
        public static int ic_close = 2131231154;
        public static int ic_code = 2131231155;
        public static int ic_colors = 2131231156;
        public static int ic_conf_profile = 2131231158;
        public static int ic_contacts = 2131231159;
        public static int ic_content_copy_black_24dp = 2131231160;
        public static int ic_create_role = 2131231161;
        public static int ic_data_profile = 2131231163;
        public static int ic_delete_black_24dp = 2131231169;
        public static int ic_deleted_account = 2131231170;
        public static int ic_desktop = 2131231171;
        public static int ic_dialpad = 2131231172;
        public static int ic_did_black_24dp = 2131231173;
        public static int ic_dnd = 2131231174;
        public static int ic_dollar = 2131231175;
        public static int ic_done_black_24dp = 2131231177;
        public static int ic_down = 2131231178;
        public static int ic_download = 2131231179;
        public static int ic_edit = 2131231180;
        public static int ic_emoji = 2131231181;
        public static int ic_error = 2131231182;
        public static int ic_fab_green = 2131231184;
        public static int ic_feedback_profile = 2131231186;
        public static int ic_file = 2131231187;
        public static int ic_fingerprint = 2131231188;
        public static int ic_flip_black_24dp = 2131231189;
        public static int ic_folder_black_24dp = 2131231191;
        public static int ic_forvard_black_24dp = 2131231192;
        public static int ic_gallery = 2131231194;
        public static int ic_gallery_filled = 2131231195;
        public static int ic_gif_filled = 2131231196;
        public static int ic_group_new = 2131231198;
        public static int ic_group_type = 2131231199;
        public static int ic_headset_black_24dp = 2131231201;
        public static int ic_id_card = 2131231202;
        public static int ic_id_card_back = 2131231203;
        public static int ic_idle = 2131231204;
        public static int ic_inc_video_call = 2131231205;
        public static int ic_inc_voice_call = 2131231206;
        public static int ic_info_black_24dp = 2131231207;
        public static int ic_invisible = 2131231208;
        public static int ic_invite_profile = 2131231209;
        public static int ic_iphone = 2131231210;
        public static int ic_keyboard_arrow_left_black_24dp = 2131231211;
        public static int ic_keyboard_arrow_right_black_24dp = 2131231212;
        public static int ic_keyboard_arrow_up_black_24dp = 2131231213;
        public static int ic_keyboard_black_24dp = 2131231214;
        public static int ic_lang_profile = 2131231216;
        public static int ic_letter = 2131231217;
        public static int ic_link = 2131231218;
        public static int ic_load_button = 2131231219;
        public static int ic_local_movies_black_24dp = 2131231220;
        public static int ic_location_on_black_24dp = 2131231221;
        public static int ic_lock_bg = 2131231222;
        public static int ic_marker = 2131231226;
        public static int ic_mic_black_24dp = 2131231229;
        public static int ic_mic_off = 2131231230;
        public static int ic_mis_video_call = 2131231231;
        public static int ic_mis_voice_call = 2131231232;
        public static int ic_my_location_black_24dp = 2131231240;
        public static int ic_not_calls = 2131231243;
        public static int ic_not_contacts = 2131231244;
        public static int ic_not_files = 2131231245;
        public static int ic_not_media = 2131231246;
        public static int ic_notification_profile = 2131231247;
        public static int ic_notify_new = 2131231248;
        public static int ic_notify_off = 2131231249;
        public static int ic_notify_snooze = 2131231250;
        public static int ic_numbers = 2131231251;
        public static int ic_old_passport = 2131231253;
        public static int ic_online = 2131231254;
        public static int ic_out_video_call = 2131231255;
        public static int ic_out_voice_call = 2131231256;
        public static int ic_pass_camera = 2131231257;
        public static int ic_passports = 2131231258;
        public static int ic_password = 2131231259;
        public static int ic_password_lock = 2131231260;
        public static int ic_pause_black_24dp = 2131231262;
        public static int ic_payment_24dp = 2131231263;
        public static int ic_person_add = 2131231264;
        public static int ic_person_black_24dp = 2131231265;
        public static int ic_phone_android_black_24dp = 2131231267;
        public static int ic_photo_black_24dp = 2131231270;
        public static int ic_photo_camera_black_24dp = 2131231271;
        public static int ic_pin = 2131231272;
        public static int ic_pin_circle = 2131231274;
        public static int ic_place_black_24dp = 2131231275;
        public static int ic_plan_internet = 2131231276;
        public static int ic_plan_number = 2131231277;
        public static int ic_plan_verification = 2131231279;
        public static int ic_play = 2131231281;
        public static int ic_play_button = 2131231282;
        public static int ic_privacy_profile = 2131231283;
        public static int ic_profile = 2131231284;
        public static int ic_profile_saved_msgs = 2131231285;
        public static int ic_reload_button = 2131231287;
        public static int ic_remove_circle_black_24dp = 2131231288;
        public static int ic_reply = 2131231289;
        public static int ic_reply_black_24dp = 2131231290;
        public static int ic_resend = 2131231291;
        public static int ic_role_admin = 2131231292;
        public static int ic_role_member = 2131231293;
        public static int ic_role_other = 2131231294;
        public static int ic_rotate_right_black_24dp = 2131231295;
        public static int ic_ru_flag = 2131231296;
        public static int ic_salom_vector = 2131231297;
        public static int ic_save_black_24dp = 2131231298;
        public static int ic_saved_messages = 2131231299;
        public static int ic_search = 2131231300;
        public static int ic_search_gray_24dp = 2131231302;
        public static int ic_seen_count = 2131231303;
        public static int ic_selfie = 2131231304;
        public static int ic_send = 2131231305;
        public static int ic_settings_black = 2131231306;
        public static int ic_share_black_24dp = 2131231307;
        public static int ic_shortcut_call = 2131231308;
        public static int ic_shortcut_message = 2131231309;
        public static int ic_smile_filled = 2131231311;
        public static int ic_sms2 = 2131231312;
        public static int ic_status_delivered = 2131231314;
        public static int ic_status_seen = 2131231315;
        public static int ic_status_waiting = 2131231316;
        public static int ic_support_profile = 2131231319;
        public static int ic_tab_plans = 2131231320;
        public static int ic_tab_settings = 2131231321;
        public static int ic_tamos_vector = 2131231323;
        public static int ic_tarif_plan = 2131231325;
        public static int ic_tg_flag = 2131231326;
        public static int ic_themed_icon = 2131231327;
        public static int ic_third_point = 2131231328;
        public static int ic_trending = 2131231329;
        public static int ic_ttk = 2131231330;
        public static int ic_unpin = 2131231333;
        public static int ic_us_flag = 2131231336;
        public static int ic_uz_flag = 2131231337;
        public static int ic_verify = 2131231339;
        public static int ic_video_call_new = 2131231340;
        public static int ic_video_camera = 2131231341;
        public static int ic_video_off = 2131231342;
        public static int ic_voice_on_24dp = 2131231343;
        public static int ic_voice_phone_24dp = 2131231344;
        public static int ic_voicemail_black_24dp = 2131231346;
        public static int ic_volume_off_black_24dp = 2131231349;
        public static int ic_volume_up_black_24dp = 2131231350;
        public static int ic_wallet_profile = 2131231351;
        public static int ic_wallpapers = 2131231352;
        public static int ic_welcome1 = 2131231354;
        public static int ic_welcome2 = 2131231355;
        public static int ic_welcome3 = 2131231356;
        public static int knob_shadow = 2131231358;
        public static int logo_start = 2131231361;
        public static int map_placeholder = 2131231373;
        public static int msg_status_bg = 2131231384;
        public static int no_calls_icon = 2131231423;
        public static int no_chats_icon = 2131231424;
        public static int no_contacts_icon = 2131231425;
        public static int passcode_img = 2131231439;
        public static int placeholder = 2131231444;
        public static int search_shadow = 2131231445;
        public static int video_placeholder = 2131231454;
        public static int xiaomi_en = 2131231458;
        public static int xiaomi_en_dark = 2131231459;
        public static int xiaomi_ru = 2131231460;
        public static int xiaomi_ru_dark = 2131231461;
    }

    public static final class font {
        private font() {
        }

        public static int courier = 2131296256;
        public static int courier_regular = 2131296257;
        public static int futura = 2131296258;
        public static int futura_bold = 2131296259;
        public static int futura_italic = 2131296260;
        public static int futura_medium = 2131296261;
        public static int futura_regular = 2131296262;
    }

    public static final class id {
        private id() {
        }

        public static int fragment_container = 2131362113;
        public static int fragment_сontainer_id = 2131362116;
        public static int menu_main_search = 2131362220;
        public static int menu_save = 2131362221;
        public static int someDrawable = 2131362398;
    }

    public static final class integer {
        private integer() {
        }

        public static int dialpad_slide_in_duration = 2131427337;
        public static int dialpad_slide_out_duration = 2131427338;
        public static int floating_action_button_animation_duration = 2131427341;
        public static int slide_animation_duration = 2131427402;
    }

    public static final class menu {
        private menu() {
        }

        public static int edit_account = 2131689474;
        public static int item_search = 2131689475;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int notification_from_chats = 2131820551;
        public static int notification_messages = 2131820552;
        public static int num_days_ago = 2131820553;
        public static int num_hours_ago = 2131820554;
        public static int num_minutes_ago = 2131820555;
    }

    public static final class raw {
        private raw() {
        }

        public static int busy = 2131886080;
        public static int connecting = 2131886081;
        public static int failed = 2131886084;
        public static int ringback = 2131886096;
        public static int splah_anim_black = 2131886098;
        public static int splah_anim_white = 2131886099;
    }

    public static final class string {
        public static int account = 2131951646;
        public static int account_deleted = 2131951647;
        public static int account_deleting = 2131951648;
        public static int account_edt_text = 2131951649;
        public static int action_back = 2131951653;
        public static int action_forward = 2131951661;
        public static int active_sessions = 2131951683;
        public static int add = 2131951686;
        public static int add_account = 2131951687;
        public static int add_another_account = 2131951688;
        public static int add_email = 2131951692;
        public static int add_email_text = 2131951693;
        public static int add_number = 2131951697;
        public static int add_user = 2131951703;
        public static int alert = 2131951705;
        public static int all = 2131951706;
        public static int and = 2131951712;
        public static int app_and_wallet = 2131951716;
        public static int app_name = 2131951717;
        public static int app_name_notification = 2131951718;
        public static int app_name_notification_call = 2131951719;
        public static int app_name_notification_channel = 2131951720;
        public static int app_name_notification_chat = 2131951721;
        public static int app_name_notification_group = 2131951722;
        public static int app_name_notification_in_app = 2131951723;
        public static int appearance = 2131951725;
        public static int approved = 2131951726;
        public static int at_once = 2131951731;
        public static int audio = 2131951732;
        public static int auth = 2131951733;
        public static int auth_expired = 2131951734;
        public static int auth_expired_desc = 2131951735;
        public static int auto_delete_desc = 2131951736;
        public static int auto_download_mobile = 2131951737;
        public static int auto_download_wifi = 2131951738;
        public static int auto_lock = 2131951739;
        public static int auto_play = 2131951740;
        public static int auto_save_desc = 2131951742;
        public static int automatic_media_download = 2131951743;
        public static int avatar_updated = 2131951747;
        public static int balance = 2131951749;
        public static int block = 2131951753;
        public static int block_user = 2131951754;
        public static int blocked_users = 2131951755;
        public static int call_settings = 2131951786;
        public static int camera = 2131951794;
        public static int cancel = 2131951796;
        public static int change = 2131951800;
        public static int change_email = 2131951801;
        public static int change_login_mode = 2131951803;
        public static int change_number = 2131951804;
        public static int change_number_text = 2131951805;
        public static int change_passcode = 2131951806;
        public static int change_password = 2131951807;
        public static int change_phone_desc = 2131951808;
        public static int change_username = 2131951809;
        public static int channel = 2131951810;
        public static int channel_notifications = 2131951814;
        public static int channel_notify_desc = 2131951815;
        public static int chat = 2131951821;
        public static int chat_background = 2131951822;
        public static int chat_bg_is_default = 2131951823;
        public static int chat_sync_started = 2131951826;
        public static int chats_synced = 2131951827;
        public static int check_device = 2131951828;
        public static int check_mobile_phone = 2131951829;
        public static int check_your_email = 2131951830;
        public static int checking_username = 2131951831;
        public static int clear_cache = 2131951836;
        public static int close = 2131951840;
        public static int close_sess_desc = 2131951842;
        public static int code = 2131951844;
        public static int code_format = 2131951845;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951846;
        public static int confidentiality = 2131951868;
        public static int confirm_code = 2131951869;
        public static int confirm_new = 2131951871;
        public static int contact_desc = 2131951878;
        public static int contact_sync_started = 2131951885;
        public static int contacts = 2131951887;
        public static int contacts_deleted_dialog = 2131951888;
        public static int continue_text = 2131951889;
        public static int copyright_text = 2131951899;
        public static int current = 2131951917;
        public static int current_session = 2131951918;
        public static int custom_greetings = 2131951919;
        public static int custom_status = 2131951920;
        public static int dark = 2131951925;
        public static int data_storage = 2131951928;
        public static int date_and_storage = 2131951929;
        public static int debug_menu = 2131951932;
        public static int default_greetings = 2131951936;
        public static int default_web_client_id = 2131951938;
        public static int del_acc_desc = 2131951939;
        public static int del_acc_desc0 = 2131951940;
        public static int del_acc_desc1 = 2131951941;
        public static int del_acc_desc2 = 2131951942;
        public static int del_acc_desc3 = 2131951943;
        public static int del_acc_desc4 = 2131951944;
        public static int delete = 2131951945;
        public static int delete_account = 2131951946;
        public static int delete_account_auto = 2131951947;
        public static int delete_account_desc = 2131951948;
        public static int delete_account_dialog = 2131951949;
        public static int delete_account_sms_desc = 2131951950;
        public static int delete_all_contacts = 2131951951;
        public static int delete_by_code = 2131951952;
        public static int delete_sync_contacts = 2131951968;
        public static int deleting_with_password = 2131951973;
        public static int description_delete_button = 2131951978;
        public static int dm_notify_desc = 2131952004;
        public static int dnd = 2131952005;
        public static int document = 2131952007;
        public static int dont_received = 2131952015;
        public static int edit = 2131952018;
        public static int edit_name = 2131952022;
        public static int edit_name_desc = 2131952023;
        public static int eligable = 2131952026;
        public static int email = 2131952027;
        public static int email_address = 2131952028;
        public static int email_hint = 2131952029;
        public static int enter_password_for_delete = 2131952046;
        public static int enter_verification_code = 2131952048;
        public static int enter_your_new_passcode = 2131952050;
        public static int enter_your_new_password = 2131952051;
        public static int enter_your_passcode = 2131952052;
        public static int error = 2131952058;
        public static int error_confirm_code = 2131952063;
        public static int error_empty_fields = 2131952067;
        public static int error_remove_session = 2131952070;
        public static int error_upload_file = 2131952074;
        public static int existing_email = 2131952075;
        public static int exit = 2131952076;
        public static int filed_finger5 = 2131952149;
        public static int files = 2131952150;
        public static int fill_color = 2131952151;
        public static int firebase_database_url = 2131952160;
        public static int first_name = 2131952161;
        public static int first_name_no = 2131952162;
        public static int forgot_password = 2131952166;
        public static int format_dailed_number = 2131952167;
        public static int format_number = 2131952168;
        public static int forwarding = 2131952171;
        public static int forwarding_desc = 2131952172;
        public static int four_code = 2131952173;
        public static int gallery = 2131952176;
        public static int gcm_defaultSenderId = 2131952177;
        public static int gif_content_filter = 2131952186;
        public static int gif_filter_desc = 2131952187;
        public static int gif_high = 2131952188;
        public static int gif_low = 2131952189;
        public static int gif_medium = 2131952190;
        public static int gif_off = 2131952191;
        public static int gifs = 2131952192;
        public static int google_api_key = 2131952198;
        public static int google_app_id = 2131952199;
        public static int google_crash_reporting_api_key = 2131952200;
        public static int google_storage_bucket = 2131952201;
        public static int greeting_name = 2131952205;
        public static int group = 2131952206;
        public static int group_notifications = 2131952210;
        public static int groups_channels = 2131952213;
        public static int help = 2131952220;
        public static int i_accept_risk = 2131952224;
        public static int ident_desc = 2131952228;
        public static int idle = 2131952229;
        public static int if_away = 2131952230;
        public static int ignore_battery_opt = 2131952231;
        public static int ignore_battery_opt_text = 2131952232;
        public static int ignore_dialog_desc = 2131952233;
        public static int in_1_hour = 2131952234;
        public static int in_1_min = 2131952235;
        public static int in_5_hour = 2131952236;
        public static int in_5_min = 2131952237;
        public static int in_app = 2131952238;
        public static int info = 2131952248;
        public static int invalid_email = 2131952250;
        public static int invisible = 2131952252;
        public static int invite_friends = 2131952253;
        public static int invite_text = 2131952256;
        public static int is_available = 2131952258;
        public static int lang = 2131952267;
        public static int lang_en = 2131952268;
        public static int lang_ru = 2131952269;
        public static int lang_tg = 2131952270;
        public static int lang_uz = 2131952271;
        public static int last_name = 2131952272;
        public static int last_name_no = 2131952273;
        public static int last_seen_online = 2131952274;
        public static int latter_and_numbers = 2131952276;
        public static int light = 2131952281;
        public static int link_display_format = 2131952284;
        public static int listen_record = 2131952286;
        public static int loading = 2131952287;
        public static int log_in = 2131952292;
        public static int log_to_file = 2131952293;
        public static int login = 2131952294;
        public static int login_country_desc = 2131952296;
        public static int login_email = 2131952297;
        public static int login_email_text = 2131952298;
        public static int login_phone = 2131952299;
        public static int login_phone_text = 2131952300;
        public static int login_terms = 2131952301;
        public static int login_username = 2131952302;
        public static int login_username_text = 2131952303;
        public static int login_with_phone = 2131952304;
        public static int logout = 2131952305;
        public static int logout_alert = 2131952306;
        public static int main_balance = 2131952325;
        public static int many_failed_attempts = 2131952329;
        public static int many_wrong_attempt = 2131952330;
        public static int max_duration = 2131952355;
        public static int message_notifications = 2131952367;
        public static int message_preview = 2131952368;
        public static int mi_dialog_desc = 2131952369;
        public static int mi_notify_desc = 2131952370;
        public static int mi_permission = 2131952371;
        public static int min_duration = 2131952375;
        public static int mobile = 2131952384;
        public static int month = 2131952387;
        public static int msg_text_size = 2131952395;
        public static int multi_acc_desc = 2131952458;
        public static int my_contacts = 2131952466;
        public static int network_error = 2131952470;
        public static int network_offline = 2131952471;
        public static int never = 2131952473;
        public static int new_message = 2131952477;
        public static int new_password = 2131952478;
        public static int next = 2131952481;
        public static int ngn = 2131952482;
        public static int ngn_number = 2131952483;
        public static int no_number = 2131952497;
        public static int no_phone_or_email = 2131952499;
        public static int nobody = 2131952503;
        public static int not_connect_server = 2131952506;
        public static int not_verified = 2131952512;
        public static int notification_call_sounds = 2131952515;
        public static int notification_messages_text = 2131952516;
        public static int notifications = 2131952517;
        public static int number_already_in_use = 2131952521;
        public static int number_test = 2131952525;
        public static int ok = 2131952529;
        public static int online = 2131952533;
        public static int open_settings = 2131952534;
        public static int organizations = 2131952536;
        public static int others = 2131952538;
        public static int passcode_lock = 2131952547;
        public static int passcode_required = 2131952548;
        public static int passcode_time = 2131952549;
        public static int password = 2131952550;
        public static int password_changed = 2131952551;
        public static int password_desc = 2131952552;
        public static int password_dont_match = 2131952553;
        public static int password_rules = 2131952554;
        public static int password_text = 2131952555;
        public static int payment = 2131952563;
        public static int payment_canceled_web = 2131952564;
        public static int payment_status = 2131952566;
        public static int payment_success_web = 2131952567;
        public static int pending = 2131952568;
        public static int permission_not_granted = 2131952573;
        public static int phone = 2131952575;
        public static int phone_not_support = 2131952576;
        public static int phone_number_hint = 2131952578;
        public static int photos = 2131952580;
        public static int posted_just_now = 2131952590;
        public static int posted_now = 2131952591;
        public static int pre_delete_account_dialog = 2131952592;
        public static int privacy = 2131952593;
        public static int privacy_add_group_desc = 2131952594;
        public static int privacy_call_desc = 2131952595;
        public static int privacy_main_desc = 2131952596;
        public static int privacy_payment_desc = 2131952597;
        public static int privacy_settings = 2131952598;
        public static int privacy_url = 2131952599;
        public static int profile_photos = 2131952606;
        public static int project_id = 2131952608;
        public static int rate_this_app = 2131952616;
        public static int re_enter_passcode = 2131952617;
        public static int re_enter_password = 2131952618;
        public static int re_register_push = 2131952619;
        public static int record = 2131952623;
        public static int rejected = 2131952638;
        public static int remove_from_block = 2131952640;
        public static int repeat = 2131952647;
        public static int reply = 2131952648;
        public static int reply_to_group = 2131952649;
        public static int reply_to_user = 2131952650;
        public static int request_more_docs = 2131952654;
        public static int request_timeout = 2131952655;
        public static int reset = 2131952660;
        public static int reset_auto_download = 2131952661;
        public static int reset_bg_settings = 2131952662;
        public static int reset_notify_settings = 2131952663;
        public static int reset_notify_settings_desc = 2131952664;
        public static int reset_notify_settings_dial = 2131952665;
        public static int restart = 2131952666;
        public static int return_to_call = 2131952667;
        public static int ringtone = 2131952671;
        public static int root = 2131952676;
        public static int s_users = 2131952679;
        public static int save = 2131952680;
        public static int save_to_gallery = 2131952681;
        public static int save_to_gallery_text = 2131952682;
        public static int saved_messages = 2131952683;
        public static int search = 2131952685;
        public static int sec_before_resend = 2131952693;
        public static int secondary = 2131952696;
        public static int security = 2131952697;
        public static int select_color = 2131952703;
        public static int select_country = 2131952705;
        public static int select_country_and_phone = 2131952706;
        public static int select_from_gallery = 2131952712;
        public static int select_language = 2131952714;
        public static int select_server = 2131952726;
        public static int send_latest_logs = 2131952739;
        public static int send_logs = 2131952741;
        public static int send_with_email = 2131952749;
        public static int server_error = 2131952754;
        public static int session_suspended = 2131952758;
        public static int sessions_desc = 2131952759;
        public static int sessions_terminate_desc = 2131952760;
        public static int set = 2131952761;
        public static int set_custom_status = 2131952763;
        public static int set_greeting_name = 2131952764;
        public static int set_password = 2131952766;
        public static int set_status = 2131952767;
        public static int sett_username_desc = 2131952768;
        public static int settings = 2131952769;
        public static int settings_synced = 2131952770;
        public static int share_file = 2131952773;
        public static int shortcut_label_call = 2131952776;
        public static int shortcut_label_chat = 2131952777;
        public static int sign_register = 2131952784;
        public static int six_code = 2131952785;
        public static int sms = 2131952787;
        public static int sound = 2131952791;
        public static int start_lock_desc = 2131952794;
        public static int status = 2131952796;
        public static int status_desc = 2131952798;
        public static int stop = 2131952800;
        public static int success_add_email = 2131952805;
        public static int sync_chats = 2131952812;
        public static int sync_chats_quest = 2131952813;
        public static int sync_contacts = 2131952814;
        public static int sync_settings = 2131952815;
        public static int system_default = 2131952817;
        public static int tab_calls = 2131952819;
        public static int tab_chats = 2131952820;
        public static int tab_contacts = 2131952821;
        public static int tab_profile = 2131952822;
        public static int tap_sess_to_terminate = 2131952827;
        public static int tarif_plans = 2131952829;
        public static int terminate_all_sessions = 2131952831;
        public static int terminate_session = 2131952832;
        public static int text_example = 2131952834;
        public static int theme = 2131952835;
        public static int today = 2131952838;
        public static int token_sent = 2131952839;
        public static int topup_balance = 2131952842;
        public static int touch_to_delete = 2131952852;
        public static int trust_help_text = 2131952884;
        public static int try_after_sec = 2131952885;
        public static int tune = 2131952886;
        public static int unknown = 2131952892;
        public static int unlock_with_finger = 2131952893;
        public static int unsupported_content = 2131952901;
        public static int update = 2131952902;
        public static int update_available = 2131952904;
        public static int update_available_desc = 2131952905;
        public static int update_is_ready = 2131952906;
        public static int update_status_failed = 2131952907;
        public static int upload_files = 2131952914;
        public static int usd = 2131952916;
        public static int use_code = 2131952917;
        public static int use_finger_desc = 2131952918;
        public static int use_finger_to_verify = 2131952919;
        public static int user = 2131952921;
        public static int username = 2131952927;
        public static int username_desc = 2131952928;
        public static int username_invalid = 2131952929;
        public static int username_min = 2131952930;
        public static int username_taken = 2131952931;
        public static int username_updated = 2131952932;
        public static int using_passcode = 2131952934;
        public static int using_passcode_desc = 2131952935;
        public static int verification = 2131952937;
        public static int verification_code = 2131952938;
        public static int verify = 2131952939;
        public static int verify_process = 2131952941;
        public static int verify_you_identity = 2131952942;
        public static int version = 2131952943;
        public static int vibrate = 2131952944;
        public static int videos = 2131952948;
        public static int view = 2131952949;
        public static int voice_mail = 2131952953;
        public static int voice_mail_desc = 2131952954;
        public static int voice_mail_settings = 2131952955;
        public static int wallet = 2131952959;
        public static int wallpaper_lib = 2131952962;
        public static int we_sent_sms = 2131952967;
        public static int welcome = 2131952971;
        public static int welcome_text1 = 2131952972;
        public static int welcome_text2 = 2131952973;
        public static int welcome_text3 = 2131952974;
        public static int white_list = 2131952975;
        public static int who_can_find_my_profile = 2131952976;
        public static int wrong_log_pass = 2131952978;
        public static int wrong_number = 2131952979;
        public static int wrong_password = 2131952981;
        public static int xiaomi_notify = 2131952982;
        public static int year = 2131952983;
        public static int you_session_deleted = 2131952995;
        public static int you_synced_contacts = 2131952996;
        public static int your_email = 2131953000;
        public static int your_login = 2131953001;
        public static int your_number = 2131953002;
        public static int your_number_changed = 2131953003;
        public static int your_number_text = 2131953004;
        public static int your_status_updated = 2131953005;

        private string() {
        }
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2132017164;
        public static int AppTheme_Launcher = 2132017167;
        public static int BigTitleToolbar = 2132017449;
        public static int DefaultOverflowButtonStyle = 2132017463;
    }

    public static final class transition {
        private transition() {
        }

        public static int fade = 2132148224;
        public static int slide_right = 2132148225;
    }

    public static final class xml {
        private xml() {
        }

        public static int authenticator = 2132213760;
        public static int prefs = 2132213763;
        public static int provider_path = 2132213764;
        public static int shortcuts = 2132213765;
    }
}
