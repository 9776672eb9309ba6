package com.torvenia.ghostmatch3.resources;

public final class R {
	private R() {}

	public static final class string {
		public static final int google_app_id=                  0x7f0d0053;
		public static final int default_web_client_id=          0x7f0d004d;

		public static final int firebase_database_url=          0x7f0d004f;

		public static final int google_api_key=                 0x7f0d0052;
		public static final int google_crash_reporting_api_key= 0x7f0d0054;

		public static final int google_storage_bucket=          0x7f0d0055;

		public static final int gcm_defaultSenderId=            0x7f0d0051;

		public static final int project_id=                     0x7f0d005c;
		public static final int app_name=                       0x7f0d001f;
		public static final int bundle_name=                         0x7f0d0022;

		private string() {}
	}

	public static final class style {
		public static final int NotificationText=                0x7f0e00be;
		public static final int NotificationTitle=               0x7f0e00bf;

		private style() {}
	}

	public static final class drawable {
		public static final int ic_large_notify=                 0x7f070092;
		public static final int ic_stat_notify=                0x7f070094;

		private drawable() {}
	}

	public static final class raw {
		public static final int notifications=                   0x7f0c0000;

		private raw() {}
	}
}
