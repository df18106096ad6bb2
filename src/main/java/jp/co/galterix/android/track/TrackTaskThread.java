/*
 * Sends queued tracking URLs one at a time on a worker thread of its own. track() only enqueues,
 * and run() takes URLs in arrival order and sends a GET with the given User-Agent for each.
 * stopTask() queues an end marker, so the worker sends everything queued before it and then exits.
 * The Thread is fixed for the instance, so a second start() throws, as with any Thread.
 */
package jp.co.galterix.android.track;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Constants;

/**
 * キューに入ったトラッキングURLをワーカースレッドで順に送信する
 */
class TrackTaskThread implements Runnable, Constants {

	/** stopTask()がキューの最後に置く終了の印(参照で比較する) */
	private static final String END = new String("");

	private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

	private final Thread thread = new Thread(this, "TrackTaskThread");

	private final String userAgent;

	public TrackTaskThread(String userAgent, BaseAdManager baseAdManager) {
		this.userAgent = userAgent;
	}

	public void start() {
		thread.start();
	}

	public void track(String url) {
		queue.add(url);
	}

	/**
	 * キュー済みのURLを送信してから終了する
	 */
	public void stopTask() {
		queue.add(END);
	}

	@Override
	public void run() {
		try {
			// The marker is compared by identity, so a queued empty URL that is not END itself is
			// still sent.
			for (String url = queue.take(); url != END; url = queue.take()) {
				send(url);
			}
		} catch (InterruptedException e) {
			// 割り込まれたら終了する
		}
	}

	private void send(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("User-Agent", userAgent);
			try {
				// getResponseCode sends the request; a code other than 200 is only logged and
				// never retried.
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "track failed: " + code + " " + url);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "track failed: " + url, e);
		}
	}
}
