package com.rennenor.smartglass.constants;

import android.os.Environment;

public class Constants {

	// Where downloaded magazines are saved while external storage is mounted.
	public static final String PDF_LOCAL_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/SmartGlass/";

	// The magazine server; the system property smartglass.server points it elsewhere.
	public static String SERVER_URL = System.getProperty("smartglass.server",
			"http://localhost:8080");
}
