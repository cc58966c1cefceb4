package nexus.appui;

/** @hide */ 
public final class R {
    private R() {}
        
        public static final class anim {
            public static int fab_scale_down=2130771998;
            public static int fab_scale_up=2130771999;
            public static int fab_slide_in_from_left=2130772000;
            public static int fab_slide_in_from_right=2130772001;
            public static int fab_slide_out_to_left=2130772002;
            public static int fab_slide_out_to_right=2130772003;
            public static int slide_from_left=2130772024;
            public static int slide_from_right=2130772025;
            public static int slide_to_left=2130772026;
            public static int slide_to_right=2130772027;
            private anim() {}
        }
        public static final class array {
            public static int CountryCodes=2130903040;
            public static int lang_array=2130903047;
            public static int prices=2130903048;
            private array() {}
        }
        public static final class attr {
            public static int app_main_tab_style=2130968641;
            public static int cropAspectRatioX=2130968950;
            public static int cropAspectRatioY=2130968951;
            public static int cropAutoZoomEnabled=2130968952;
            public static int cropBackgroundColor=2130968953;
            public static int cropBorderCornerColor=2130968954;
            public static int cropBorderCornerLength=2130968955;
            public static int cropBorderCornerOffset=2130968956;
            public static int cropBorderCornerThickness=2130968957;
            public static int cropBorderLineColor=2130968958;
            public static int cropBorderLineThickness=2130968959;
            public static int cropFixAspectRatio=2130968960;
            public static int cropFlipHorizontally=2130968961;
            public static int cropFlipVertically=2130968962;
            public static int cropGuidelines=2130968963;
            public static int cropGuidelinesColor=2130968964;
            public static int cropGuidelinesThickness=2130968965;
            public static int cropInitialCropWindowPaddingRatio=2130968966;
            public static int cropMaxCropResultHeightPX=2130968967;
            public static int cropMaxCropResultWidthPX=2130968968;
            public static int cropMaxZoom=2130968969;
            public static int cropMinCropResultHeightPX=2130968970;
            public static int cropMinCropResultWidthPX=2130968971;
            public static int cropMinCropWindowHeight=2130968972;
            public static int cropMinCropWindowWidth=2130968973;
            public static int cropMultiTouchEnabled=2130968974;
            public static int cropSaveBitmapToInstanceState=2130968975;
            public static int cropScaleType=2130968976;
            public static int cropShape=2130968977;
            public static int cropShowCropOverlay=2130968978;
            public static int cropShowProgressBar=2130968979;
            public static int cropSnapRadius=2130968980;
            public static int cropTouchRadius=2130968981;
            private attr() {}
        }
        public static final class color {
            public static int background_dialer_light=2131099677;
            public static int background_dialpad=2131099678;
            public static int background_dialpad_pressed=2131099679;
            public static int black=2131099685;
            public static int black_transparent=2131099687;
            public static int blue=2131099688;
            public static int blue_theme_color=2131099689;
            public static int btn_color=2131099700;
            public static int btn_pressed_color=2131099701;
            public static int camera_black_trans=2131099706;
            public static int chat_details_bg=2131099711;
            public static int colorAccent=2131099712;
            public static int colorPrimary=2131099713;
            public static int colorPrimaryDark=2131099714;
            public static int colorPrimaryLight=2131099715;
            public static int colorTextDisable=2131099716;
            public static int colorTextPrimary=2131099717;
            public static int color_bg_chat_action0=2131099718;
            public static int color_bg_chat_action1=2131099719;
            public static int color_bg_chat_action2=2131099720;
            public static int color_chat_enter_items=2131099721;
            public static int color_chat_enter_items_text=2131099722;
            public static int color_for_content_text=2131099723;
            public static int color_ligth=2131099724;
            public static int color_text_secondary=2131099725;
            public static int counter_color=2131099737;
            public static int darkColor=2131099738;
            public static int dark_green=2131099739;
            public static int dark_theme_color=2131099740;
            public static int dialer_theme_color=2131099780;
            public static int dialpad_digits_text_color=2131099781;
            public static int dialpad_icon_tint=2131099782;
            public static int dialpad_primary_text_color=2131099783;
            public static int dialpad_secondary_text_color=2131099784;
            public static int dialpad_voicemail_tint=2131099785;
            public static int dilapad_bg=2131099786;
            public static int divider_color=2131099791;
            public static int divider_grey=2131099792;
            public static int dividers=2131099793;
            public static int edt_bg_color=2131099794;
            public static int edt_hist_color=2131099795;
            public static int emoji_background=2131099796;
            public static int emoji_divider=2131099797;
            public static int emoji_icons=2131099798;
            public static int end_call_touch_feedback_tint=2131099799;
            public static int fgfgfg=2131099810;
            public static int floating_action_button_touch_tint=2131099811;
            public static int gal_black_trans=2131099814;
            public static int gal_selector=2131099815;
            public static int green=2131099816;
            public static int grey_bg=2131099817;
            public static int grey_hard=2131099818;
            public static int grey_soft=2131099819;
            public static int incall_dialpad_background=2131099824;
            public static int main_color_green=2131100260;
            public static int orange_color=2131100484;
            public static int primary_transparent=2131100499;
            public static int red=2131100500;
            public static int red_color=2131100501;
            public static int searchbox_background_color=2131100504;
            public static int searchbox_hint_text_color=2131100505;
            public static int searchbox_text_color=2131100506;
            public static int startColor=2131100512;
            public static int text_color_for_names=2131100519;
            public static int time_color=2131100520;
            public static int transparent=2131100523;
            public static int transparent_half=2131100524;
            public static int tv_color_=2131100525;
            public static int white=2131100541;
            public static int white_color=2131100542;
            public static int white_trans=2131100543;
            public static int windows_bg=2131100544;
            public static int x=2131100545;
            private color() {}
        }
        public static final class dimen {
            public static int action_bar_height_large=2131165265;
            public static int chat_item_view_emoji_size=2131165275;
            public static int colour_padding=2131165278;
            public static int colour_text_size=2131165279;
            public static int dialpad_bottom_key_height=2131165336;
            public static int dialpad_digits_adjustable_height=2131165337;
            public static int dialpad_digits_adjustable_text_size=2131165338;
            public static int dialpad_digits_height=2131165339;
            public static int dialpad_digits_menu_left_padding=2131165340;
            public static int dialpad_digits_menu_right_padding=2131165341;
            public static int dialpad_digits_padding=2131165342;
            public static int dialpad_digits_text_min_size=2131165343;
            public static int dialpad_digits_text_size=2131165344;
            public static int dialpad_key_button_translate_y=2131165345;
            public static int dialpad_key_height=2131165346;
            public static int dialpad_key_letters_size=2131165347;
            public static int dialpad_key_number_default_margin_bottom=2131165348;
            public static int dialpad_key_number_margin_bottom=2131165349;
            public static int dialpad_key_numbers_default_size=2131165350;
            public static int dialpad_key_numbers_size=2131165351;
            public static int dialpad_key_pound_size=2131165352;
            public static int dialpad_key_star_size=2131165353;
            public static int dialpad_overflow_margin=2131165354;
            public static int dialpad_rate_text_size=2131165355;
            public static int dialpad_symbol_margin_bottom=2131165356;
            public static int dialpad_voicemail_icon_padding_top=2131165357;
            public static int dialpad_zero_key_number_default_margin_bottom=2131165358;
            public static int dialpad_zero_key_number_margin_bottom=2131165359;
            public static int divider_size=2131165362;
            public static int emoji_grid_view_column_width=2131165363;
            public static int emoji_grid_view_spacing=2131165364;
            public static int fab_size_mini=2131165400;
            public static int fab_size_normal=2131165401;
            public static int header_height=2131165411;
            public static int inner_text_bottom_padding=2131165419;
            public static int inner_text_top_padding=2131165420;
            public static int labels_text_size=2131165424;
            public static int req_fragment_help_text_size=2131166067;
            public static int req_fragment_margin_top=2131166068;
            public static int req_fragment_text_size=2131166069;
            public static int swipe_btn_height=2131166077;
            public static int swipe_button_padding=2131166078;
            public static int word_left_margin=2131166087;
            public static int word_padding=2131166088;
            public static int word_text_size=2131166089;
            private dimen() {}
        }
        public static final class drawable {
            public static int dialog_bg_dark=2131230942;
            public static int dialog_bg_dark_blue=2131230943;
            public static int dialog_bg_light=2131230944;
            public static int ic_add=2131231101;
            public static int ic_arrow_down=2131231108;
            public static int ic_arrow_right=2131231109;
            public static int ic_back=2131231113;
            public static int ic_backspace_black_24dp=2131231116;
            public static int ic_balance_rect=2131231118;
            public static int ic_cancel_btn=2131231140;
            public static int ic_celebrity=2131231143;
            public static int ic_close=2131231154;
            public static int ic_company=2131231157;
            public static int ic_default_avatar=2131231165;
            public static int ic_done=2131231176;
            public static int ic_flip_black_24dp=2131231189;
            public static int ic_government=2131231197;
            public static int ic_nonprofit=2131231242;
            public static int ic_phone_rect=2131231268;
            public static int ic_rotate_right_black_24dp=2131231295;
            public static int ic_sms2=2131231312;
            public static int ic_verified=2131231338;
            public static int ic_voicemail_black_24dp=2131231346;
            public static int knob_shadow=2131231358;
            public static int logo_start=2131231361;
            private drawable() {}
        }
        public static final class font {
            public static int roboto=2131296263;
            public static int roboto_bold=2131296264;
            public static int roboto_italic=2131296265;
            public static int roboto_light=2131296266;
            public static int roboto_medium=2131296267;
            public static int roboto_regular=2131296269;
            private font() {}
        }
        public static final class id {
            public static int CropOverlayView=2131361798;
            public static int CropProgressBar=2131361799;
            public static int ImageView_image=2131361805;
            public static int center=2131361927;
            public static int centerCrop=2131361928;
            public static int centerInside=2131361929;
            public static int container=2131361949;
            public static int emoji_divider=2131362022;
            public static int emoji_image1=2131362023;
            public static int emojis_pager=2131362024;
            public static int emojis_tab=2131362025;
            public static int fitCenter=2131362099;
            public static int fragment_container=2131362113;
            public static int fragment_details=2131362115;
            public static int off=2131362276;
            public static int on=2131362277;
            public static int onTouch=2131362278;
            public static int oval=2131362296;
            public static int rectangle=2131362336;
            private id() {}
        }
        public static final class integer {
            public static int slide_animation_duration=2131427402;
            public static int swipe_btn_translation=2131427404;
            private integer() {}
        }
        public static final class layout {
            public static int crop_image_view=2131558430;
            public static int emoji_category=2131558456;
            public static int emoji_item=2131558457;
            public static int emoji_skin_popup=2131558458;
            public static int emoji_view=2131558459;
            private layout() {}
        }
        public static final class string {
            public static int app_name_notification=2131951718;
            public static int app_name_notification_call=2131951719;
            public static int app_name_notification_channel=2131951720;
            public static int app_name_notification_chat=2131951721;
            public static int app_name_notification_group=2131951722;
            public static int app_name_notification_in_app=2131951723;
            public static int cancel=2131951796;
            public static int connected=2131951873;
            public static int connecting=2131951874;
            public static int crop_image_activity_no_permissions=2131951909;
            public static int crop_image_activity_title=2131951910;
            public static int crop_image_menu_crop=2131951911;
            public static int crop_image_menu_flip=2131951912;
            public static int crop_image_menu_flip_horizontally=2131951913;
            public static int crop_image_menu_flip_vertically=2131951914;
            public static int crop_image_menu_rotate_left=2131951915;
            public static int crop_image_menu_rotate_right=2131951916;
            public static int dark=2131951925;
            public static int dark_blue=2131951926;
            public static int description_delete_button=2131951978;
            public static int email=2131952027;
            public static int light=2131952281;
            public static int link_display_format=2131952284;
            public static int loading=2131952287;
            public static int network_offline=2131952471;
            public static int network_offline_text=2131952472;
            public static int ngn=2131952482;
            public static int not_connect_server=2131952506;
            public static int notification_messages_text=2131952516;
            public static int ok=2131952529;
            public static int pick_image_intent_chooser_title=2131952581;
            public static int privacy_url=2131952599;
            public static int root=2131952676;
            public static int search=2131952685;
            public static int select_country=2131952705;
            public static int updating=2131952908;
            public static int usd=2131952916;
            public static int waiting_network=2131952958;
            private string() {}
        }
        public static final class style {
            public static int ActionBarStyle=2132017152;
            public static int AppTheme=2132017164;
            public static int AppTheme_AppBarOverlay=2132017165;
            public static int AppTheme_Dialog=2132017166;
            public static int AppTheme_NoActionBar=2132017168;
            public static int AppTheme_NoActionBar_InCall=2132017169;
            public static int AppTheme_NoActionBar_NewCall=2132017170;
            public static int AppTheme_PopupOverlay=2132017171;
            public static int AppTheme_SearchMode=2132017172;
            public static int BigTitleToolbar=2132017449;
            public static int BlackOverflowButtonStyle=2132017450;
            public static int BlueTheme=2132017451;
            public static int BlueThemeNoActionBar=2132017453;
            public static int BlueTheme_Dialog=2132017452;
            public static int CustomTabLayout=2132017458;
            public static int CustomTabTextAppearance=2132017459;
            public static int DarkTheme=2132017460;
            public static int DarkThemeNoActionBar=2132017462;
            public static int DarkTheme_Dialog=2132017461;
            public static int DefaultOverflowButtonStyle=2132017463;
            public static int DiviederStyle=2132017474;
            public static int InCallCompoundButton=2132017509;
            public static int LightTheme=2132017510;
            public static int LightThemeNoActionBar=2132017511;
            public static int LightToolbar=2132017512;
            public static int OtherThemes=2132017533;
            public static int OtherThemesNoActionBar=2132017534;
            public static int RedButton=2132017551;
            public static int ScrollbarRecyclerView=2132017569;
            public static int SearchViewMy=2132017570;
            public static int SheetDialog=2132017633;
            public static int Theme_AppCompat_Light_NoActionBar_FullScreen=2132017828;
            public static int ToolBarDark=2132018028;
            public static int ToolBarLight=2132018029;
            public static int WhiteOverflowButtonStyle=2132018034;
            private style() {}
        }
        public static final class styleable {
            public static int[] CropImageView={ 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981 };
            public static int CropImageView_cropAspectRatioX=0;
            public static int CropImageView_cropAspectRatioY=1;
            public static int CropImageView_cropAutoZoomEnabled=2;
            public static int CropImageView_cropBackgroundColor=3;
            public static int CropImageView_cropBorderCornerColor=4;
            public static int CropImageView_cropBorderCornerLength=5;
            public static int CropImageView_cropBorderCornerOffset=6;
            public static int CropImageView_cropBorderCornerThickness=7;
            public static int CropImageView_cropBorderLineColor=8;
            public static int CropImageView_cropBorderLineThickness=9;
            public static int CropImageView_cropFixAspectRatio=10;
            public static int CropImageView_cropFlipHorizontally=11;
            public static int CropImageView_cropFlipVertically=12;
            public static int CropImageView_cropGuidelines=13;
            public static int CropImageView_cropGuidelinesColor=14;
            public static int CropImageView_cropGuidelinesThickness=15;
            public static int CropImageView_cropInitialCropWindowPaddingRatio=16;
            public static int CropImageView_cropMaxCropResultHeightPX=17;
            public static int CropImageView_cropMaxCropResultWidthPX=18;
            public static int CropImageView_cropMaxZoom=19;
            public static int CropImageView_cropMinCropResultHeightPX=20;
            public static int CropImageView_cropMinCropResultWidthPX=21;
            public static int CropImageView_cropMinCropWindowHeight=22;
            public static int CropImageView_cropMinCropWindowWidth=23;
            public static int CropImageView_cropMultiTouchEnabled=24;
            public static int CropImageView_cropSaveBitmapToInstanceState=25;
            public static int CropImageView_cropScaleType=26;
            public static int CropImageView_cropShape=27;
            public static int CropImageView_cropShowCropOverlay=28;
            public static int CropImageView_cropShowProgressBar=29;
            public static int CropImageView_cropSnapRadius=30;
            public static int CropImageView_cropTouchRadius=31;
            private styleable() {}
        }
    }
