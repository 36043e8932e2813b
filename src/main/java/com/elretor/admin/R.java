package com.elretor.admin;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static final int ic_launcher_background = 0x7f0700a0;
		public static final int ic_launcher_foreground = 0x7f0700a1;
		public static final int elretor = 0x7f0700f4;
		public static final int pause_button = 0x7f0700f5;
		public static final int play_button = 0x7f0700f7;
		public static final int agastya = 0x7f070072;
		public static final int arastu = 0x7f070073;
		public static final int ayati = 0x7f070076;
		public static final int bhashyam = 0x7f070077;
		public static final int cognizant = 0x7f070080;
		public static final int edify_logo = 0x7f070099;
		public static final int excellencia = 0x7f07009a;
		public static final int ic_launcher = 0x7f07009f;
		public static final int ic_notification = 0x7f0700a9;
		public static final int kle = 0x7f0700aa;
		public static final int ligadepatil = 0x7f0700ab;
		public static final int metamind = 0x7f0700be;
		public static final int miity = 0x7f0700bf;
		public static final int motion = 0x7f0700c0;
		public static final int neutrinoacademy = 0x7f0700e7;
		public static final int pinegrove = 0x7f0700f6;
		public static final int progressbar = 0x7f0700f8;
		public static final int sanskriti = 0x7f0700f9;
		public static final int srclg = 0x7f0700fa;
		public static final int srgroup = 0x7f0700fb;
		public static final int sriabhida_attapur = 0x7f0700fc;
		public static final int sriabhidakp = 0x7f0700fd;
		public static final int sundar = 0x7f0700fe;
		public static final int tirumala_mini = 0x7f070100;
		public static final int turito = 0x7f070103;
		public static final int valleyoak = 0x7f070104;
		public static final int viitjee = 0x7f070105;
		public static final int vijna = 0x7f070106;
		public static final int vinners_logo = 0x7f070107;
		public static final int ybrant = 0x7f070108;
	}

	public static final class color {
		private color() {}

		public static final int purple_200 = 0x7f05025e;
		public static final int purple_500 = 0x7f05025f;
		public static final int purple_700 = 0x7f050260;
		public static final int teal_200 = 0x7f05026d;
		public static final int teal_700 = 0x7f05026e;
		public static final int black = 0x7f050021;
		public static final int white = 0x7f050273;
		public static final int ic_launcher_background = 0x7f05006c;
		public static final int elretor_notification_color = 0x7f050255;
	}

	public static final class layout {
		private layout() {}

		public static final int activity_camera = 0x7f0b001c;
		public static final int activity_camera_x = 0x7f0b001d;
		public static final int activity_jee_adv = 0x7f0b001e;
		public static final int activity_main = 0x7f0b001f;
		public static final int activity_web_view = 0x7f0b0020;
	}

	public static final class mipmap {
		private mipmap() {}

		public static final int ic_launcher = 0x7f0d0000;
		public static final int ic_launcher_round = 0x7f0d0002;
		public static final int ic_launcher_foreground = 0x7f0d0001;
	}

	public static final class string {
		private string() {}

		public static final int app_name = 0x7f10001c;
		public static final int google_app_id = 0x7f100049;
		public static final int gcm_defaultSenderId = 0x7f100047;
		public static final int google_crash_reporting_api_key = 0x7f10004a;
		public static final int google_storage_bucket = 0x7f10004b;
		public static final int default_web_client_id = 0x7f10003f;
		public static final int google_api_key = 0x7f100048;
		public static final int project_id = 0x7f1000b2;
		public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f10002a;
	}

	public static final class style {
		private style() {}

		public static final int Theme_ElretorAdmin = 0x7f11024d;
	}

	public static final class xml {
		private xml() {}

		public static final int backup_rules = 0x7f130000;
		public static final int data_extraction_rules = 0x7f130001;
		public static final int network_security_config = 0x7f130002;
	}

	public static final class id {
		private id() {}

		public static final int collegeLogo = 0x7f08007e;
		public static final int compose_view = 0x7f080080;
		public static final int compose_view_x = 0x7f080082;
		public static final int progressBar = 0x7f080167;
		public static final int swiperefresh = 0x7f0801b2;
		public static final int trans_view = 0x7f0801d9;
		public static final int webview = 0x7f0801f0;
	}
}
