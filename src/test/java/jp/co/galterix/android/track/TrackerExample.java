/*
 * Tracks two events through a Tracker against a local AdServer that prints each request it gets,
 * then waits for both requests before shutting the server down.
 */
package jp.co.galterix.android.track;

import static java.util.concurrent.TimeUnit.SECONDS;

import adserver.AdServer;
import jp.co.galterix.android.BaseAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does an app's part: tracks two events against the ad server stand-in, which prints each
 * request it gets. Run with: mvn -q test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		BaseAdManager manager = new BaseAdManager(RuntimeEnvironment.getApplication(),
				"example-app", server.getUrl(), "example-idfa");
		Tracker tracker = new Tracker(manager);
		tracker.start();
		tracker.track("top", "open");
		tracker.track("detail", "click");
		tracker.stop();
		// Each poll waits up to 10 seconds for one request. The results are discarded; the waits
		// only keep the server up until the worker has sent both.
		server.requests.poll(10, SECONDS);
		server.requests.poll(10, SECONDS);
		server.stop();
	}
}
