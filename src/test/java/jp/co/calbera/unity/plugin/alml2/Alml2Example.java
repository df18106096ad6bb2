/*
 * Runs one licence check the way Unity would: it creates and starts the check, lets the main
 * looper deliver the reply, disposes, then prints to standard output each message logged under the
 * tag "Unity". It asserts nothing.
 */
package jp.co.calbera.unity.plugin.alml2;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Unity's part: creates and starts the licence check, then prints each message Unity got.
 * Run with: mvn -q test -Dtest=Alml2Example
 */
@RunWith(RobolectricTestRunner.class)
public class Alml2Example {

	@Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ALML2 alml2 = (ALML2) ALML2.instance();
		alml2.Auth_Create("(the app's public key)", "AuthObject");
		alml2.Auth_Start("AuthObject");
		// Runs the posted authorize reply before the dispose.
		ShadowLooper.idleMainLooper();
		alml2.Auth_Dispose();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println(item.msg);
		}
	}
}
