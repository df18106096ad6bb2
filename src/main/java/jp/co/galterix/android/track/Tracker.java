/*
 * Builds tracking URLs from identifiers supplied by BaseAdManager and hands them to a
 * TrackTaskThread for sending. start() must run before track(), which throws IllegalStateException
 * otherwise. stop() ends the thread and clears xtid. Each call to track remembers its xtrack, so
 * the next URL can report it as the previous value.
 */
package jp.co.galterix.android.track;

import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Constants;
import jp.co.galterix.android.Util;

public class Tracker implements Constants {

	private TrackTaskThread taskThread;

	private BaseAdManager baseAdmanager;

	private String xtid = null;

	private String appId = null;

	private String xtrack;

	private String xuniq = null;
	
	public Tracker(final BaseAdManager baseAdmanager) {
		this.baseAdmanager = baseAdmanager;
		this.xtrack = "";
		this.appId = baseAdmanager.getAppId();
	}

	/**
	 * xtidを取得し、トラッキングスレッドを開始する
	 */
	public void start() {
		xtid = baseAdmanager.getXtid();
		// Calling start() again lets the running thread send what it has queued, then end.
		if (taskThread != null) {
			taskThread.stopTask();
		}
		taskThread = new TrackTaskThread(baseAdmanager.getUserAgent(), baseAdmanager);
        taskThread.start();
	}
	
	/**
	 * トラッキングを行う
	 */
	public void track(String xtrack , String tevent) {
		if (xtid == null) {
			throw new IllegalStateException(
					"tracking task is not started.");
		}

		// The previous value is the last call's xtrack, and it is empty on the first call. For
		// example, track("a","e1") and then track("b","e2") gives _xtrack=b&_pre_xtrack=a.
		String url = baseAdmanager.getServerUrl() + getTrackingUrl(xtid, xtrack , this.xtrack ,tevent);
		this.xtrack = xtrack;

		// When there is no connection, the URL is dropped, but this.xtrack has already been
		// updated.
		if (baseAdmanager.isConnected())
			taskThread.track(url);
	}

	public void stop() {
		taskThread.stopTask();
		taskThread = null;
		xtid = null;
	}

	/**
	 * トラッキングURLの作成
	 * @param xtid		トラックID
	 * @param tevent	トラックイベント
	 */
	public String getTrackingUrl(String xtid , String xtrack , String previous , String tevent) {
		// Fetched again for every URL and also kept in the field.
		xuniq = baseAdmanager.getXuniq();
		return Util.formatUrl("/p/track?_app={0}&_xtid={1}&_xuniq={2}&_xtrack={3}&_pre_xtrack={4}&_tevent={5}&_idfa={6}",
            new String[] { appId , xtid, xuniq, xtrack , previous , tevent , baseAdmanager.getIdfa() });
	}

	public String getXtid() {
		return xtid;
	}

}
