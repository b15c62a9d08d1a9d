package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

/**
 * Band Open API 
 *
 */
public class BandApiClient {
	private BandManager bandManager;

	public BandApiClient(BandManager bandManager) {
		this.bandManager = bandManager;
	}
	
	/**
	 * Every call builds the URL first, then starts a new worker with the user key read from
	 * bandManager at that moment. A later key change affects only later calls. A null bandManager
	 * fails here, not in the constructor.
	 */
	public void checkAccessToken(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.checkAccessToken(accessToken);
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
	
	public void inviteBand(String accessToken, String invitationKey, String accessTokenOfInvitour, BandJsonListener listener) {
		String url = BandProtocols.inviteBand(accessToken, invitationKey, accessTokenOfInvitour);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	public void listBandMembers(String accessToken, BandJsonListener listener) {
		String url = BandProtocols.listBandMembers(accessToken);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	/**
	 * Unlike the single-argument overload, the worker gets bandKey rather than accessToken as its
	 * third argument. Keep this pairing if the overloads are merged.
	 */
	public void listBandMembers(String accessToken, String bandKey, BandJsonListener listener) {
		String url = BandProtocols.listBandMembers(accessToken, bandKey);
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
	 * The worker receives user_key rather than accessToken, the same difference as the bandKey
	 * overload of listBandMembers.
	 */
	public void profile(String accessToken, String user_key, BandJsonListener listener) {
		String url = BandProtocols.profile(accessToken, user_key);
		new SimpleJsonWorker(url, listener, user_key, bandManager.getUserKey()).execute();
	}
	
	public void requestJoingBand(String accessToken, String bandKey, BandJsonListener listener) {
		String url = BandProtocols.requestJoingBand(accessToken, bandKey);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	/**
	 * time and scheduleKey are passed through as strings with no check here. Any formatting
	 * happens in BandProtocols.
	 */
	public void sendInvitation(String accessToken, String recipientsUserKey, String message, String time, String bandKey, String scheduleKey, BandJsonListener listener) {
		String url = BandProtocols.sendInvitation(accessToken, recipientsUserKey, message, time, bandKey, scheduleKey);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	/**
	 * The local is url_ because the parameter url is already taken and is passed on to the
	 * protocol as a request value.
	 */
	public void sendMessage(String accessToken, String recipientsUserKey, String text, String attachphoto, String attachUrl, String url, BandJsonListener listener) {
		String url_ = BandProtocols.sendMessage(accessToken, recipientsUserKey, text, attachphoto, attachUrl, url);
		new SimpleJsonWorker(url_, listener, accessToken, bandManager.getUserKey()).execute();
	}
	
	/**
	 * sendPush and openOption are strings, not booleans or enums, so callers must supply exactly
	 * what BandProtocols expects.
	 */
	public void writePost(String accessToken, String bandKey, String content, String photoKey, String openOption, String sendPush, String pushMessage, BandJsonListener listener) {
		String url = BandProtocols.writePost(accessToken, bandKey, content, photoKey, openOption, sendPush, pushMessage);
		new SimpleJsonWorker(url, listener, accessToken, bandManager.getUserKey()).execute();
	}
}
