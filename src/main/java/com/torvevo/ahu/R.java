package com.torvevo.ahu;

public final class R {
    private R() {
    }

    public static final class id {
        public static int activeCallControls = 2131361863;
        public static int addFriendButton = 2131361866;
        public static int attachmentPanel = 2131361881;
        public static int authProgress = 2131361882;
        public static int authScreen = 2131361883;
        public static int backButton = 2131361889;
        public static int accountSecurityButton = 2131361841;
        public static int changePasswordButton = 2131361932;
        public static int forgotPasswordButton = 2131362098;
        public static int settingsTransitionSnapshot = 2131362351;
        public static int blacklistButton = 2131361896;
        public static int callAcceptButton = 2131361905;
        public static int callAvatar = 2131361906;
        public static int callAvatarImage = 2131361907;
        public static int callButton = 2131361908;
        public static int callCameraButton = 2131361909;
        public static int callDuration = 2131361910;
        public static int callEndButton = 2131361911;
        public static int callMuteButton = 2131361913;
        public static int callName = 2131361914;
        public static int callRejectButton = 2131361915;
        public static int callScreen = 2131361916;
        public static int callSpeakerButton = 2131361917;
        public static int callStatus = 2131361918;
        public static int callSwitchCameraButton = 2131361919;
        public static int cameraButton = 2131361920;
        public static int cancelReplyButton = 2131361921;
        public static int chatAvatar = 2131361933;
        public static int chatAvatarImage = 2131361934;
        public static int chatMenuButton = 2131361935;
        public static int chatName = 2131361936;
        public static int chatScreen = 2131361937;
        public static int chatStatus = 2131361938;
        public static int closeImageButton = 2131361947;
        public static int closeVideoButton = 2131361948;
        public static int connectionStatus = 2131361953;
        public static int contactContent = 2131361955;
        public static int contactScroll = 2131361956;
        public static int contactsBadge = 2131361957;
        public static int contactsTab = 2131361958;
        public static int editAvatarButton = 2131362007;
        public static int editNameButton = 2131362008;
        public static int emojiButton = 2131362013;
        public static int emojiGrid = 2131362014;
        public static int emojiPanel = 2131362015;
        public static int emptyFriendsText = 2131362016;
        public static int friendList = 2131362100;
        public static int friendsScreen = 2131362101;
        public static int fullImage = 2131362103;
        public static int imageButton = 2131362129;
        public static int incomingCallControls = 2131362132;
        public static int localVideoView = 2131362153;
        public static int loginButton = 2131362154;
        public static int logoutButton = 2131362155;
        public static int mainRefresh = 2131362157;
        public static int mainSearchButton = 2131362158;
        public static int mainTitle = 2131362159;
        public static int meAvatar = 2131362185;
        public static int meAvatarImage = 2131362186;
        public static int mePanel = 2131362187;
        public static int meTab = 2131362188;
        public static int mediaContainer = 2131362189;
        public static int mediaPreview = 2131362190;
        public static int messageAvatar = 2131362192;
        public static int messageAvatarImage = 2131362193;
        public static int messageBadge = 2131362194;
        public static int messageInput = 2131362195;
        public static int messageList = 2131362196;
        public static int messageMeta = 2131362197;
        public static int messageText = 2131362198;
        public static int messagesTab = 2131362199;
        public static int moreButton = 2131362208;
        public static int myNameText = 2131362234;
        public static int myUsernameText = 2131362235;
        public static int passwordInput = 2131362281;
        public static int playOverlay = 2131362288;
        public static int profileActionsCard = 2131362293;
        public static int profileHeroCard = 2131362294;
        public static int recordButton = 2131362299;
        public static int recordingWaveform = 2131362300;
        public static int registerButton = 2131362302;
        public static int remoteVideoView = 2131362303;
        public static int replyBar = 2131362304;
        public static int replyContainer = 2131362305;
        public static int replyPreview = 2131362306;
        public static int replyText = 2131362307;
        public static int requestBadge = 2131362309;
        public static int requestList = 2131362310;
        public static int requestTitle = 2131362311;
        public static int sectionTitle = 2131362339;
        public static int selectionIndicator = 2131362342;
        public static int sendButton = 2131362344;
        public static int settingsBackButton = 2131362345;
        public static int settingsButton = 2131362346;
        public static int settingsContent = 2131362347;
        public static int settingsPageTitle = 2131362348;
        public static int settingsScreen = 2131362349;
        public static int settingsScroll = 2131362350;
        public static int typingIndicator = 2131362442;
        public static int uploadOverlay = 2131362447;
        public static int uploadProgressBar = 2131362448;
        public static int uploadProgressBox = 2131362449;
        public static int uploadProgressText = 2131362450;
        public static int uploadText = 2131362451;
        public static int usernameInput = 2131362453;
        public static int videoButton = 2131362456;
        public static int videoCallButton = 2131362457;
        public static int videoCallControls = 2131362458;
        public static int videoProgress = 2131362459;
        public static int videoView = 2131362460;
        public static int voiceButton = 2131362470;
        public static int voiceContainer = 2131362471;
        public static int voiceModeButton = 2131362472;
        public static int voiceProgress = 2131362473;
        public static int voiceSpeed = 2131362474;
        public static int voiceUnreadDot = 2131362475;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558429;
        public static int activity_image_viewer = 2131558428;
        public static int activity_video_player = 2131558430;
        public static int item_message_other = 2131558460;
        public static int item_message_self = 2131558461;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int join = 2131820682;
        public static int join_subtitle = 2131820683;
        public static int join_title = 2131820684;
        public static int message_hint = 2131820723;
        public static int nickname = 2131820786;
        public static int nickname_hint = 2131820787;
        public static int send = 2131820797;
        public static int server_address = 2131820798;
        public static int server_hint = 2131820799;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TorveVo = 2131886740;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }

    public static final class drawable {
        public static int bg_bottom_surface = 2131230845;
        public static int bg_chat_circle_button_blue = 2131230853;
        public static int bg_selection_empty = 2131230868;
        public static int bg_top_surface = 2131230871;
        public static int bg_action_row_ripple = 2131230841;
        public static int bg_attachment_tile = 2131230842;
        public static int bg_avatar = 2131230843;
        public static int bg_badge = 2131230844;
        public static int bg_bubble_other = 2131230846;
        public static int bg_bubble_self = 2131230847;
        public static int bg_call_accept = 2131230848;
        public static int bg_call_control = 2131230849;
        public static int bg_call_reject = 2131230850;
        public static int bg_call_screen = 2131230851;
        public static int bg_chat_circle_button = 2131230852;
        public static int bg_green_button = 2131230854;
        public static int bg_input = 2131230855;
        public static int bg_media_preview = 2131230856;
        public static int bg_new_friend_icon = 2131230857;
        public static int bg_primary_button = 2131230858;
        public static int bg_profile_icon_blue = 2131230859;
        public static int bg_profile_icon_dark = 2131230860;
        public static int bg_profile_icon_orange = 2131230861;
        public static int bg_profile_icon_purple = 2131230862;
        public static int bg_profile_icon_teal = 2131230863;
        public static int bg_record_button = 2131230864;
        public static int bg_reply_preview = 2131230865;
        public static int bg_room = 2131230866;
        public static int bg_secondary_button = 2131230867;
        public static int bg_surface_card = 2131230869;
        public static int bg_surface_card_tint = 2131230870;
        public static int bg_video_play = 2131230872;
        public static int bg_wechat_input = 2131230873;
        public static int ic_attachment_call = 2131230992;
        public static int ic_attachment_camera = 2131230993;
        public static int ic_attachment_clip = 2131230994;
        public static int ic_attachment_photo = 2131230995;
        public static int ic_attachment_video = 2131230996;
        public static int ic_chevron_right = 2131231003;
        public static int ic_emoji = 2131231006;
        public static int ic_keyboard = 2131231007;
        public static int ic_launcher = 2131231009;
        public static int ic_mic = 2131231013;
        public static int ic_notification = 2131231018;
        public static int ic_profile_avatar_tile = 2131231019;
        public static int ic_profile_block_tile = 2131231020;
        public static int ic_profile_device_tile = 2131231021;
        public static int ic_profile_lock_tile = 2131231022;
        public static int ic_profile_name_tile = 2131231023;
        public static int ic_profile_settings_tile = 2131231024;
        public static int ic_search = 2131231025;
        public static int ic_settings_bell = 2131231027;
        public static int ic_settings_chat = 2131231028;
        public static int ic_settings_device = 2131231029;
        public static int ic_settings_eye = 2131231030;
        public static int ic_settings_info = 2131231031;
        public static int ic_settings_lock = 2131231032;
        public static int ic_settings_media = 2131231033;
        public static int ic_settings_power = 2131231034;
        public static int ic_settings_shield = 2131231035;
        public static int ic_settings_trash = 2131231036;

        private drawable() {
        }
    }

    public static final class color {
        public static int chat_wallpaper = 2131099696;
        public static int green = 2131099761;
        public static int ink = 2131099764;
        public static int line = 2131099765;
        public static int muted = 2131100420;
        public static int paper = 2131100423;
        public static int purple = 2131100432;
        public static int purple_soft = 2131100433;
        public static int white = 2131100448;

        private color() {
        }
    }
}
