package nexus.billing;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black_transparent = 2131099687;
        public static int green = 2131099816;
        public static int grey_soft = 2131099819;
        public static int orange_color = 2131100484;
        public static int red_color = 2131100501;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_add = 2131231101;
        public static int ic_add_service = 2131231103;
        public static int ic_arrow_back = 2131231106;
        public static int ic_arrow_right = 2131231109;
        public static int ic_balance = 2131231117;
        public static int ic_calendar = 2131231125;
        public static int ic_cards = 2131231142;
        public static int ic_checkmark = 2131231150;
        public static int ic_default_plan = 2131231166;
        public static int ic_default_provider = 2131231167;
        public static int ic_delete = 2131231168;
        public static int ic_delete_black_24dp = 2131231169;
        public static int ic_done = 2131231176;
        public static int ic_download = 2131231179;
        public static int ic_error_outline = 2131231183;
        public static int ic_forwarding = 2131231193;
        public static int ic_id_card = 2131231202;
        public static int ic_pause = 2131231261;
        public static int ic_plan_internet = 2131231276;
        public static int ic_plan_number = 2131231277;
        public static int ic_plan_service = 2131231278;
        public static int ic_plan_verification = 2131231279;
        public static int ic_plan_warning = 2131231280;
        public static int ic_play = 2131231281;
        public static int ic_search = 2131231300;
        public static int ic_sim = 2131231310;
        public static int ic_support = 2131231318;
        public static int ic_tamos = 2131231322;
        public static int ic_voicemail = 2131231345;
        public static int select_plan_image = 2131231446;

        private drawable() {
        }
    }

    public static final class id {
        public static int menu_add = 2131362214;
        public static int plan_pager_id = 2131362320;

        private id() {
        }
    }

    public static final class menu {
        public static int profile_plan = 2131689476;

        private menu() {
        }
    }

    public static final class string {
        public static int action_asset_desc = 2131951652;
        public static int action_balance_desc = 2131951654;
        public static int action_ident_desc = 2131951664;
        public static int action_required = 2131951674;
        public static int action_support_desc = 2131951675;
        public static int activate = 2131951681;
        public static int active = 2131951682;
        public static int active_since = 2131951684;
        public static int add = 2131951686;
        public static int add_service_desc = 2131951699;
        public static int add_services = 2131951700;
        public static int all_units = 2131951709;
        public static int assets = 2131951730;
        public static int availabled = 2131951746;
        public static int back = 2131951748;
        public static int calls = 2131951793;
        public static int cancel = 2131951796;
        public static int category = 2131951799;
        public static int completed = 2131951865;
        public static int congratulations = 2131951872;
        public static int continuee = 2131951890;
        public static int country = 2131951901;
        public static int country_region = 2131951902;
        public static int custom_greetings = 2131951919;
        public static int daily = 2131951922;
        public static int data_service = 2131951927;
        public static int default_greetings = 2131951936;
        public static int delete = 2131951945;
        public static int delete_plan_desc = 2131951966;
        public static int disable_plan = 2131951997;
        public static int disabling_plan = 2131952000;
        public static int enter_your_login_and_password = 2131952049;
        public static int enter_your_phone_number = 2131952053;
        public static int error_upload_file = 2131952074;
        public static int expired = 2131952130;
        public static int forward_to_app = 2131952170;
        public static int free = 2131952174;
        public static int from = 2131952175;
        public static int greeting_name = 2131952205;
        public static int hannt_plan = 2131952215;
        public static int inactive = 2131952245;
        public static int left = 2131952279;
        public static int listen_record = 2131952286;
        public static int login_and_password_is_required = 2131952295;
        public static int max_duration = 2131952355;
        public static int mb = 2131952359;
        public static int min = 2131952373;
        public static int min_duration = 2131952375;
        public static int month_little = 2131952388;
        public static int monthly = 2131952389;
        public static int no_service_available = 2131952502;
        public static int notifications = 2131952517;
        public static int number_selection = 2131952523;
        public static int number_selection_desc = 2131952524;
        public static int numbers_not_found = 2131952526;
        public static int okay = 2131952530;
        public static int others_service = 2131952539;
        public static int packages = 2131952545;
        public static int password = 2131952550;
        public static int payment_required = 2131952565;
        public static int phone_number = 2131952577;
        public static int plan_pending = 2131952587;
        public static int plan_registered_desc = 2131952588;
        public static int plans = 2131952589;
        public static int provider = 2131952609;
        public static int rate_per_min = 2131952615;
        public static int recommended = 2131952622;
        public static int record = 2131952623;
        public static int register_plan = 2131952629;
        public static int register_profile_plan = 2131952630;
        public static int removed = 2131952644;
        public static int renews = 2131952646;
        public static int repeat = 2131952647;
        public static int req_ident = 2131952651;
        public static int request_error_repeat = 2131952653;
        public static int require_ident = 2131952657;
        public static int required_actions = 2131952658;
        public static int route_search = 2131952677;
        public static int routes = 2131952678;
        public static int save = 2131952680;
        public static int search_desc = 2131952686;
        public static int search_operator = 2131952689;
        public static int select_asset_desc = 2131952701;
        public static int select_call_plan_info = 2131952702;
        public static int select_country_desc = 2131952707;
        public static int select_did_number = 2131952709;
        public static int select_operator = 2131952717;
        public static int select_operator_desc = 2131952718;
        public static int select_plan = 2131952721;
        public static int select_plan_desc = 2131952722;
        public static int select_provider = 2131952724;
        public static int select_provider_and_register_your_profile_plan = 2131952725;
        public static int select_sms_plan_info = 2131952727;
        public static int service = 2131952756;
        public static int services = 2131952757;
        public static int set_greeting_name = 2131952764;
        public static int shw_more = 2131952781;
        public static int sms = 2131952787;
        public static int status = 2131952796;
        public static int stop = 2131952800;
        public static int subscribe = 2131952804;
        public static int suspended = 2131952809;
        public static int talk_to_support = 2131952826;
        public static int to_activate_plan_need = 2131952837;
        public static int topup_balance = 2131952842;
        public static int unavailable = 2131952890;
        public static int user_id = 2131952923;
        public static int username = 2131952927;
        public static int verification = 2131952937;
        public static int voice_mail = 2131952953;
        public static int voice_service = 2131952956;
        public static int want_activate_service = 2131952963;
        public static int want_add_service = 2131952964;
        public static int want_delete_service = 2131952965;
        public static int want_subscribe = 2131952966;
        public static int weekly = 2131952968;
        public static int yearly = 2131952984;
        public static int yes_delete = 2131952986;
        public static int you_register_plan = 2131952994;
        public static int your_tariff_plans = 2131953006;

        private string() {
        }
    }

    public static final class transition {
        public static int slide_right = 2132148225;

        private transition() {
        }
    }
}
