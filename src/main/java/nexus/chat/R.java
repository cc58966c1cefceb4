package nexus.chat;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int en = 2131886083;
        public static int ru = 2131886097;
        public static int tg = 2131886100;
        public static int uz = 2131886101;

        private raw() {
        }
    }

    public static final class string {
        public static int action_blacklist = 2131951655;
        public static int action_change_role = 2131951656;
        public static int action_channel_image = 2131951657;
        public static int action_channel_title = 2131951658;
        public static int action_create_role = 2131951659;
        public static int action_description = 2131951660;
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
        public static int audio = 2131951732;
        public static int channel = 2131951810;
        public static int channel_photo = 2131951816;
        public static int conference_call = 2131951867;
        public static int contact = 2131951875;
        public static int contact_changed_number = 2131951876;
        public static int contact_joined = 2131951880;
        public static int contact_message = 2131951881;
        public static int created_group = 2131951905;
        public static int ended_group_call = 2131952044;
        public static int file = 2131952145;
        public static int gif = 2131952185;
        public static int group = 2131952206;
        public static int group_photo = 2131952211;
        public static int in_call = 2131952239;
        public static int in_video_call = 2131952243;
        public static int location = 2131952291;
        public static int message = 2131952365;
        public static int missed_call = 2131952381;
        public static int missed_video_call = 2131952382;
        public static int new_message = 2131952477;
        public static int out_call = 2131952540;
        public static int out_video_call = 2131952543;
        public static int payment = 2131952563;
        public static int photo = 2131952579;
        public static int started_group_call = 2131952795;
        public static int sticker = 2131952799;
        public static int transfer = 2131952853;
        public static int update_app = 2131952903;
        public static int user = 2131952921;
        public static int user_delete_account = 2131952922;
        public static int video = 2131952945;
        public static int video_conference = 2131952947;
        public static int voice = 2131952952;

        private string() {
        }
    }
}
