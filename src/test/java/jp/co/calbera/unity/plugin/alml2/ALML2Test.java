/*
 * Robolectric tests of the ALML2 Unity plugin. Each test gives UnityPlayer a built Activity,
 * drives the plugin through its Auth_* calls and compares the messages Unity would receive, read
 * back from the log under the tag "Unity". ALMLClient always answers with apassStatus 2, so every
 * started check is expected to end in onAuth 9 with the not-a-member message.
 */
package jp.co.calbera.unity.plugin.alml2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ALML2Test {

	private ALML2 alml2;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		alml2 = (ALML2) ALML2.instance();
	}

	@After
	public void tearDown() {
		alml2.Auth_Dispose();
	}

	private static List<String> unityMessages() {
		// The authorize reply is posted to the main looper, so the looper is run first; without
		// this the reply would not yet be logged.
		ShadowLooper.idleMainLooper();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void createReportsInitialized() {
		alml2.Auth_Create("key", "Obj");
		assertEquals(List.of("Obj onInitialized 2"), unityMessages());
	}

	@Test
	public void startReportsNotJoinedToTheLastObject() {
		alml2.Auth_Create("key", "First");
		// The reply is expected to go to the object named in the latest call, Second, while
		// onInitialized went to First.
		alml2.Auth_Start("Second");
		assertEquals(List.of("First onInitialized 2",
				"Second onAuth 9$認証エラー$auスマートパスに加入されておりません。アプリケーションを終了します。"),
				unityMessages());
	}

	@Test
	public void startWithoutCreateOrAfterDisposeReportsError() {
		// A start before any create, and a start after dispose, are both expected to report
		// 4$ERROR with no auth reply.
		alml2.Auth_Start("Obj");
		alml2.Auth_Create("key", "Obj");
		alml2.Auth_Dispose();
		alml2.Auth_Start("Obj");
		assertEquals(List.of("Obj onAuth 4$ERROR", "Obj onInitialized 2", "Obj onAuth 4$ERROR"),
				unityMessages());
	}

	@Test
	public void createAgainWhileStartIsQueuedDoesNotHang() throws Exception {
		alml2.Auth_Create("key", "Obj");
		// The calls come from a separate thread, as Unity's do. join returns only if Auth_Create
		// doesn't block while the start is pending, because the reply can't arrive until
		// unityMessages runs the main looper.
		Thread unity = new Thread(() -> {
			alml2.Auth_Start("Obj");
			alml2.Auth_Create("key", "Obj");
		});
		unity.start();
		unity.join();
		assertEquals(List.of("Obj onInitialized 2", "Obj onInitialized 2",
				"Obj onAuth 9$認証エラー$auスマートパスに加入されておりません。アプリケーションを終了します。"),
				unityMessages());
	}

	@Test
	public void parseErrorMapsCodesAndUnknownToError() {
		AuSmartAuth auth = new AuSmartAuth(null, null, null);
		assertEquals(AuSmartAuth.STATUS_ALML_CONNECT_ERROR, auth.parseError(-1));
		assertEquals(AuSmartAuth.STATUS_ALML_CAPTCHA_ERROR, auth.parseError(-9));
		assertEquals(AuSmartAuth.STATUS_ALML_MARKET_APP_DISCONNECT, auth.parseError(-98));
		// parseError also stores its result in Status, so after -99 it holds STATUS_ERROR.
		assertEquals(AuSmartAuth.STATUS_ERROR, auth.parseError(-99));
		assertEquals(AuSmartAuth.STATUS_ERROR, auth.Status);
	}

	@Test
	public void getMessageGivesUnexpectedErrorForStatusWithNoCase() {
		AuSmartAuth auth = new AuSmartAuth(null, null, null);
		// STATUS_AUTHFAIL is expected to fall through to the message for unexpected errors.
		assertEquals("予期しないエラー$予期しないエラーが発生したました。アプリケーションを終了します。",
				auth.getMessage(AuSmartAuth.STATUS_AUTHFAIL));
	}
}
