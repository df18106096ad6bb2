// Stand-in for the ALML library's Base64: hands on to android.util.Base64 with the same flags.
package com.kddi.market.alml.util;

public class Base64 {

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
