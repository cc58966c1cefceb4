package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968628;
        public static int font = 2130969188;
        public static int fontProviderAuthority = 2130969190;
        public static int fontProviderCerts = 2130969191;
        public static int fontProviderFallbackQuery = 2130969192;
        public static int fontProviderFetchStrategy = 2130969193;
        public static int fontProviderFetchTimeout = 2130969194;
        public static int fontProviderPackage = 2130969195;
        public static int fontProviderQuery = 2130969196;
        public static int fontProviderSystemFontFamily = 2130969197;
        public static int fontStyle = 2130969198;
        public static int fontVariationSettings = 2130969199;
        public static int fontWeight = 2130969200;
        public static int lStar = 2130969304;
        public static int nestedScrollViewStyle = 2130969609;
        public static int queryPatterns = 2130969680;
        public static int shortcutMatchRequired = 2130969761;
        public static int ttcIndex = 2130970080;

        private attr() {
        }
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099675;
        public static int androidx_core_secondary_text_default_material_light = 2131099676;
        public static int call_notification_answer_color = 2131099704;
        public static int call_notification_decline_color = 2131099705;
        public static int notification_action_color_filter = 2131100480;
        public static int notification_icon_bg_color = 2131100481;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165280;
        public static int compat_button_inset_vertical_material = 2131165281;
        public static int compat_button_padding_horizontal_material = 2131165282;
        public static int compat_button_padding_vertical_material = 2131165283;
        public static int compat_control_corner_material = 2131165284;
        public static int compat_notification_large_icon_max_height = 2131165285;
        public static int compat_notification_large_icon_max_width = 2131165286;
        public static int notification_action_icon_size = 2131166048;
        public static int notification_action_text_size = 2131166049;
        public static int notification_big_circle_margin = 2131166050;
        public static int notification_content_margin_start = 2131166051;
        public static int notification_large_icon_height = 2131166052;
        public static int notification_large_icon_width = 2131166053;
        public static int notification_main_column_padding_top = 2131166054;
        public static int notification_media_narrow_margin = 2131166055;
        public static int notification_right_icon_size = 2131166056;
        public static int notification_right_side_padding_top = 2131166057;
        public static int notification_small_icon_background_padding = 2131166058;
        public static int notification_small_icon_size_as_large = 2131166059;
        public static int notification_subtext_size = 2131166060;
        public static int notification_top_pad = 2131166061;
        public static int notification_top_pad_large_text = 2131166062;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_call_answer = 2131231126;
        public static int ic_call_answer_low = 2131231127;
        public static int ic_call_answer_video = 2131231128;
        public static int ic_call_answer_video_low = 2131231129;
        public static int ic_call_decline = 2131231131;
        public static int ic_call_decline_low = 2131231132;
        public static int notification_action_background = 2131231426;
        public static int notification_bg = 2131231427;
        public static int notification_bg_low = 2131231428;
        public static int notification_bg_low_normal = 2131231429;
        public static int notification_bg_low_pressed = 2131231430;
        public static int notification_bg_normal = 2131231431;
        public static int notification_bg_normal_pressed = 2131231432;
        public static int notification_icon_background = 2131231433;
        public static int notification_oversize_large_icon_bg = 2131231434;
        public static int notification_template_icon_bg = 2131231435;
        public static int notification_template_icon_low_bg = 2131231436;
        public static int notification_tile_bg = 2131231437;
        public static int notify_panel_notification_icon_bg = 2131231438;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361825;
        public static int accessibility_custom_action_0 = 2131361826;
        public static int accessibility_custom_action_1 = 2131361827;
        public static int accessibility_custom_action_10 = 2131361828;
        public static int accessibility_custom_action_11 = 2131361829;
        public static int accessibility_custom_action_12 = 2131361830;
        public static int accessibility_custom_action_13 = 2131361831;
        public static int accessibility_custom_action_14 = 2131361832;
        public static int accessibility_custom_action_15 = 2131361833;
        public static int accessibility_custom_action_16 = 2131361834;
        public static int accessibility_custom_action_17 = 2131361835;
        public static int accessibility_custom_action_18 = 2131361836;
        public static int accessibility_custom_action_19 = 2131361837;
        public static int accessibility_custom_action_2 = 2131361838;
        public static int accessibility_custom_action_20 = 2131361839;
        public static int accessibility_custom_action_21 = 2131361840;
        public static int accessibility_custom_action_22 = 2131361841;
        public static int accessibility_custom_action_23 = 2131361842;
        public static int accessibility_custom_action_24 = 2131361843;
        public static int accessibility_custom_action_25 = 2131361844;
        public static int accessibility_custom_action_26 = 2131361845;
        public static int accessibility_custom_action_27 = 2131361846;
        public static int accessibility_custom_action_28 = 2131361847;
        public static int accessibility_custom_action_29 = 2131361848;
        public static int accessibility_custom_action_3 = 2131361849;
        public static int accessibility_custom_action_30 = 2131361850;
        public static int accessibility_custom_action_31 = 2131361851;
        public static int accessibility_custom_action_4 = 2131361852;
        public static int accessibility_custom_action_5 = 2131361853;
        public static int accessibility_custom_action_6 = 2131361854;
        public static int accessibility_custom_action_7 = 2131361855;
        public static int accessibility_custom_action_8 = 2131361856;
        public static int accessibility_custom_action_9 = 2131361857;
        public static int action_container = 2131361866;
        public static int action_divider = 2131361868;
        public static int action_image = 2131361869;
        public static int action_text = 2131361875;
        public static int actions = 2131361876;
        public static int async = 2131361897;
        public static int blocking = 2131361907;
        public static int chronometer = 2131361937;
        public static int dialog_button = 2131361978;
        public static int edit_text_id = 2131362018;
        public static int forever = 2131362111;
        public static int hide_ime_id = 2131362135;
        public static int icon = 2131362145;
        public static int icon_group = 2131362146;
        public static int info = 2131362158;
        public static int italic = 2131362163;
        public static int line1 = 2131362174;
        public static int line3 = 2131362175;
        public static int normal = 2131362272;
        public static int notification_background = 2131362273;
        public static int notification_main_column = 2131362274;
        public static int notification_main_column_container = 2131362275;
        public static int right_icon = 2131362344;
        public static int right_side = 2131362345;
        public static int tag_accessibility_actions = 2131362428;
        public static int tag_accessibility_clickable_spans = 2131362429;
        public static int tag_accessibility_heading = 2131362430;
        public static int tag_accessibility_pane_title = 2131362431;
        public static int tag_on_apply_window_listener = 2131362432;
        public static int tag_on_receive_content_listener = 2131362433;
        public static int tag_on_receive_content_mime_types = 2131362434;
        public static int tag_screen_reader_focusable = 2131362435;
        public static int tag_state_description = 2131362436;
        public static int tag_transition_group = 2131362437;
        public static int tag_unhandled_key_event_manager = 2131362438;
        public static int tag_unhandled_key_listeners = 2131362439;
        public static int tag_window_insets_animation_callback = 2131362440;
        public static int text = 2131362443;
        public static int text2 = 2131362444;
        public static int time = 2131362462;
        public static int title = 2131362463;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427403;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131558431;
        public static int ime_base_split_test_activity = 2131558474;
        public static int ime_secondary_split_test_activity = 2131558475;
        public static int notification_action = 2131558528;
        public static int notification_action_tombstone = 2131558529;
        public static int notification_template_custom_big = 2131558536;
        public static int notification_template_icon_group = 2131558537;
        public static int notification_template_part_chronometer = 2131558541;
        public static int notification_template_part_time = 2131558542;

        private layout() {
        }
    }

    public static final class string {
        public static int call_notification_answer_action = 2131951778;
        public static int call_notification_answer_video_action = 2131951779;
        public static int call_notification_decline_action = 2131951780;
        public static int call_notification_hang_up_action = 2131951781;
        public static int call_notification_incoming_text = 2131951782;
        public static int call_notification_ongoing_text = 2131951783;
        public static int call_notification_screening_text = 2131951784;
        public static int status_bar_notification_info_overflow = 2131952797;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2132017730;
        public static int TextAppearance_Compat_Notification_Info = 2132017731;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017733;
        public static int TextAppearance_Compat_Notification_Time = 2132017736;
        public static int TextAppearance_Compat_Notification_Title = 2132017738;
        public static int Widget_Compat_NotificationActionContainer = 2132018108;
        public static int Widget_Compat_NotificationActionText = 2132018109;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] Capability = {R.attr.queryPatterns, R.attr.shortcutMatchRequired};
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, R.attr.alpha, R.attr.lStar};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFallbackQuery, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderSystemFontFamily};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
