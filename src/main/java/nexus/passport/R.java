package nexus.passport;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_button_border = 2131230870;
        public static int camera_rectangle = 2131230895;
        public static int ic_arrow_back = 2131231106;
        public static int ic_arrow_down = 2131231108;
        public static int ic_arrow_right = 2131231109;
        public static int ic_arrow_up = 2131231110;
        public static int ic_id_card = 2131231202;
        public static int ic_id_card_back = 2131231203;
        public static int ic_info_black_24dp = 2131231207;
        public static int ic_old_passport = 2131231253;
        public static int ic_pass_camera = 2131231257;
        public static int ic_passports = 2131231258;
        public static int ic_selfie = 2131231304;
        public static int ic_ttk = 2131231330;
        public static int ic_welcome1 = 2131231354;
        public static int location_dialog_img1 = 2131231359;
        public static int location_dialog_img2 = 2131231360;
    }

    public static final class id {
        private id() {
        }

        public static int verify_fragment_id = 2131362491;
    }

    public static final class string {
        private string() {
        }

        public static int approved = 2131951726;
        public static int auto_renew = 2131951741;
        public static int birthdate = 2131951751;
        public static int cancel = 2131951796;
        public static int close = 2131951840;
        public static int continue_text = 2131951889;
        public static int could_not_recognize = 2131951900;
        public static int country = 2131951901;
        public static int doc_type = 2131952006;
        public static int edit_passport_title = 2131952024;
        public static int eligable = 2131952026;
        public static int error = 2131952058;
        public static int error_on_upload_passport = 2131952069;
        public static int error_save_data = 2131952071;
        public static int error_take_pic = 2131952073;
        public static int expired_date = 2131952131;
        public static int failed_save_location = 2131952138;
        public static int female = 2131952144;
        public static int file_take_location = 2131952148;
        public static int finish_verification = 2131952159;
        public static int first_name_no = 2131952162;
        public static int first_page_pass_desc = 2131952163;
        public static int gender = 2131952178;
        public static int gps_off = 2131952204;
        public static int hide = 2131952221;
        public static int in_progress = 2131952242;
        public static int info = 2131952248;
        public static int last_name_no = 2131952273;
        public static int level = 2131952280;
        public static int loc_dialog_info = 2131952288;
        public static int loc_dialog_info2 = 2131952289;
        public static int male = 2131952327;
        public static int middle_name = 2131952372;
        public static int min_count = 2131952374;
        public static int more_info = 2131952393;
        public static int mrz_error = 2131952394;
        public static int neww = 2131952480;
        public static int next = 2131952481;
        public static int not_sent = 2131952511;
        public static int not_verified = 2131952512;
        public static int ok = 2131952529;
        public static int once_again = 2131952532;
        public static int open_settings = 2131952534;
        public static int operator_notes = 2131952535;
        public static int pay = 2131952561;
        public static int pending = 2131952568;
        public static int pending_warning = 2131952569;
        public static int permission_denied = 2131952572;
        public static int rejected = 2131952638;
        public static int repeat = 2131952647;
        public static int request_error_repeat = 2131952653;
        public static int request_more_docs = 2131952654;
        public static int resend_document = 2131952659;
        public static int second_page_pass_desc = 2131952695;
        public static int select_gender = 2131952713;
        public static int selfie_desc = 2131952731;
        public static int send = 2131952732;
        public static int send_document = 2131952736;
        public static int sent_data = 2131952752;
        public static int seria_pass_number = 2131952753;
        public static int start = 2131952793;
        public static int status = 2131952796;
        public static int storage_camera_permission = 2131952801;
        public static int surname = 2131952808;
        public static int take_picture = 2131952825;
        public static int upload = 2131952909;
        public static int validity = 2131952936;
        public static int verification = 2131952937;
        public static int verify_finish_desc = 2131952940;
        public static int you_verified = 2131952997;
        public static int your_application_waiting = 2131952999;
    }
}
