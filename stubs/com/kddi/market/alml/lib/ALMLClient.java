// Stand-in for au Market's licence client, whose service nothing here serves. Like a licence
// server that can't be reached, it always refuses: each request is answered later on the main
// looper with resultCode 0, no license and apassStatus 2 (not a Smart Pass member).
package com.kddi.market.alml.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {

	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int resultCode, String license, String createTime,
				Map<String, Object> resultInfo);
	}

	/** 0 bound, -1 no ALML app, any other value a bind error; the stand-in always binds. */
	public int bind(Activity activity) {
		return 0;
	}

	public void authorizeLicense(String packageName, final IALMLClientCallback callback,
			int cacheTime, String seed) {
		final Map<String, Object> resultInfo = new HashMap<String, Object>();
		resultInfo.put("apassStatus", 2);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAuthorizeLicenseResult(0, null, null, resultInfo);
			}
		});
	}

	public void unbind() {
	}

	public void clearCache(Activity activity) {
	}
}
