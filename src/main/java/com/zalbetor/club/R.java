package com.zalbetor.club;

public final class R {
  private R() {}
  public static final class drawable { public static int app_icon = 2130968576; public static int notification_icon = 2130968605; private drawable() {} }
  public static final class string { public static int gcm_defaultSenderId = 2131296275; public static int google_api_key = 2131296276; public static int google_app_id = 2131296277; public static int google_crash_reporting_api_key = 2131296278; public static int project_id = 2131296279; private string() {} }
  public static final class style { public static int AppTheme = 2131361792; private style() {} }
}
