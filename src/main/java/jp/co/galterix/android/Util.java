/*
 * Fills numbered placeholders in a URL pattern with UTF-8 URL-encoded values.
 */
package jp.co.galterix.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Util {

	/**
	 * patternの{i}をvalues[i]のURLエンコード(UTF-8)で置き換える。nullは空文字とする
	 */
	public static String formatUrl(String pattern, String[] values) {
		for (int i = 0; i < values.length; i++) {
			String value = values[i] == null ? "" : values[i];
			try {
				// Each index replaces every occurrence of its placeholder; encoding turns a space
				// into + and & into %26, e.g. "x&y z" gives "x%26y+z".
				pattern = pattern.replace("{" + i + "}", URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return pattern;
	}
}
