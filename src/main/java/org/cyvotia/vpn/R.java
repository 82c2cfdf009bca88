package org.cyvotia.vpn;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int primary_accent = 0x7f020007;

    public static int primary_dark = 0x7f020008;

    public static int purple_200 = 0x7f020009;

    public static int purple_500 = 0x7f02000a;

    public static int purple_700 = 0x7f02000b;

    public static int teal_200 = 0x7f02000c;

    public static int teal_700 = 0x7f02000d;

    public static int white = 0x7f020010;

    private color() {}
  }

  public static final class drawable {
    public static int ic_apps = 0x7f030000;

    public static int ic_instagram = 0x7f030007;

    public static int ic_logs = 0x7f030008;

    public static int ic_splash_logo = 0x7f030009;

    public static int ic_support = 0x7f03000a;

    public static int ic_telegram = 0x7f03000b;

    public static int ic_whatsapp = 0x7f03000c;

    public static int ic_youtube = 0x7f03000d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f050000;

    public static int ic_launcher_round = 0x7f050001;

    private mipmap() {}
  }

  public static final class string {
    public static int active_configuration = 0x7f060000;

    public static int add_server_action = 0x7f060001;

    public static int add_server_hint = 0x7f060002;

    public static int add_server_title = 0x7f060003;

    public static int app_name = 0x7f060005;

    public static int apps_btn_cancel = 0x7f060006;

    public static int apps_btn_protect = 0x7f060007;

    public static int apps_btn_save = 0x7f060008;

    public static int apps_config_label = 0x7f060009;

    public static int apps_loading = 0x7f06000a;

    public static int apps_search = 0x7f06000b;

    public static int apps_show_system = 0x7f06000c;

    public static int apps_title = 0x7f06000d;

    public static int btn_cancel = 0x7f060012;

    public static int btn_copy_all = 0x7f060013;

    public static int btn_delete = 0x7f060014;

    public static int btn_import_clipboard = 0x7f060015;

    public static int btn_save = 0x7f060016;

    public static int btn_update = 0x7f060017;

    public static int hint_add_server = 0x7f060046;

    public static int hint_imported = 0x7f060047;

    public static int hint_select_server = 0x7f060048;

    public static int hint_sub_detected = 0x7f060049;

    public static int hint_updating = 0x7f06004a;

    public static int last_session = 0x7f06004d;

    public static int logs_title = 0x7f06004e;

    public static int onboarding_apps_msg = 0x7f060054;

    public static int onboarding_btn_allow = 0x7f060055;

    public static int onboarding_btn_back = 0x7f060056;

    public static int onboarding_mode_full = 0x7f060057;

    public static int onboarding_mode_full_desc = 0x7f060058;

    public static int onboarding_mode_smart = 0x7f060059;

    public static int onboarding_mode_smart_desc = 0x7f06005a;

    public static int onboarding_subtitle = 0x7f06005b;

    public static int onboarding_title_apps = 0x7f06005c;

    public static int onboarding_title_config = 0x7f06005d;

    public static int settings_label_spb = 0x7f060062;

    public static int settings_label_sub_url = 0x7f060063;

    public static int settings_smart_mode_subtitle = 0x7f060064;

    public static int settings_smart_mode_title = 0x7f060065;

    public static int settings_tab_sub = 0x7f060066;

    public static int settings_title = 0x7f060067;

    public static int stat_connect = 0x7f060069;

    public static int stat_data = 0x7f06006a;

    public static int stat_uptime = 0x7f06006b;

    public static int status_connected = 0x7f06006d;

    public static int status_connecting = 0x7f06006e;

    public static int status_failed = 0x7f06006f;

    public static int status_idle = 0x7f060070;

    public static int status_stop_connection_first = 0x7f060071;

    public static int status_switching_server = 0x7f060072;

    public static int subscription_auto_update_hours = 0x7f060073;

    public static int subscription_contact_us = 0x7f060074;

    public static int subscription_expired = 0x7f060075;

    public static int subscription_expires = 0x7f060076;

    public static int subscription_remove = 0x7f060077;

    public static int subscription_remove_confirm = 0x7f060078;

    public static int subscription_removed = 0x7f060079;

    public static int subscription_title = 0x7f06007a;

    public static int subscription_unlimited = 0x7f06007b;

    public static int subscription_update_failed = 0x7f06007c;

    public static int subscription_updated = 0x7f06007d;

    public static int trust_btn_settings = 0x7f060090;

    public static int trust_msg = 0x7f060091;

    public static int trust_title = 0x7f060092;

    public static int update_available = 0x7f060093;

    public static int update_btn_download = 0x7f060094;

    public static int update_btn_later = 0x7f060095;

    public static int update_status_downloading = 0x7f060096;

    public static int update_status_error = 0x7f060097;

    public static int update_version = 0x7f060098;

    private string() {}
  }

  public static final class style {
    public static int Theme_Ingria = 0x7f0a0008;

    public static int Theme_Ingria_Starting = 0x7f0a0009;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {}
  }
}
