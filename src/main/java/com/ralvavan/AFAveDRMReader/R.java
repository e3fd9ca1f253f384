package com.ralvavan.AFAveDRMReader;

public final class R {

    public static final class drawable {
        public static final int afau_cameracapture_cancel_button = 2130837566;
        public static final int afau_cameracapture_capture_button = 2130837567;
        public static final int afau_cameracapture_gallery_button = 2130837568;
        public static final int afau_cameracapture_horizontal_arrow = 2130837569;
        public static final int afau_cameracapture_switch_button = 2130837570;
        public static final int afau_cameracapture_validate_button = 2130837571;
        public static final int afau_cameracapture_vertical_arrow = 2130837572;
        public static final int afau_clipping_button_divider_shape = 2130837573;
        public static final int afau_clipping_moveto_button = 2130837574;
        public static final int afau_clipping_save_button = 2130837575;
        public static final int afau_clipping_share_facebook_button = 2130837576;
        public static final int afau_clipping_share_mail_button = 2130837577;
        public static final int afau_clipping_share_twitter_button = 2130837578;
        public static final int afau_drop_shadow_5 = 2130837579;
        public static final int afau_popup_arrow_down = 2130837580;
        public static final int afau_popup_arrow_left = 2130837581;
        public static final int afau_popup_arrow_right = 2130837582;
        public static final int afau_popup_arrow_up = 2130837583;
        public static final int afau_rounded_rect_10 = 2130837584;
        public static final int afau_shadow15_down = 2130837585;
        public static final int afau_shadow15_left = 2130837586;
        public static final int afau_shadow15_right = 2130837587;
        public static final int afau_shadow15_up = 2130837588;
        public static final int afau_spinner_0 = 2130837589;
        public static final int afau_spinner_1 = 2130837590;
        public static final int afau_spinner_10 = 2130837591;
        public static final int afau_spinner_11 = 2130837592;
        public static final int afau_spinner_2 = 2130837593;
        public static final int afau_spinner_3 = 2130837594;
        public static final int afau_spinner_4 = 2130837595;
        public static final int afau_spinner_5 = 2130837596;
        public static final int afau_spinner_6 = 2130837597;
        public static final int afau_spinner_7 = 2130837598;
        public static final int afau_spinner_8 = 2130837599;
        public static final int afau_spinner_9 = 2130837600;
        public static final int afau_spinner_background_frame = 2130837601;
        public static final int arrow_readmore = 2130837829;
        public static final int background_waiting = 2130837830;
        public static final int button_appirator = 2130837836;
        public static final int ic_action_select_all = 2130837869;
        public static final int ic_fullscreen = 2130837872;
        public static final int ic_pause = 2130837875;
        public static final int ic_play = 2130837876;
        public static final int media_control_bar_back = 2130837893;
        public static final int media_control_bar_strech = 2130837894;
        public static final int paged_indicator_dot = 2130837895;
        public static final int paged_indicator_dot_normal = 2130837896;
        public static final int paged_indicator_dot_selected = 2130837897;
        public static final int popup_arrow_bottom = 2130837898;
        public static final int popup_arrow_left = 2130837899;
        public static final int popup_arrow_right = 2130837900;
        public static final int popup_arrow_top = 2130837901;
        public static final int popup_edges = 2130837902;
        public static final int scrollbar_handle_holo_dark = 2130837904;
        public static final int scrollbar_handle_horizontal = 2130837905;
        public static final int scrollbar_handle_vertical = 2130837906;
    }

    public static final class layout {
        public static final int appirater = 2130968636;
        public static final int media_controller = 2130968655;
        public static final int media_controller_recorder = 2130968656;
        public static final int notification_template_download = 2130968661;
        public static final int progress_layout = 2130968667;
        public static final int status_bar_progress_download_last = 2130968675;
        public static final int status_double_progress_download = 2130968676;
        public static final int status_error = 2130968677;
        public static final int status_simple = 2130968678;
    }

    public static final class color {
        public static final int afau_clipping_menubar_color = 2131689478;
        public static final int appirator_button_end_color = 2131689494;
        public static final int appirator_button_start_color = 2131689495;
        public static final int appirator_button_text_color = 2131689496;
    }

    public static final class string {
        public static final int afau_cameraview_no_camera_error = 2131296492;
        public static final int afau_cameraview_single_camera_error = 2131296493;
        public static final int afau_clipping_saved = 2131296494;
        public static final int afau_device_compatibility_error = 2131296495;
        public static final int afutils_unzip_task_progress_done = 2131296638;
        public static final int afutils_unzip_task_progress_rm_old = 2131296639;
        public static final int afutils_unzip_task_progress_unziping = 2131296640;
        public static final int annot_date_innacurate = 2131296809;
        public static final int annot_date_innacurate_please_enable_automatic_date = 2131296810;
        public static final int appirator_app_title = 2131296812;
        public static final int appirator_market_url = 2131296813;
        public static final int confirm_cancel = 2131296645;
        public static final int connection_failed = 2131296646;
        public static final int download_error = 2131296648;
        public static final int download_error_cannot_resume = 2131296649;
        public static final int download_error_device_not_found = 2131296650;
        public static final int download_error_file_already_exists = 2131296651;
        public static final int download_error_http_data_error = 2131296652;
        public static final int download_error_insufficient_space = 2131296653;
        public static final int download_error_too_many_redirects = 2131296654;
        public static final int download_error_unhandled_http_code = 2131296655;
        public static final int download_task_error_connection_lost = 2131296656;
        public static final int download_task_error_no_enough_space_sdard = 2131296657;
        public static final int download_task_error_no_space_sdard = 2131296658;
        public static final int download_task_label_download_finished = 2131296659;
        public static final int download_task_label_downloading = 2131296660;
        public static final int downloads_complete = 2131296661;
        public static final int error_connection_lost = 2131296673;
        public static final int error_no_active_connection = 2131296674;
        public static final int error_no_connection = 2131296675;
        public static final int error_not_enough_space_sdard = 2131296676;
        public static final int no = 2131296393;
        public static final int rate = 2131296301;
        public static final int rate_cancel = 2131296302;
        public static final int rate_later = 2131296303;
        public static final int rate_message = 2131296304;
        public static final int rate_title = 2131296305;
        public static final int request_send_successful = 2131296696;
        public static final int task_notif_pending_download = 2131296701;
        public static final int task_notif_pending_downloads = 2131296702;
        public static final int unzip_ioerror = 2131296704;
        public static final int unzip_task_error_cancelled = 2131296705;
        public static final int unzip_task_error_filenotfound = 2131296706;
        public static final int unzip_task_error_nospace = 2131296707;
        public static final int unzip_task_error_ziperror = 2131296708;
        public static final int utils_back = 2131296430;
        public static final int utils_cancel = 2131296709;
        public static final int utils_error = 2131296431;
        public static final int utils_extracting = 2131296710;
        public static final int utlis_error = 2131296803;
        public static final int yes = 2131296433;
    }

    public static final class bool {
        public static final int appirator_test_mode = 2131558407;
    }

    public static final class integer {
        public static final int appirator_days_before_reminding = 2131623940;
        public static final int appirator_days_until_prompt = 2131623941;
        public static final int appirator_launches_until_prompt = 2131623942;
    }

    public static final class id {
        public static final int AFDragableAnimatedGrid = 2131755008;
        public static final int caption = 2131755287;
        public static final int fullscreen = 2131755294;
        public static final int hdpi = 2131755044;
        public static final int horizontal = 2131755077;
        public static final int ldpi = 2131755045;
        public static final int mdpi = 2131755046;
        public static final int message = 2131755246;
        public static final int multiple = 2131755079;
        public static final int notifDownloadImage = 2131755304;
        public static final int notifDownloadLayout = 2131755303;
        public static final int notifDownloadProgressBar = 2131755306;
        public static final int notifDownloadSubTitle = 2131755307;
        public static final int notifDownloadTitle = 2131755305;
        public static final int notifGlobalProgressBar = 2131755338;
        public static final int notifGlobalText = 2131755337;
        public static final int notifImage = 2131755333;
        public static final int notifLayout = 2131755332;
        public static final int notifProgressBar = 2131755336;
        public static final int notifText = 2131755335;
        public static final int notifTitle = 2131755334;
        public static final int rate = 2131755247;
        public static final int rateLater = 2131755248;
        public static final int single = 2131755080;
        public static final int slash = 2131755292;
        public static final int time = 2131755293;
        public static final int time_current = 2131755289;
        public static final int vertical = 2131755078;
        public static final int xhdpi = 2131755047;
        public static final int afau_clipping_menubar_element_tag = 2131755013;
        public static final int linearLayout = 2131755316;
        public static final int linearLayout2 = 2131755317;
        public static final int progressBar1 = 2131755318;
        public static final int textView2 = 2131755319;
        public static final int cancelButton = 2131755320;
        public static final int linearLayout1 = 2131755339;
        public static final int contener = 2131755285;
        public static final int pause = 2131755286;
        public static final int time_control = 2131755288;
        public static final int layout_progress = 2131755290;
        public static final int mediacontroller_progress = 2131755291;
        public static final int contener2 = 2131755295;
        public static final int time_current2 = 2131755296;
        public static final int mediacontroller_progress2 = 2131755297;
        public static final int cancel = 2131755249;
    }

    public static final class attr {
        public static final int afDefaultSrc = 2130772009;
        public static final int afUrl = 2130772010;
        public static final int adInDensity = 2130772011;
        public static final int loadingDrawable = 2130772049;
        public static final int afDotImage = 2130772110;
        public static final int afDotSpacing = 2130772111;
        public static final int afDotCount = 2130772112;
        public static final int afOrientation = 2130772113;
        public static final int afDotType = 2130772114;
    }

    public static final class styleable {
        public static final int[] AsyncImageView = {R.attr.afDefaultSrc, R.attr.afUrl, R.attr.adInDensity};
        public static final int AsyncImageView_afDefaultSrc = 0;
        public static final int AsyncImageView_afUrl = 1;
        public static final int AsyncImageView_adInDensity = 2;
        public static final int[] DirectionalPager = {16842851, 16842852, 16842853, 16842854, 16842855, 16842856,
                16842857, 16842879, 16842960, 16842961, 16842962, 16842963, 16842964, 16842965, 16842966, 16842967,
                16842968, 16842969, 16842970, 16842971, 16842972, 16842973, 16842974, 16842975, 16842976, 16842977,
                16842978, 16842979, 16842980, 16842981, 16842982, 16842983, 16842984, 16842985, 16843071, 16843072,
                16843285, 16843286, 16843342, 16843358, 16843375, 16843379, 16843432, 16843433, 16843434};
        public static final int DirectionalPager_android_scrollbarSize = 0;
        public static final int DirectionalPager_android_scrollbarThumbHorizontal = 1;
        public static final int DirectionalPager_android_scrollbarThumbVertical = 2;
        public static final int DirectionalPager_android_scrollbarTrackHorizontal = 3;
        public static final int DirectionalPager_android_scrollbarTrackVertical = 4;
        public static final int DirectionalPager_android_scrollbarAlwaysDrawHorizontalTrack = 5;
        public static final int DirectionalPager_android_scrollbarAlwaysDrawVerticalTrack = 6;
        public static final int DirectionalPager_android_scrollbarStyle = 7;
        public static final int DirectionalPager_android_id = 8;
        public static final int DirectionalPager_android_tag = 9;
        public static final int DirectionalPager_android_scrollX = 10;
        public static final int DirectionalPager_android_scrollY = 11;
        public static final int DirectionalPager_android_background = 12;
        public static final int DirectionalPager_android_padding = 13;
        public static final int DirectionalPager_android_paddingLeft = 14;
        public static final int DirectionalPager_android_paddingTop = 15;
        public static final int DirectionalPager_android_paddingRight = 16;
        public static final int DirectionalPager_android_paddingBottom = 17;
        public static final int DirectionalPager_android_focusable = 18;
        public static final int DirectionalPager_android_focusableInTouchMode = 19;
        public static final int DirectionalPager_android_visibility = 20;
        public static final int DirectionalPager_android_fitsSystemWindows = 21;
        public static final int DirectionalPager_android_scrollbars = 22;
        public static final int DirectionalPager_android_fadingEdge = 23;
        public static final int DirectionalPager_android_fadingEdgeLength = 24;
        public static final int DirectionalPager_android_nextFocusLeft = 25;
        public static final int DirectionalPager_android_nextFocusRight = 26;
        public static final int DirectionalPager_android_nextFocusUp = 27;
        public static final int DirectionalPager_android_nextFocusDown = 28;
        public static final int DirectionalPager_android_clickable = 29;
        public static final int DirectionalPager_android_longClickable = 30;
        public static final int DirectionalPager_android_saveEnabled = 31;
        public static final int DirectionalPager_android_drawingCacheQuality = 32;
        public static final int DirectionalPager_android_duplicateParentState = 33;
        public static final int DirectionalPager_android_minWidth = 34;
        public static final int DirectionalPager_android_minHeight = 35;
        public static final int DirectionalPager_android_soundEffectsEnabled = 36;
        public static final int DirectionalPager_android_keepScreenOn = 37;
        public static final int DirectionalPager_android_isScrollContainer = 38;
        public static final int DirectionalPager_android_hapticFeedbackEnabled = 39;
        public static final int DirectionalPager_android_onClick = 40;
        public static final int DirectionalPager_android_contentDescription = 41;
        public static final int DirectionalPager_android_scrollbarFadeDuration = 42;
        public static final int DirectionalPager_android_scrollbarDefaultDelayBeforeFade = 43;
        public static final int DirectionalPager_android_fadeScrollbars = 44;
        public static final int[] DwiinaarAsyncImageView = {R.attr.loadingDrawable};
        public static final int DwiinaarAsyncImageView_loadingDrawable = 0;
        public static final int[] PageIndicator = {R.attr.afDotImage, R.attr.afDotSpacing, R.attr.afDotCount, R.attr.afOrientation, R.attr.afDotType};
        public static final int PageIndicator_afDotImage = 0;
        public static final int PageIndicator_afDotSpacing = 1;
        public static final int PageIndicator_afDotCount = 2;
        public static final int PageIndicator_afOrientation = 3;
        public static final int PageIndicator_afDotType = 4;
    }

    public static final class anim {
        public static final int afau_appear = 2131034122;
        public static final int afau_fade_in = 2131034123;
        public static final int afau_fade_out = 2131034124;
        public static final int afau_pushdown_in = 2131034125;
        public static final int afau_pushdown_out = 2131034126;
        public static final int afau_pushleft_in = 2131034127;
        public static final int afau_pushleft_out = 2131034128;
        public static final int afau_pushright_in = 2131034129;
        public static final int afau_pushright_out = 2131034130;
        public static final int afau_pushup_in = 2131034131;
        public static final int afau_pushup_out = 2131034132;
        public static final int afau_rotation = 2131034133;
        public static final int afau_spinner_indeterminate_anim = 2131034134;
    }

    public static final class style {
        public static final int ForceDialogThemeSelector = 2131492885;
        public static final int NotificationText = 2131492987;
        public static final int NotificationTitle = 2131492988;
        public static final int appiratorButton = 2131493194;
    }
}
