/*
 * Robolectric tests of Tracker against a local AdServer. Each test builds a manager pointing at
 * the server, tracks events and compares the request lines the server queued with the expected
 * GET. Together they fix the query fields, the chaining of _pre_xtrack to the previous xtrack, the
 * start and stop rules, offline handling, URL encoding and the shared install ID.
 */
package jp.co.galterix.android.track;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.net.ConnectivityManager;
import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private AdServer server;
	private BaseAdManager manager;
	private Tracker tracker;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		manager = new BaseAdManager(RuntimeEnvironment.getApplication(), "app1", server.getUrl(), "idfa1");
		tracker = new Tracker(manager);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String expected(String xtrack, String previous, String tevent) {
		// _xtid and _xuniq are read from the same manager, so the expected line matches whatever
		// random IDs it made. User-Agent is the manager's WebView default.
		return "GET /p/track?_app=app1&_xtid=" + manager.getXtid() + "&_xuniq=" + manager.getXuniq()
				+ "&_xtrack=" + xtrack + "&_pre_xtrack=" + previous + "&_tevent=" + tevent
				+ "&_idfa=idfa1 User-Agent: " + manager.getUserAgent();
	}

	@Test
	public void startAndTrackSendsEachRequest() throws Exception {
		tracker.start();
		tracker.track("x1", "e1");
		tracker.track("x2", "e2");
		tracker.stop();
		// The first event has no previous xtrack, so _pre_xtrack is empty; the second carries x1.
		assertEquals(expected("x1", "", "e1"), server.requests.poll(10, SECONDS));
		assertEquals(expected("x2", "x1", "e2"), server.requests.poll(10, SECONDS));
	}

	@Test
	public void startAgainStillSendsWhatWasQueued() throws Exception {
		tracker.start();
		tracker.track("x1", "e1");
		tracker.track("x2", "e2");
		// A second start() while running is expected not to drop the two URLs already queued.
		tracker.start();
		tracker.stop();
		assertEquals(expected("x1", "", "e1"), server.requests.poll(10, SECONDS));
		assertEquals(expected("x2", "x1", "e2"), server.requests.poll(10, SECONDS));
	}

	@Test
	public void trackBeforeStartOrAfterStopThrows() {
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> tracker.track("x", "e"));
		assertEquals("tracking task is not started.", e.getMessage());
		tracker.start();
		tracker.stop();
		assertThrows(IllegalStateException.class, () -> tracker.track("x", "e"));
	}

	@Test
	public void offlineSendsNothingButMovesPreviousOn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		tracker.start();
		// With no active network, x1 is expected to be dropped rather than sent, yet it still
		// becomes the previous xtrack of x2.
		shadowOf(cm).setActiveNetworkInfo(null);
		tracker.track("x1", "e1");
		shadowOf(cm).setActiveNetworkInfo(online);
		tracker.track("x2", "e2");
		tracker.stop();
		assertEquals(expected("x2", "x1", "e2"), server.requests.poll(10, SECONDS));
	}

	@Test
	public void formatUrlEncodesValuesAndXuniqIsKeptPerInstall() {
		assertEquals("/p?a=x%26y+z&b=", Util.formatUrl("/p?a={0}&b={1}", new String[] { "x&y z", null }));
		BaseAdManager other = new BaseAdManager(RuntimeEnvironment.getApplication(), "app2", "", null);
		// Different app ID and server but the same Context: the install ID comes from the shared
		// preferences file, so both managers return one value.
		assertEquals(manager.getXuniq(), other.getXuniq());
	}
}
