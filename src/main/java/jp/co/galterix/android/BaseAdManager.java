/*
 * Holds the settings an ad SDK sends with its requests (app ID, server URL, advertising ID) and
 * derives device values from the Android Context: the default WebView user agent, whether a
 * network is up, and two random IDs. The track ID is new for each instance. The install ID is kept
 * in SharedPreferences, so every instance on one install returns the same one.
 */
package jp.co.galterix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import java.util.UUID;

public class BaseAdManager implements Constants {

	private final Context context;

	private final String appId;

	private final String serverUrl;

	private final String idfa;

	/**
	 * Random for each instance, so two managers in the same process give different track IDs.
	 */
	private final String xtid = UUID.randomUUID().toString();

	/**
	 * @param serverUrl	広告サーバのベースURL(設定値)
	 * @param idfa		広告ID(Google Play servicesから取得したものをアプリが渡す)
	 */
	public BaseAdManager(Context context, String appId, String serverUrl, String idfa) {
		this.context = context;
		this.appId = appId;
		this.serverUrl = serverUrl;
		this.idfa = idfa;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * このマネージャが発行したトラックID
	 */
	public String getXtid() {
		return xtid;
	}

	public String getUserAgent() {
		return WebSettings.getDefaultUserAgent(context);
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getIdfa() {
		return idfa;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * インストールごとのID。初回に作成してSharedPreferencesに保存する
	 */
	public synchronized String getXuniq() {
		// Synchronized on this instance, so two calls through one manager can't both find no ID
		// and store two different ones; commit writes before returning, so the next read finds it.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String xuniq = prefs.getString(PREFERENCE_XUNIQ, null);
		if (xuniq == null) {
			xuniq = UUID.randomUUID().toString();
			prefs.edit().putString(PREFERENCE_XUNIQ, xuniq).commit();
		}
		return xuniq;
	}
}
