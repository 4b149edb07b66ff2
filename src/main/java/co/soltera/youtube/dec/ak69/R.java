package co.soltera.youtube.dec.ak69;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
	}
	public static final class bool {
		public static final int ga_autoActivityTracking=0x7f050000;
		public static final int ga_reportUncaughtExceptions=0x7f050001;
	}
	public static final class drawable {
		public static final int back=0x7f020000;
		public static final int back_on=0x7f020001;
		public static final int bg_tile=0x7f020002;
		public static final int button_back=0x7f020003;
		public static final int button_next=0x7f020004;
		public static final int button_play=0x7f020005;
		public static final int ic_action_search=0x7f020006;
		public static final int ic_launcher=0x7f020007;
		public static final int icon96=0x7f020008;
		public static final int next=0x7f020009;
		public static final int next_on=0x7f02000a;
		public static final int play=0x7f02000b;
		public static final int play_on=0x7f02000c;
		public static final int seekprogress=0x7f02000d;
		public static final int stop=0x7f02000e;
		public static final int stop_on=0x7f02000f;
		public static final int thumb=0x7f020010;
		public static final int thumbskin=0x7f020011;
		public static final int thumbskin_focus=0x7f020012;
	}
	public static final class id {
		public static final int duraion=0x7f080004;
		public static final int loader=0x7f080005;
		public static final int message=0x7f080001;
		public static final int position=0x7f080002;
		public static final int progressBar=0x7f080007;
		public static final int seekbar=0x7f080003;
		public static final int surface=0x7f080000;
		public static final int webview=0x7f080006;
	}
	public static final class integer {
		public static final int app_seq=0x7f060000;
	}
	public static final class layout {
		public static final int activity_main=0x7f030000;
		public static final int activity_recommend=0x7f030001;
		public static final int activity_webview=0x7f030002;
		public static final int surface=0x7f030003;
	}
	public static final class string {
		public static final int app_name=0x7f040001;
		public static final int ga_trackingId=0x7f040000;
		public static final int rep_message=0x7f040003;
		public static final int rep_title=0x7f040002;
	}
	public static final class style {
		public static final int AppTheme=0x7f070000;
	}
}
