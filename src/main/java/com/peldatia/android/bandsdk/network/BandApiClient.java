/*
 * Turns each Band Open API call into one request. A method builds the URL with BandProtocols from
 * its arguments, then starts a new SimpleJsonWorker with that URL, the caller's listener, one key
 * string and the manager's user key. Results reach the caller only through the listener. The key
 * string is the access token in every method except the bandKey overload of listBandMembers and
 * the userKey overload of profile. Apart from the BandManager, no state lasts between calls,
 * because each request gets its own worker.
 */
package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

/**
 * Band Open API 
 *
 */
public class BandApiClient {
	/**
	 * getUserKey() is called on this manager for every request rather than cached, so later calls
	 * see any change to the manager's key.
	 */
	private BandManager bandManager;

	public BandApiClient(BandManager bandManager) {
		this.bandManager = bandManager;
	}
	
	public void checkAccessToken(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.checkAccessToken(accessToken);
		// This is the pattern that the methods below repeat: URL first, then a worker created and
		// executed at once. The method returns right after execute() and hands back no value.
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void createBand(String accessToken, String name, BandJsonListener listener) {
		String url = BandProtocols.createBand(accessToken, name);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void disconnect(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.disconnect(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void getFanBand(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.getFanBand(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}

	public void getInviter(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.getInviter(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void getQuota(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.getQuota(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	/**
	 * The userKey parameter only goes into the URL. The worker still receives the manager's own
	 * user key, not the invitee's.
	 */
	public void inviteBand(String accessToken, String bandKey, String userKey, BandJsonListener listener) {
		String url = BandProtocols.inviteBand(accessToken, bandKey, userKey);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void listBandMembers(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.listBandMembers(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void listBandMembers(String accessToken, String bandKey, BandJsonListener listener) {
		String url = BandProtocols.listBandMembers(accessToken, bandKey);
		// The token still goes into the URL, but the worker's key argument is bandKey here.
		new SimpleJsonWorker(url, listener, bandKey, bandManager.getUserKey()).execute();
	}
	
	public void listBands(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.listBands(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}

	public void profile(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.profile(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	/**
	 * The worker receives userKey rather than accessToken, the same difference as the bandKey
	 * overload of listBandMembers.
	 */
	public void profile(String accessToken, String userKey, BandJsonListener listener) {
		String url = BandProtocols.profile(accessToken, userKey);
		// BandProtocols still receives both the token and the userKey to build the URL.
		new SimpleJsonWorker(url, listener, userKey, bandManager.getUserKey()).execute();
	}
	
	public void requestJoiningBand(String accessToken, String bandKey, BandJsonListener listener) {
		String url = BandProtocols.requestJoiningBand(accessToken, bandKey);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void sendInvitation(String accessToken, String userKey, String bandKey, String bandName, String message, String platformJson, BandJsonListener listener) {
		// The userKey argument is used only for the URL. platformJson is passed to BandProtocols
		// as a raw string, without being parsed here.
		String url = BandProtocols.sendInvitation(accessToken, userKey, bandKey, bandName, message, platformJson);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void sendMessage(String accessToken, String userKey, String bandKey, String bandName, String message, String platformJson, BandJsonListener listener) {
		String url = BandProtocols.sendMessage(accessToken, userKey, bandKey, bandName, message, platformJson);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void writePost(String accessToken, String bandKey, String content, String photoKey, String imageKey, String videoKey, String platformJson, BandJsonListener listener) {
		// All three media keys and platformJson go to BandProtocols unchanged. This method does
		// not check which of them are set.
		String url = BandProtocols.writePost(accessToken, bandKey, content, photoKey, imageKey, videoKey, platformJson);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
}
