package com.netease.transcoding;

public final class R {
	private R() {}

	public static final class drawable {
		public static final int ic_action_search = 2131165400;
		public static final int ic_launcher = 2131165404;
		public static final int ic_switch_camera = 2131165405;
		public static final int lookup_amatorka = 2131165420;

		private drawable() {}
	}

	public static final class raw {
		 public static final int amaro = 2131492864;
		 public static final int antique = 2131492865;
		 public static final int beauty = 2131492866;
		 public static final int blackcat = 2131492867;
		 public static final int brannan = 2131492868;
		 public static final int brooklyn = 2131492869;
		 public static final int calm = 2131492870;
		 public static final int cool = 2131492871;
		 public static final int crayon = 2131492872;
		 public static final int earlybird = 2131492873;
		 public static final int emerald = 2131492874;
		 public static final int evergreen = 2131492875;
		 public static final int freud = 2131492876;
		 public static final int healthy = 2131492877;
		 public static final int hefe = 2131492878;
		 public static final int hudson = 2131492879;
		 public static final int inkwell = 2131492880;
		 public static final int kevin_new = 2131492881;
		 public static final int latte = 2131492882;
		 public static final int lomo = 2131492883;
		 public static final int lookup_amatorka = 2131492884;
		 public static final int n1977 = 2131492885;
		 public static final int nashville = 2131492886;
		 public static final int nostalgia = 2131492887;
		 public static final int pixar = 2131492888;
		 public static final int rise = 2131492889;
		 public static final int romance = 2131492890;
		 public static final int sakura = 2131492891;
		 public static final int sierra = 2131492892;
		 public static final int sketch = 2131492893;
		 public static final int skinwhiten = 2131492894;
		 public static final int suger_tablets = 2131492895;
		 public static final int sunrise = 2131492896;
		 public static final int sunset = 2131492897;
		 public static final int sutro = 2131492898;
		 public static final int sweets = 2131492899;
		 public static final int tender = 2131492900;
		 public static final int toaster2_filter_shader = 2131492901;
		 public static final int tone_cuver_sample = 2131492902;
		 public static final int valencia = 2131492903;
		 public static final int walden = 2131492904;
		 public static final int warm = 2131492905;
		 public static final int whitecat = 2131492906;
		 public static final int xproii_filter_shader = 2131492907;

		private raw() {}
	}

}
