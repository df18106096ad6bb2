/*
 * Names shared across the SDK: log tag, preferences file and key.
 */
package jp.co.galterix.android;

/**
 * SDK内で共有する定数
 */
public interface Constants {

	String TAG = "GalterixAd";

	String PREFERENCES_NAME = "jp.co.galterix.android";

	String PREFERENCE_XUNIQ = "xuniq";
}
