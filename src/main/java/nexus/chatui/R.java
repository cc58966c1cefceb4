package nexus.chatui;

public final class R {
  private R() {}

  public static final class anim {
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

    private anim() {}
  }

  public static final class animator {
    public static int scale_with_alpha = 2130837542;

    private animator() {}
  }

  public static final class attr {
    public static int app_main_tab_style = 2130968641;

    public static int bottomLeftCornRadius = 2130968710;

    public static int bottomLeftCornerRadius = 2130968711;

    public static int bottomRightCornRadius = 2130968713;

    public static int bottomRightCornerRadius = 2130968714;

    public static int collapsedTarget = 2130968826;

    public static int cropAspectRatioX = 2130968950;

    public static int cropAspectRatioY = 2130968951;

    public static int cropAutoZoomEnabled = 2130968952;

    public static int cropBackgroundColor = 2130968953;

    public static int cropBorderCornerColor = 2130968954;

    public static int cropBorderCornerLength = 2130968955;

    public static int cropBorderCornerOffset = 2130968956;

    public static int cropBorderCornerThickness = 2130968957;

    public static int cropBorderLineColor = 2130968958;

    public static int cropBorderLineThickness = 2130968959;

    public static int cropFixAspectRatio = 2130968960;

    public static int cropFlipHorizontally = 2130968961;

    public static int cropFlipVertically = 2130968962;

    public static int cropGuidelines = 2130968963;

    public static int cropGuidelinesColor = 2130968964;

    public static int cropGuidelinesThickness = 2130968965;

    public static int cropInitialCropWindowPaddingRatio = 2130968966;

    public static int cropMaxCropResultHeightPX = 2130968967;

    public static int cropMaxCropResultWidthPX = 2130968968;

    public static int cropMaxZoom = 2130968969;

    public static int cropMinCropResultHeightPX = 2130968970;

    public static int cropMinCropResultWidthPX = 2130968971;

    public static int cropMinCropWindowHeight = 2130968972;

    public static int cropMinCropWindowWidth = 2130968973;

    public static int cropMultiTouchEnabled = 2130968974;

    public static int cropSaveBitmapToInstanceState = 2130968975;

    public static int cropScaleType = 2130968976;

    public static int cropShape = 2130968977;

    public static int cropShowCropOverlay = 2130968978;

    public static int cropShowProgressBar = 2130968979;

    public static int cropSnapRadius = 2130968980;

    public static int cropTouchRadius = 2130968981;

    public static int emojiSize = 2130969072;

    public static int fab_colorDisabled = 2130969126;

    public static int fab_colorNormal = 2130969127;

    public static int fab_colorPressed = 2130969128;

    public static int fab_colorRipple = 2130969129;

    public static int fab_elevationCompat = 2130969130;

    public static int fab_hideAnimation = 2130969131;

    public static int fab_label = 2130969132;

    public static int fab_progress = 2130969133;

    public static int fab_progress_backgroundColor = 2130969134;

    public static int fab_progress_color = 2130969135;

    public static int fab_progress_indeterminate = 2130969136;

    public static int fab_progress_max = 2130969137;

    public static int fab_progress_showBackground = 2130969138;

    public static int fab_shadowColor = 2130969139;

    public static int fab_shadowRadius = 2130969140;

    public static int fab_shadowXOffset = 2130969141;

    public static int fab_shadowYOffset = 2130969142;

    public static int fab_showAnimation = 2130969143;

    public static int fab_showShadow = 2130969144;

    public static int fab_size = 2130969145;

    public static int hashtagColor = 2130969213;

    public static int hyperlinkColor = 2130969237;

    public static int inner_text_bottom_padding = 2130969259;

    public static int inner_text_bottom_text = 2130969260;

    public static int inner_text_color = 2130969261;

    public static int inner_text_size = 2130969262;

    public static int inner_text_top_padding = 2130969263;

    public static int inner_text_top_text = 2130969264;

    public static int mentionColor = 2130969507;

    public static int menu_animationDelayPerItem = 2130969511;

    public static int menu_backgroundColor = 2130969512;

    public static int menu_buttonSpacing = 2130969513;

    public static int menu_buttonToggleAnimation = 2130969514;

    public static int menu_colorNormal = 2130969515;

    public static int menu_colorPressed = 2130969516;

    public static int menu_colorRipple = 2130969517;

    public static int menu_fab_hide_animation = 2130969518;

    public static int menu_fab_label = 2130969519;

    public static int menu_fab_show_animation = 2130969520;

    public static int menu_fab_size = 2130969521;

    public static int menu_icon = 2130969522;

    public static int menu_labels_colorNormal = 2130969523;

    public static int menu_labels_colorPressed = 2130969524;

    public static int menu_labels_colorRipple = 2130969525;

    public static int menu_labels_cornerRadius = 2130969526;

    public static int menu_labels_customFont = 2130969527;

    public static int menu_labels_ellipsize = 2130969528;

    public static int menu_labels_hideAnimation = 2130969529;

    public static int menu_labels_margin = 2130969530;

    public static int menu_labels_maxLines = 2130969531;

    public static int menu_labels_padding = 2130969532;

    public static int menu_labels_paddingBottom = 2130969533;

    public static int menu_labels_paddingLeft = 2130969534;

    public static int menu_labels_paddingRight = 2130969535;

    public static int menu_labels_paddingTop = 2130969536;

    public static int menu_labels_position = 2130969537;

    public static int menu_labels_showAnimation = 2130969538;

    public static int menu_labels_showShadow = 2130969539;

    public static int menu_labels_singleLine = 2130969540;

    public static int menu_labels_style = 2130969541;

    public static int menu_labels_textColor = 2130969542;

    public static int menu_labels_textSize = 2130969543;

    public static int menu_openDirection = 2130969544;

    public static int menu_shadowColor = 2130969545;

    public static int menu_shadowRadius = 2130969546;

    public static int menu_shadowXOffset = 2130969547;

    public static int menu_shadowYOffset = 2130969548;

    public static int menu_showShadow = 2130969549;

    public static int rb_color = 2130969686;

    public static int rb_duration = 2130969687;

    public static int rb_radius = 2130969688;

    public static int rb_rippleAmount = 2130969689;

    public static int rb_scale = 2130969690;

    public static int rb_strokeWidth = 2130969691;

    public static int rb_type = 2130969692;

    public static int resizing_text_min_size = 2130969701;

    public static int socialFlags = 2130969797;

    public static int socialViewStyle = 2130969798;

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

    public static int swipe_button_background = 2130969877;

    public static int swipe_button_height = 2130969878;

    public static int swipe_button_image_icon = 2130969879;

    public static int swipe_button_padding = 2130969880;

    public static int topLeftCornRadius = 2130970050;

    public static int topLeftCornerRadius = 2130970051;

    public static int topRightCornRadius = 2130970052;

    public static int topRightCornerRadius = 2130970053;

    private attr() {}
  }

  public static final class bool {
    public static int isTablet = 2131034117;

    private bool() {}
  }

  public static final class color {
    public static int black_transparent = 2131099687;

    public static int blue_theme_color = 2131099689;

    public static int colorAccent = 2131099712;

    public static int colorPrimary = 2131099713;

    public static int colorPrimaryDark = 2131099714;

    public static int color_bg_chat_action0 = 2131099718;

    public static int color_chat_enter_items = 2131099721;

    public static int color_chat_enter_items_text = 2131099722;

    public static int darkColor = 2131099738;

    public static int dark_trans = 2131099741;

    public static int emoji_background = 2131099796;

    public static int emoji_divider = 2131099797;

    public static int emoji_icons = 2131099798;

    public static int grey_soft = 2131099819;

    public static int grey_trans = 2131099820;

    private color() {}
  }

  public static final class dimen {
    public static int action_bar_height_large = 2131165265;

    public static int chat_item_view_bubble_min_height = 2131165273;

    public static int chat_item_view_bubble_min_width = 2131165274;

    public static int chat_item_view_emoji_size = 2131165275;

    public static int chat_item_view_image_size = 2131165276;

    public static int divider_size = 2131165362;

    public static int emoji_grid_view_column_width = 2131165363;

    public static int emoji_grid_view_spacing = 2131165364;

    public static int fab_size_mini = 2131165400;

    public static int fab_size_normal = 2131165401;

    public static int labels_text_size = 2131165424;

    private dimen() {}
  }

  public static final class drawable {
    public static int bg_rounded_corner = 2131230874;

    public static int corner_in_bl = 2131230929;

    public static int corner_in_br = 2131230930;

    public static int corner_in_tl = 2131230931;

    public static int corner_in_tr = 2131230932;

    public static int corner_out_bl = 2131230933;

    public static int corner_out_br = 2131230934;

    public static int corner_out_tl = 2131230935;

    public static int corner_out_tr = 2131230936;

    public static int emoji_backspace = 2131230946;

    public static int emoji_ios_category_activities = 2131230947;

    public static int emoji_ios_category_animalsandnature = 2131230948;

    public static int emoji_ios_category_flags = 2131230949;

    public static int emoji_ios_category_foodanddrink = 2131230950;

    public static int emoji_ios_category_objects = 2131230951;

    public static int emoji_ios_category_smileysandpeople = 2131230952;

    public static int emoji_ios_category_symbols = 2131230953;

    public static int emoji_ios_category_travelandplaces = 2131230954;

    public static int emoji_ios_sheet_0 = 2131230955;

    public static int emoji_ios_sheet_1 = 2131230956;

    public static int emoji_ios_sheet_10 = 2131230957;

    public static int emoji_ios_sheet_11 = 2131230958;

    public static int emoji_ios_sheet_12 = 2131230959;

    public static int emoji_ios_sheet_13 = 2131230960;

    public static int emoji_ios_sheet_14 = 2131230961;

    public static int emoji_ios_sheet_15 = 2131230962;

    public static int emoji_ios_sheet_16 = 2131230963;

    public static int emoji_ios_sheet_17 = 2131230964;

    public static int emoji_ios_sheet_18 = 2131230965;

    public static int emoji_ios_sheet_19 = 2131230966;

    public static int emoji_ios_sheet_2 = 2131230967;

    public static int emoji_ios_sheet_20 = 2131230968;

    public static int emoji_ios_sheet_21 = 2131230969;

    public static int emoji_ios_sheet_22 = 2131230970;

    public static int emoji_ios_sheet_23 = 2131230971;

    public static int emoji_ios_sheet_24 = 2131230972;

    public static int emoji_ios_sheet_25 = 2131230973;

    public static int emoji_ios_sheet_26 = 2131230974;

    public static int emoji_ios_sheet_27 = 2131230975;

    public static int emoji_ios_sheet_28 = 2131230976;

    public static int emoji_ios_sheet_29 = 2131230977;

    public static int emoji_ios_sheet_3 = 2131230978;

    public static int emoji_ios_sheet_30 = 2131230979;

    public static int emoji_ios_sheet_31 = 2131230980;

    public static int emoji_ios_sheet_32 = 2131230981;

    public static int emoji_ios_sheet_33 = 2131230982;

    public static int emoji_ios_sheet_34 = 2131230983;

    public static int emoji_ios_sheet_35 = 2131230984;

    public static int emoji_ios_sheet_36 = 2131230985;

    public static int emoji_ios_sheet_37 = 2131230986;

    public static int emoji_ios_sheet_38 = 2131230987;

    public static int emoji_ios_sheet_39 = 2131230988;

    public static int emoji_ios_sheet_4 = 2131230989;

    public static int emoji_ios_sheet_40 = 2131230990;

    public static int emoji_ios_sheet_41 = 2131230991;

    public static int emoji_ios_sheet_42 = 2131230992;

    public static int emoji_ios_sheet_43 = 2131230993;

    public static int emoji_ios_sheet_44 = 2131230994;

    public static int emoji_ios_sheet_45 = 2131230995;

    public static int emoji_ios_sheet_46 = 2131230996;

    public static int emoji_ios_sheet_47 = 2131230997;

    public static int emoji_ios_sheet_48 = 2131230998;

    public static int emoji_ios_sheet_49 = 2131230999;

    public static int emoji_ios_sheet_5 = 2131231000;

    public static int emoji_ios_sheet_50 = 2131231001;

    public static int emoji_ios_sheet_51 = 2131231002;

    public static int emoji_ios_sheet_52 = 2131231003;

    public static int emoji_ios_sheet_53 = 2131231004;

    public static int emoji_ios_sheet_54 = 2131231005;

    public static int emoji_ios_sheet_55 = 2131231006;

    public static int emoji_ios_sheet_6 = 2131231007;

    public static int emoji_ios_sheet_7 = 2131231008;

    public static int emoji_ios_sheet_8 = 2131231009;

    public static int emoji_ios_sheet_9 = 2131231010;

    public static int emoji_recent = 2131231011;

    public static int fastscroller_bubble = 2131231091;

    public static int fastscroller_handler = 2131231092;

    public static int ic_account_circle_black_24dp = 2131231100;

    public static int ic_add = 2131231101;

    public static int ic_add_member = 2131231102;

    public static int ic_arrow_back = 2131231106;

    public static int ic_arrow_down = 2131231108;

    public static int ic_attach_file_black_24dp = 2131231111;

    public static int ic_avatar = 2131231112;

    public static int ic_back_camera_black_24dp = 2131231114;

    public static int ic_backspace_black_24dp = 2131231116;

    public static int ic_ban = 2131231119;

    public static int ic_baseline_email = 2131231120;

    public static int ic_black_list = 2131231121;

    public static int ic_call_black_24dp = 2131231130;

    public static int ic_call_new = 2131231134;

    public static int ic_cancel = 2131231139;

    public static int ic_cancel_button = 2131231141;

    public static int ic_channel_new = 2131231144;

    public static int ic_chat_new = 2131231147;

    public static int ic_check = 2131231149;

    public static int ic_clear_all_black_24dp = 2131231151;

    public static int ic_close = 2131231154;

    public static int ic_code = 2131231155;

    public static int ic_content_copy_black_24dp = 2131231160;

    public static int ic_create_role = 2131231161;

    public static int ic_delete_black_24dp = 2131231169;

    public static int ic_deleted_account = 2131231170;

    public static int ic_dnd = 2131231174;

    public static int ic_dollar = 2131231175;

    public static int ic_done_black_24dp = 2131231177;

    public static int ic_down = 2131231178;

    public static int ic_edit = 2131231180;

    public static int ic_emoji = 2131231181;

    public static int ic_error = 2131231182;

    public static int ic_file = 2131231187;

    public static int ic_fingerprint = 2131231188;

    public static int ic_flip_black_24dp = 2131231189;

    public static int ic_folder_black_24dp = 2131231191;

    public static int ic_forvard_black_24dp = 2131231192;

    public static int ic_group_new = 2131231198;

    public static int ic_group_type = 2131231199;

    public static int ic_idle = 2131231204;

    public static int ic_inc_video_call = 2131231205;

    public static int ic_inc_voice_call = 2131231206;

    public static int ic_info_black_24dp = 2131231207;

    public static int ic_invisible = 2131231208;

    public static int ic_keyboard_arrow_left_black_24dp = 2131231211;

    public static int ic_keyboard_arrow_right_black_24dp = 2131231212;

    public static int ic_keyboard_arrow_up_black_24dp = 2131231213;

    public static int ic_keyboard_black_24dp = 2131231214;

    public static int ic_link = 2131231218;

    public static int ic_load_button = 2131231219;

    public static int ic_local_movies_black_24dp = 2131231220;

    public static int ic_location_on_black_24dp = 2131231221;

    public static int ic_marker = 2131231226;

    public static int ic_mic_black_24dp = 2131231229;

    public static int ic_mis_video_call = 2131231231;

    public static int ic_mis_voice_call = 2131231232;

    public static int ic_my_location_black_24dp = 2131231240;

    public static int ic_not_calls = 2131231243;

    public static int ic_not_contacts = 2131231244;

    public static int ic_not_files = 2131231245;

    public static int ic_not_media = 2131231246;

    public static int ic_notify_new = 2131231248;

    public static int ic_notify_off = 2131231249;

    public static int ic_notify_snooze = 2131231250;

    public static int ic_online = 2131231254;

    public static int ic_out_video_call = 2131231255;

    public static int ic_out_voice_call = 2131231256;

    public static int ic_pause_black_24dp = 2131231262;

    public static int ic_payment_24dp = 2131231263;

    public static int ic_person_black_24dp = 2131231265;

    public static int ic_phone_android_black_24dp = 2131231267;

    public static int ic_photo_black_24dp = 2131231270;

    public static int ic_photo_camera_black_24dp = 2131231271;

    public static int ic_pin = 2131231272;

    public static int ic_pin_circle = 2131231274;

    public static int ic_place_black_24dp = 2131231275;

    public static int ic_play = 2131231281;

    public static int ic_play_button = 2131231282;

    public static int ic_profile = 2131231284;

    public static int ic_reload_button = 2131231287;

    public static int ic_remove_circle_black_24dp = 2131231288;

    public static int ic_reply = 2131231289;

    public static int ic_reply_black_24dp = 2131231290;

    public static int ic_resend = 2131231291;

    public static int ic_role_admin = 2131231292;

    public static int ic_role_member = 2131231293;

    public static int ic_role_other = 2131231294;

    public static int ic_rotate_right_black_24dp = 2131231295;

    public static int ic_save_black_24dp = 2131231298;

    public static int ic_saved_messages = 2131231299;

    public static int ic_search = 2131231300;

    public static int ic_search_gray_24dp = 2131231302;

    public static int ic_seen_count = 2131231303;

    public static int ic_send = 2131231305;

    public static int ic_settings_black = 2131231306;

    public static int ic_share_black_24dp = 2131231307;

    public static int ic_sms2 = 2131231312;

    public static int ic_status_delivered = 2131231314;

    public static int ic_status_seen = 2131231315;

    public static int ic_status_waiting = 2131231316;

    public static int ic_sticker = 2131231317;

    public static int ic_tarif = 2131231324;

    public static int ic_third_point = 2131231328;

    public static int ic_trending = 2131231329;

    public static int ic_unpin = 2131231333;

    public static int ic_upload_button = 2131231335;

    public static int ic_video_call_new = 2131231340;

    public static int ic_video_camera = 2131231341;

    public static int ic_volume_off_black_24dp = 2131231349;

    public static int ic_volume_up_black_24dp = 2131231350;

    public static int map_placeholder = 2131231373;

    public static int msg_status_bg = 2131231384;

    public static int no_chats_icon = 2131231424;

    public static int placeholder = 2131231444;

    public static int video_placeholder = 2131231454;

    private drawable() {}
  }

  public static final class font {
    public static int courier = 2131296256;

    public static int courier_regular = 2131296257;

    private font() {}
  }

  public static final class id {
    public static int bubble_layout_id = 2131361917;

    public static int center = 2131361927;

    public static int centerCrop = 2131361928;

    public static int centerInside = 2131361929;

    public static int chat_media_pager_id = 2131361934;

    public static int container = 2131361949;

    public static int down = 2131362004;

    public static int emoji_divider = 2131362022;

    public static int emoji_image1 = 2131362023;

    public static int emojis_pager = 2131362024;

    public static int emojis_tab = 2131362025;

    public static int end = 2131362027;

    public static int fab_label = 2131362085;

    public static int fastscroller_bubble = 2131362087;

    public static int fastscroller_handle = 2131362088;

    public static int fillRipple = 2131362090;

    public static int fitCenter = 2131362099;

    public static int fragment_container = 2131362113;

    public static int left = 2131362169;

    public static int map_sheet_id = 2131362185;

    public static int marquee = 2131362186;

    public static int menu_call = 2131362215;

    public static int menu_chat_media = 2131362216;

    public static int menu_clear_chat = 2131362217;

    public static int menu_contact_info = 2131362218;

    public static int menu_edit = 2131362219;

    public static int menu_main_search = 2131362220;

    public static int menu_search = 2131362222;

    public static int menu_video_call = 2131362223;

    public static int middle = 2131362225;

    public static int mini = 2131362226;

    public static int none = 2131362271;

    public static int normal = 2131362272;

    public static int off = 2131362276;

    public static int on = 2131362277;

    public static int onTouch = 2131362278;

    public static int oval = 2131362296;

    public static int rectangle = 2131362336;

    public static int right = 2131362342;

    public static int start = 2131362413;

    public static int strokeRipple = 2131362423;

    public static int unread_messages_id = 2131362486;

    public static int up = 2131362487;

    private id() {}
  }

  public static final class integer {
    public static int slide_animation_duration = 2131427402;

    private integer() {}
  }

  public static final class layout {
    public static int emoji_category = 2131558456;

    public static int emoji_item = 2131558457;

    public static int emoji_skin_popup = 2131558458;

    public static int emoji_view = 2131558459;

    public static int recycler_view_fast_scroller = 2131558544;

    private layout() {}
  }

  public static final class menu {
    public static int chat_activity = 2131689472;

    public static int chat_details = 2131689473;

    public static int item_search = 2131689475;

    public static int search_activity = 2131689477;

    private menu() {}
  }

  public static final class plurals {
    public static int duration_hours = 2131820544;

    public static int duration_minutes = 2131820545;

    public static int duration_seconds = 2131820546;

    public static int mebers_count = 2131820549;

    public static int num_days_ago = 2131820553;

    public static int num_hours_ago = 2131820554;

    public static int num_minutes_ago = 2131820555;

    public static int photos = 2131820556;

    private plurals() {}
  }

  public static final class raw {
    public static int no_chats = 2131886088;

    public static int no_contacts = 2131886089;

    public static int no_media_audio = 2131886090;

    public static int no_media_contacts = 2131886091;

    public static int no_media_files = 2131886092;

    public static int no_medias = 2131886093;

    public static int no_messages = 2131886094;

    public static int no_permission = 2131886095;

    private raw() {}
  }

  public static final class string {
    public static int access_to_contacts = 2131951645;

    public static int account = 2131951646;

    public static int action_back = 2131951653;

    public static int action_blacklist = 2131951655;

    public static int action_change_role = 2131951656;

    public static int action_channel_image = 2131951657;

    public static int action_channel_title = 2131951658;

    public static int action_create_role = 2131951659;

    public static int action_description = 2131951660;

    public static int action_forward = 2131951661;

    public static int action_group_image = 2131951662;

    public static int action_group_title = 2131951663;

    public static int action_join_channel = 2131951665;

    public static int action_join_group = 2131951666;

    public static int action_left_channel = 2131951667;

    public static int action_left_group = 2131951668;

    public static int action_msg_deleted = 2131951669;

    public static int action_pinned = 2131951670;

    public static int action_remove_channel_image = 2131951671;

    public static int action_remove_group_image = 2131951672;

    public static int action_remove_role = 2131951673;

    public static int action_unpinned = 2131951676;

    public static int action_user_added = 2131951677;

    public static int action_user_removed = 2131951678;

    public static int action_user_role = 2131951679;

    public static int action_whitelist = 2131951680;

    public static int active_users = 2131951685;

    public static int add = 2131951686;

    public static int add_contact = 2131951690;

    public static int add_contact_name = 2131951691;

    public static int add_members = 2131951694;

    public static int add_new_role = 2131951696;

    public static int add_recipients = 2131951698;

    public static int add_to_black_list = 2131951701;

    public static int all = 2131951706;

    public static int all_albums = 2131951707;

    public static int all_media = 2131951708;

    public static int allow_access_contacts = 2131951710;

    public static int allow_in_settings = 2131951711;

    public static int audio = 2131951732;

    public static int balance = 2131951749;

    public static int ban_recipients = 2131951750;

    public static int black_list = 2131951752;

    public static int block_user = 2131951754;

    public static int bold = 2131951757;

    public static int call = 2131951764;

    public static int call_history = 2131951769;

    public static int call_to = 2131951788;

    public static int call_to_app = 2131951789;

    public static int call_to_gsm = 2131951790;

    public static int camera = 2131951794;

    public static int camera_permission = 2131951795;

    public static int cancel = 2131951796;

    public static int cant_open_chat = 2131951798;

    public static int change_group_info = 2131951802;

    public static int channel = 2131951810;

    public static int channel_info = 2131951811;

    public static int channel_name = 2131951812;

    public static int channel_name_required = 2131951813;

    public static int channel_photo = 2131951816;

    public static int channel_type = 2131951817;

    public static int chat = 2131951821;

    public static int chat_info = 2131951824;

    public static int chat_media = 2131951825;

    public static int cheking_url = 2131951832;

    public static int choosing_contact = 2131951835;

    public static int clear_chat = 2131951837;

    public static int clear_chat_msg = 2131951838;

    public static int conference_call = 2131951867;

    public static int connected = 2131951873;

    public static int connecting = 2131951874;

    public static int contact = 2131951875;

    public static int contact_changed_number = 2131951876;

    public static int contact_deleted = 2131951877;

    public static int contact_info = 2131951879;

    public static int contact_number = 2131951882;

    public static int contact_saved = 2131951883;

    public static int contact_updated = 2131951886;

    public static int contacts = 2131951887;

    public static int copy = 2131951894;

    public static int copy_code = 2131951895;

    public static int copy_link = 2131951896;

    public static int copy_number = 2131951897;

    public static int create_role_desc = 2131951903;

    public static int creator = 2131951906;

    public static int crop_image_activity_no_permissions = 2131951909;

    public static int crop_image_activity_title = 2131951910;

    public static int crop_image_menu_crop = 2131951911;

    public static int crop_image_menu_flip = 2131951912;

    public static int crop_image_menu_flip_horizontally = 2131951913;

    public static int crop_image_menu_flip_vertically = 2131951914;

    public static int crop_image_menu_rotate_left = 2131951915;

    public static int crop_image_menu_rotate_right = 2131951916;

    public static int d_of_d = 2131951921;

    public static int dark = 2131951925;

    public static int dark_blue = 2131951926;

    public static int delete = 2131951945;

    public static int delete_call_his = 2131951953;

    public static int delete_channel = 2131951954;

    public static int delete_chat_his = 2131951955;

    public static int delete_contact = 2131951956;

    public static int delete_contact_text = 2131951957;

    public static int delete_for_everyone = 2131951958;

    public static int delete_for_me = 2131951959;

    public static int delete_from_black_list = 2131951960;

    public static int delete_group = 2131951961;

    public static int delete_group_text = 2131951962;

    public static int delete_message = 2131951964;

    public static int delete_messages = 2131951965;

    public static int delete_this_chat = 2131951970;

    public static int delete_this_group = 2131951971;

    public static int deleted_account = 2131951972;

    public static int delivered = 2131951974;

    public static int desc_channel_text = 2131951975;

    public static int desc_group_text = 2131951976;

    public static int description = 2131951977;

    public static int disable = 2131951995;

    public static int disable_all = 2131951996;

    public static int disable_sound = 2131951998;

    public static int disabled = 2131951999;

    public static int dont_have_chats = 2131952012;

    public static int dont_have_contacts = 2131952013;

    public static int dont_perm_this_role = 2131952014;

    public static int draft = 2131952016;

    public static int edit = 2131952018;

    public static int edit_contact = 2131952019;

    public static int edit_list = 2131952020;

    public static int edit_message = 2131952021;

    public static int edited = 2131952025;

    public static int emoji = 2131952030;

    public static int emoji_ios_category_activities = 2131952031;

    public static int emoji_ios_category_animalsandnature = 2131952032;

    public static int emoji_ios_category_flags = 2131952033;

    public static int emoji_ios_category_foodanddrink = 2131952034;

    public static int emoji_ios_category_objects = 2131952035;

    public static int emoji_ios_category_smileysandpeople = 2131952036;

    public static int emoji_ios_category_symbols = 2131952037;

    public static int emoji_ios_category_travelandplaces = 2131952038;

    public static int enable = 2131952039;

    public static int enable_all = 2131952040;

    public static int enable_sound = 2131952041;

    public static int enabled = 2131952042;

    public static int enter_name = 2131952045;

    public static int enter_phone_desc = 2131952047;

    public static int entity_channel = 2131952054;

    public static int entity_channel_text = 2131952055;

    public static int entity_group = 2131952056;

    public static int entity_group_text = 2131952057;

    public static int error = 2131952058;

    public static int error_add_new_contact = 2131952060;

    public static int error_add_recipients = 2131952061;

    public static int error_chat_delete_user = 2131952062;

    public static int error_create_chat = 2131952064;

    public static int error_delete_black_list = 2131952065;

    public static int error_edit_message = 2131952066;

    public static int error_show_info_msg = 2131952072;

    public static int error_upload_file = 2131952074;

    public static int failed_join_channel = 2131952136;

    public static int failed_join_group = 2131952137;

    public static int file = 2131952145;

    public static int file_not_found = 2131952146;

    public static int file_not_load = 2131952147;

    public static int files = 2131952150;

    public static int first_name = 2131952161;

    public static int folder = 2131952165;

    public static int forward = 2131952169;

    public static int gallery = 2131952176;

    public static int generate_url = 2131952179;

    public static int geo_location = 2131952183;

    public static int gif = 2131952185;

    public static int gifs = 2131952192;

    public static int global_channel = 2131952193;

    public static int global_channel_text = 2131952194;

    public static int global_group = 2131952195;

    public static int global_group_text = 2131952196;

    public static int global_search = 2131952197;

    public static int gps_dialog = 2131952203;

    public static int group = 2131952206;

    public static int group_info = 2131952207;

    public static int group_name = 2131952208;

    public static int group_name_required = 2131952209;

    public static int group_photo = 2131952211;

    public static int group_type = 2131952212;

    public static int have_permission_to_remove_recipients = 2131952217;

    public static int have_permission_to_update_blacklist = 2131952218;

    public static int icon_changed = 2131952225;

    public static int icon_removed = 2131952227;

    public static int in_call = 2131952239;

    public static int in_video_call = 2131952243;

    public static int info = 2131952248;

    public static int internal = 2131952249;

    public static int invalid_name = 2131952251;

    public static int invite_link = 2131952254;

    public static int invite_sended = 2131952255;

    public static int is_available = 2131952258;

    public static int italic = 2131952259;

    public static int items = 2131952261;

    public static int join = 2131952262;

    public static int last_name = 2131952272;

    public static int leave_channel = 2131952277;

    public static int leave_group = 2131952278;

    public static int light = 2131952281;

    public static int link = 2131952282;

    public static int link_copied = 2131952283;

    public static int link_display_format = 2131952284;

    public static int link_hint = 2131952285;

    public static int loading = 2131952287;

    public static int local_search = 2131952290;

    public static int location = 2131952291;

    public static int main = 2131952324;

    public static int make_call = 2131952326;

    public static int manage_roles = 2131952328;

    public static int map_type = 2131952331;

    public static int mark_as_read = 2131952332;

    public static int max_file_size = 2131952356;

    public static int max_files = 2131952357;

    public static int media = 2131952360;

    public static int media_text = 2131952361;

    public static int menu_hybrid = 2131952362;

    public static int menu_map = 2131952363;

    public static int menu_satellite = 2131952364;

    public static int message = 2131952365;

    public static int message_forwarded = 2131952366;

    public static int min_length5 = 2131952376;

    public static int missed_call = 2131952381;

    public static int missed_video_call = 2131952382;

    public static int mobile = 2131952384;

    public static int monospace = 2131952386;

    public static int more = 2131952392;

    public static int mute12hour = 2131952460;

    public static int mute1day = 2131952461;

    public static int mute1hour = 2131952462;

    public static int network_offline = 2131952471;

    public static int network_offline_text = 2131952472;

    public static int new_channel = 2131952474;

    public static int new_chat = 2131952475;

    public static int new_group = 2131952476;

    public static int new_message = 2131952477;

    public static int new_role_created = 2131952479;

    public static int next = 2131952481;

    public static int ngn = 2131952482;

    public static int no_audio = 2131952486;

    public static int no_calls_found = 2131952488;

    public static int no_chats_found = 2131952489;

    public static int no_contacts = 2131952490;

    public static int no_contacts_found = 2131952491;

    public static int no_files = 2131952493;

    public static int no_media = 2131952494;

    public static int no_message = 2131952495;

    public static int no_messages = 2131952496;

    public static int no_permission_to_add_recipients = 2131952498;

    public static int no_photos_found_click = 2131952500;

    public static int no_results = 2131952501;

    public static int not_connect_server = 2131952506;

    public static int not_registered_contacts = 2131952508;

    public static int not_seen_users = 2131952509;

    public static int notification = 2131952514;

    public static int notifications = 2131952517;

    public static int nsfw = 2131952518;

    public static int nsfw_content = 2131952519;

    public static int nsfw_desc = 2131952520;

    public static int of = 2131952527;

    public static int ok = 2131952529;

    public static int online = 2131952533;

    public static int open_settings = 2131952534;

    public static int out_call = 2131952540;

    public static int out_video_call = 2131952543;

    public static int payment = 2131952563;

    public static int permission = 2131952571;

    public static int permission_denied = 2131952572;

    public static int permission_not_granted = 2131952573;

    public static int permissions_updates = 2131952574;

    public static int photo = 2131952579;

    public static int pick_image_intent_chooser_title = 2131952581;

    public static int pin = 2131952582;

    public static int pin_message = 2131952583;

    public static int pin_message_text = 2131952584;

    public static int pinn = 2131952585;

    public static int pinned_message = 2131952586;

    public static int posted_just_now = 2131952590;

    public static int posted_now = 2131952591;

    public static int private_channel = 2131952600;

    public static int private_channel_text = 2131952601;

    public static int private_group = 2131952602;

    public static int private_group_text = 2131952603;

    public static int private_link_desc = 2131952604;

    public static int public_link_desc = 2131952610;

    public static int reactions = 2131952620;

    public static int recipient_already_in_channel = 2131952621;

    public static int recordAudio = 2131952624;

    public static int recordVidio = 2131952625;

    public static int remove_from_blacklist = 2131952639;

    public static int remove_from_channel = 2131952641;

    public static int remove_from_group = 2131952642;

    public static int remove_recipients = 2131952643;

    public static int reply = 2131952648;

    public static int request_error_repeat = 2131952653;

    public static int request_timeout = 2131952655;

    public static int requesting_money = 2131952656;

    public static int revoke_link = 2131952669;

    public static int role_desc = 2131952672;

    public static int role_name = 2131952673;

    public static int rolename_invalid = 2131952674;

    public static int rolename_min = 2131952675;

    public static int root = 2131952676;

    public static int save = 2131952680;

    public static int save_to_gallery = 2131952681;

    public static int saved_messages = 2131952683;

    public static int sd_card = 2131952684;

    public static int search = 2131952685;

    public static int search_location_desc = 2131952687;

    public static int second = 2131952694;

    public static int secondary = 2131952696;

    public static int seen = 2131952698;

    public static int select_contacts = 2131952704;

    public static int select_country = 2131952705;

    public static int select_emoji = 2131952710;

    public static int select_file = 2131952711;

    public static int select_number = 2131952715;

    public static int select_object_send = 2131952716;

    public static int select_participants = 2131952719;

    public static int selected = 2131952728;

    public static int selected_chats = 2131952730;

    public static int send = 2131952732;

    public static int send_again = 2131952733;

    public static int send_as_sms = 2131952734;

    public static int send_contact = 2131952735;

    public static int send_file = 2131952737;

    public static int send_invite_desc = 2131952738;

    public static int send_location = 2131952740;

    public static int send_massage = 2131952742;

    public static int send_media = 2131952743;

    public static int send_payment = 2131952744;

    public static int send_receive_payment = 2131952745;

    public static int send_sms = 2131952746;

    public static int send_sms_phone = 2131952747;

    public static int send_sticker_gifs = 2131952748;

    public static int sending_money = 2131952750;

    public static int sending_sms = 2131952751;

    public static int set_channel_photo = 2131952762;

    public static int set_group_photo = 2131952765;

    public static int share = 2131952771;

    public static int share_contact = 2131952772;

    public static int share_file = 2131952773;

    public static int share_link = 2131952774;

    public static int shared_media = 2131952775;

    public static int show_all_media = 2131952778;

    public static int show_less = 2131952779;

    public static int show_more = 2131952780;

    public static int slide_to_cancel = 2131952786;

    public static int sms = 2131952787;

    public static int sms_plan_not_found = 2131952788;

    public static int sms_to = 2131952789;

    public static int snooze = 2131952790;

    public static int status = 2131952796;

    public static int sticker = 2131952799;

    public static int storage_camera_permission = 2131952801;

    public static int storage_permission = 2131952802;

    public static int strike = 2131952803;

    public static int system = 2131952816;

    public static int tab_calls = 2131952819;

    public static int tab_chats = 2131952820;

    public static int tab_contacts = 2131952821;

    public static int take_and_send_img = 2131952823;

    public static int take_and_send_vid = 2131952824;

    public static int tap_to_load_gifs = 2131952828;

    public static int terrain = 2131952833;

    public static int to = 2131952836;

    public static int today = 2131952838;

    public static int touch_to_delete = 2131952852;

    public static int transfer = 2131952853;

    public static int transfers = 2131952882;

    public static int type_message = 2131952887;

    public static int typing = 2131952888;

    public static int underline = 2131952891;

    public static int unpin = 2131952896;

    public static int unpin_message = 2131952897;

    public static int unpin_text = 2131952898;

    public static int unpinn = 2131952899;

    public static int unread_messages = 2131952900;

    public static int update_app = 2131952903;

    public static int updating = 2131952908;

    public static int uploadAudio = 2131952910;

    public static int uploadDoc = 2131952911;

    public static int uploadImage = 2131952912;

    public static int uploadVideo = 2131952913;

    public static int url_already_taken = 2131952915;

    public static int usd = 2131952916;

    public static int user = 2131952921;

    public static int user_not_found = 2131952924;

    public static int user_removed_blacklist = 2131952925;

    public static int user_to_blacklist = 2131952926;

    public static int users_to_blacklist = 2131952933;

    public static int video = 2131952945;

    public static int video_call = 2131952946;

    public static int video_conference = 2131952947;

    public static int view_info = 2131952950;

    public static int viewed = 2131952951;

    public static int voice = 2131952952;

    public static int wait_upload_photo = 2131952957;

    public static int you = 2131952987;

    public static int you_do_not_have_permission_to_delete_this_message = 2131952988;

    public static int you_don_t_have_permission_to_pin_message = 2131952989;

    public static int you_don_t_have_permission_to_unpin_message = 2131952990;

    public static int you_havnt_permission = 2131952991;

    private string() {}
  }

  public static final class style {
    public static int Widget_SocialView = 2132018418;

    private style() {}
  }

  public static final class styleable {
    public static int CollapsingImageBehavior_collapsedTarget = 0;

    public static int CropImageView_cropAspectRatioX = 0;

    public static int CropImageView_cropAspectRatioY = 1;

    public static int CropImageView_cropAutoZoomEnabled = 2;

    public static int CropImageView_cropBackgroundColor = 3;

    public static int CropImageView_cropBorderCornerColor = 4;

    public static int CropImageView_cropBorderCornerLength = 5;

    public static int CropImageView_cropBorderCornerOffset = 6;

    public static int CropImageView_cropBorderCornerThickness = 7;

    public static int CropImageView_cropBorderLineColor = 8;

    public static int CropImageView_cropBorderLineThickness = 9;

    public static int CropImageView_cropFixAspectRatio = 10;

    public static int CropImageView_cropFlipHorizontally = 11;

    public static int CropImageView_cropFlipVertically = 12;

    public static int CropImageView_cropGuidelines = 13;

    public static int CropImageView_cropGuidelinesColor = 14;

    public static int CropImageView_cropGuidelinesThickness = 15;

    public static int CropImageView_cropInitialCropWindowPaddingRatio = 16;

    public static int CropImageView_cropMaxCropResultHeightPX = 17;

    public static int CropImageView_cropMaxCropResultWidthPX = 18;

    public static int CropImageView_cropMaxZoom = 19;

    public static int CropImageView_cropMinCropResultHeightPX = 20;

    public static int CropImageView_cropMinCropResultWidthPX = 21;

    public static int CropImageView_cropMinCropWindowHeight = 22;

    public static int CropImageView_cropMinCropWindowWidth = 23;

    public static int CropImageView_cropMultiTouchEnabled = 24;

    public static int CropImageView_cropSaveBitmapToInstanceState = 25;

    public static int CropImageView_cropScaleType = 26;

    public static int CropImageView_cropShape = 27;

    public static int CropImageView_cropShowCropOverlay = 28;

    public static int CropImageView_cropShowProgressBar = 29;

    public static int CropImageView_cropSnapRadius = 30;

    public static int CropImageView_cropTouchRadius = 31;

    public static int EmojiAutoCompleteTextView_emojiSize = 0;

    public static int EmojiButton_emojiSize = 0;

    public static int EmojiEditText_emojiSize = 0;

    public static int EmojiMultiAutoCompleteTextView_emojiSize = 0;

    public static int EmojiTextView_emojiSize = 0;

    public static int MentionView_hashtagColor = 0;

    public static int MentionView_hyperlinkColor = 1;

    public static int MentionView_mentionColor = 2;

    public static int MentionView_socialFlags = 3;

    public static int ResizingText_resizing_text_min_size = 0;

    public static int RippleBackground_rb_color = 0;

    public static int RippleBackground_rb_duration = 1;

    public static int RippleBackground_rb_radius = 2;

    public static int RippleBackground_rb_rippleAmount = 3;

    public static int RippleBackground_rb_scale = 4;

    public static int RippleBackground_rb_strokeWidth = 5;

    public static int RippleBackground_rb_type = 6;

    public static int RoundedImageView_bottomLeftCornerRadius = 0;

    public static int RoundedImageView_bottomRightCornerRadius = 1;

    public static int RoundedImageView_topLeftCornerRadius = 2;

    public static int RoundedImageView_topRightCornerRadius = 3;

    public static int RoundedVideoView_bottomLeftCornRadius = 0;

    public static int RoundedVideoView_bottomRightCornRadius = 1;

    public static int RoundedVideoView_topLeftCornRadius = 2;

    public static int RoundedVideoView_topRightCornRadius = 3;

    public static int SocialViewStyle_socialViewStyle = 0;

    public static int TamosActionButton_fab_colorDisabled = 0;

    public static int TamosActionButton_fab_colorNormal = 1;

    public static int TamosActionButton_fab_colorPressed = 2;

    public static int TamosActionButton_fab_colorRipple = 3;

    public static int TamosActionButton_fab_elevationCompat = 4;

    public static int TamosActionButton_fab_hideAnimation = 5;

    public static int TamosActionButton_fab_label = 6;

    public static int TamosActionButton_fab_progress = 7;

    public static int TamosActionButton_fab_progress_backgroundColor = 8;

    public static int TamosActionButton_fab_progress_color = 9;

    public static int TamosActionButton_fab_progress_indeterminate = 10;

    public static int TamosActionButton_fab_progress_max = 11;

    public static int TamosActionButton_fab_progress_showBackground = 12;

    public static int TamosActionButton_fab_shadowColor = 13;

    public static int TamosActionButton_fab_shadowRadius = 14;

    public static int TamosActionButton_fab_shadowXOffset = 15;

    public static int TamosActionButton_fab_shadowYOffset = 16;

    public static int TamosActionButton_fab_showAnimation = 17;

    public static int TamosActionButton_fab_showShadow = 18;

    public static int TamosActionButton_fab_size = 19;

    public static int TamosActionMenu_menu_animationDelayPerItem = 0;

    public static int TamosActionMenu_menu_backgroundColor = 1;

    public static int TamosActionMenu_menu_buttonSpacing = 2;

    public static int TamosActionMenu_menu_buttonToggleAnimation = 3;

    public static int TamosActionMenu_menu_colorNormal = 4;

    public static int TamosActionMenu_menu_colorPressed = 5;

    public static int TamosActionMenu_menu_colorRipple = 6;

    public static int TamosActionMenu_menu_fab_hide_animation = 7;

    public static int TamosActionMenu_menu_fab_label = 8;

    public static int TamosActionMenu_menu_fab_show_animation = 9;

    public static int TamosActionMenu_menu_fab_size = 10;

    public static int TamosActionMenu_menu_icon = 11;

    public static int TamosActionMenu_menu_labels_colorNormal = 12;

    public static int TamosActionMenu_menu_labels_colorPressed = 13;

    public static int TamosActionMenu_menu_labels_colorRipple = 14;

    public static int TamosActionMenu_menu_labels_cornerRadius = 15;

    public static int TamosActionMenu_menu_labels_customFont = 16;

    public static int TamosActionMenu_menu_labels_ellipsize = 17;

    public static int TamosActionMenu_menu_labels_hideAnimation = 18;

    public static int TamosActionMenu_menu_labels_margin = 19;

    public static int TamosActionMenu_menu_labels_maxLines = 20;

    public static int TamosActionMenu_menu_labels_padding = 21;

    public static int TamosActionMenu_menu_labels_paddingBottom = 22;

    public static int TamosActionMenu_menu_labels_paddingLeft = 23;

    public static int TamosActionMenu_menu_labels_paddingRight = 24;

    public static int TamosActionMenu_menu_labels_paddingTop = 25;

    public static int TamosActionMenu_menu_labels_position = 26;

    public static int TamosActionMenu_menu_labels_showAnimation = 27;

    public static int TamosActionMenu_menu_labels_showShadow = 28;

    public static int TamosActionMenu_menu_labels_singleLine = 29;

    public static int TamosActionMenu_menu_labels_style = 30;

    public static int TamosActionMenu_menu_labels_textColor = 31;

    public static int TamosActionMenu_menu_labels_textSize = 32;

    public static int TamosActionMenu_menu_openDirection = 33;

    public static int TamosActionMenu_menu_shadowColor = 34;

    public static int TamosActionMenu_menu_shadowRadius = 35;

    public static int TamosActionMenu_menu_shadowXOffset = 36;

    public static int TamosActionMenu_menu_shadowYOffset = 37;

    public static int TamosActionMenu_menu_showShadow = 38;

    public static int TamosRatingBar_srb_backgroundColor = 0;

    public static int TamosRatingBar_srb_borderColor = 1;

    public static int TamosRatingBar_srb_drawBorderEnabled = 2;

    public static int TamosRatingBar_srb_fillColor = 3;

    public static int TamosRatingBar_srb_gravity = 4;

    public static int TamosRatingBar_srb_isIndicator = 5;

    public static int TamosRatingBar_srb_maxStarSize = 6;

    public static int TamosRatingBar_srb_numberOfStars = 7;

    public static int TamosRatingBar_srb_pressedBackgroundColor = 8;

    public static int TamosRatingBar_srb_pressedBorderColor = 9;

    public static int TamosRatingBar_srb_pressedFillColor = 10;

    public static int TamosRatingBar_srb_pressedStarBackgroundColor = 11;

    public static int TamosRatingBar_srb_rating = 12;

    public static int TamosRatingBar_srb_starBackgroundColor = 13;

    public static int TamosRatingBar_srb_starBorderWidth = 14;

    public static int TamosRatingBar_srb_starCornerRadius = 15;

    public static int TamosRatingBar_srb_starSize = 16;

    public static int TamosRatingBar_srb_starsSeparation = 17;

    public static int TamosRatingBar_srb_stepSize = 18;

    public static int VerticalSwipeButton_inner_text_bottom_padding = 0;

    public static int VerticalSwipeButton_inner_text_bottom_text = 1;

    public static int VerticalSwipeButton_inner_text_color = 2;

    public static int VerticalSwipeButton_inner_text_size = 3;

    public static int VerticalSwipeButton_inner_text_top_padding = 4;

    public static int VerticalSwipeButton_inner_text_top_text = 5;

    public static int VerticalSwipeButton_swipe_button_background = 6;

    public static int VerticalSwipeButton_swipe_button_height = 7;

    public static int VerticalSwipeButton_swipe_button_image_icon = 8;

    public static int VerticalSwipeButton_swipe_button_padding = 9;

    public static int[] CollapsingImageBehavior = {
      2130968826
    };

    public static int[] CropImageView = {
      2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958,
      2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967,
      2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976,
      2130968977, 2130968978, 2130968979, 2130968980, 2130968981
    };

    public static int[] EmojiAutoCompleteTextView = {
      2130969072
    };

    public static int[] EmojiButton = {
      2130969072
    };

    public static int[] EmojiEditText = {
      2130969072
    };

    public static int[] EmojiMultiAutoCompleteTextView = {
      2130969072
    };

    public static int[] EmojiTextView = {
      2130969072
    };

    public static int[] MentionView = {
      2130969213, 2130969237, 2130969507, 2130969797
    };

    public static int[] ResizingText = {
      2130969701
    };

    public static int[] RippleBackground = {
      2130969686, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692
    };

    public static int[] RoundedImageView = {
      2130968711, 2130968714, 2130970051, 2130970053
    };

    public static int[] RoundedVideoView = {
      2130968710, 2130968713, 2130970050, 2130970052
    };

    public static int[] SocialViewStyle = {
      2130969798
    };

    public static int[] TamosActionButton = {
      2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134,
      2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143,
      2130969144, 2130969145
    };

    public static int[] TamosActionMenu = {
      2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519,
      2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969527, 2130969528,
      2130969529, 2130969530, 2130969531, 2130969532, 2130969533, 2130969534, 2130969535, 2130969536, 2130969537,
      2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969546,
      2130969547, 2130969548, 2130969549
    };

    public static int[] TamosRatingBar = {
      2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816,
      2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969823, 2130969824, 2130969825,
      2130969826
    };

    public static int[] VerticalSwipeButton = {
      2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969877, 2130969878, 2130969879,
      2130969880
    };

    private styleable() {}
  }

  public static final class transition {
    public static int fade = 2132148224;

    public static int slide_right = 2132148225;

    private transition() {}
  }
}
