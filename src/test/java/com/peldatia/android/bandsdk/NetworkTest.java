/*
 * Exercises each server call of BandManager after sign-in against the test API server. It checks
 * both the listener's outcome and what the server recorded: guild bands, join requests and
 * approvals, invitations, messages, posts, quota and disconnect. Other users act through callAs,
 * which gets its own token over plain HTTP, so their actions are on the server before login. The
 * last tests cover token renewal after a refused call and the error for an unreachable host.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dradabex.Larva3d.Band_Plugin;
import com.peldatia.android.bandsdk.BandConstants.ResultCode;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The server calls of BandManager, each against the API stand-in after sign-in.
 */
public class NetworkTest extends HostTestBase {

	/** Another user's own call to the stand-in, with a token issued to that user. */
	private void callAs(String user, String pathAndQuery) throws Exception {
		// Exchanges a freshly issued code for a token with the client credentials, over HTTP and
		// without going through the SDK.
		JSONObject token = get("/oauth2/token?grant_type=authorization_code&client_id=" + Band_Plugin.CLIENT_ID
				+ "&client_secret=" + Band_Plugin.CLIENT_SECRET + "&code=" + server.issueCode(user));
		String at = token.getJSONObject("result_data").getString("access_token");
		// pathAndQuery must already contain '?', since the token is appended with '&'; the call
		// must report result_code 1.
		assertEquals(1, get(pathAndQuery + "&access_token=" + at).getInt("result_code"));
	}

	private JSONObject get(String pathAndQuery) throws Exception {
		try (InputStream in = new URL(server.getBaseUrl() + pathAndQuery).openStream()) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	@Test
	public void createGuildBandReturnsKeyWithoutIdAndServerHasBandWithMe() {
		login();
		Recorder r = new Recorder();
		manager.createGuildBand("Guild", r);
		assertEquals("success", r.await());
		String band = r.data().optString("band_key");
		// The result has band_key but no band_id, and on the server the new band holds only me.
		assertFalse(r.data().has("band_id"));
		assertEquals(Arrays.asList(me), server.bandMembers(band));
	}

	@Test
	public void moveToFanBandOpensBandAppAtFanBandId() {
		// The fan band is added with no members and is the first band created in this test.
		server.setFanBand(server.addBand("Fans"));
		login();
		Recorder r = new Recorder();
		manager.moveToFanBand(plugin, r);
		assertEquals("success", r.await());
		// the stand-in gives band N the id gidN
		assertEquals("bandapp://band/gid1", shadowOf(plugin).getNextStartedActivity().getDataString());
	}

	@Test
	public void requestJoiningIsRecordedOnServer() {
		String band = server.addBand("Theirs", server.addUser("Other", true, true));
		login();
		Recorder r = new Recorder();
		manager.requestJoining(band, r);
		assertEquals("success", r.await());
		assertEquals(1, server.joinRequests.size());
		assertEquals(me, server.joinRequests.get(0).optString("from"));
		assertEquals(band, server.joinRequests.get(0).optString("band_key"));
	}

	@Test
	public void approveMemberAddsRequesterToMyBand() throws Exception {
		String other = server.addUser("Other", true, true);
		String band = server.addBand("Mine", me);
		callAs(other, "/v1/band/join_request?band_key=" + band);
		login();
		Recorder r = new Recorder();
		manager.approveMember(band, other, r);
		assertEquals("success", r.await());
		assertTrue(server.bandMembers(band).contains(other));
		// Approval both adds the requester and clears the pending request.
		assertTrue(server.joinRequests.isEmpty());
	}

	@Test
	public void getInviterGivesWhoInvitedMe() throws Exception {
		String friend = server.addUser("Friend", true, true);
		String band = server.addBand("B", friend);
		// me is replaced before login, so the session belongs to the newcomer, and the invitation
		// below is addressed to that user.
		me = server.addUser("Newcomer", false, true);
		callAs(friend, "/v1/invitation/send?user_key=" + me + "&band_key=" + band);
		login();
		Recorder r = new Recorder();
		manager.getInviter(r);
		assertEquals("success", r.await());
		assertEquals(friend, r.data().getJSONObject("inviter").getString("user_key"));
	}

	@Test
	public void writePostSendsPlatformWithMissingKeysFilled() throws Exception {
		String band = server.addBand("B", me);
		login();
		Map<String, String> platform = new HashMap<>();
		platform.put("ios", "app://x");
		Recorder r = new Recorder();
		manager.writePost(band, "hello", null, null, null, platform, r);
		assertEquals("success", r.await());
		assertTrue(r.data().has("post_key"));
		JSONObject post = server.posts.get(0);
		assertEquals("hello", post.getString("content"));
		assertEquals(band, post.getString("band_key"));
		JSONObject sent = post.getJSONObject("platform");
		assertEquals("app://x", sent.getString("ios"));
		// Only ios was given; the absent android key is sent as an empty string.
		assertEquals("", sent.getString("android"));
	}

	/** Sent only to a non-member who allows messages; the quota then shows one less. */
	@Test
	public void sendInvitationOnlyToNonMemberAndCountsInQuota() throws Exception {
		String friend = server.addUser("Friend", false, true);
		String member = server.addUser("Member", true, true);
		String band = server.addBand("B", me, member);
		login();
		Recorder r = new Recorder();
		manager.sendInvitation(friend, band, "B", "join us", null, r);
		assertEquals("success", r.await());
		JSONObject sent = server.invitations.get(0);
		assertEquals(friend, sent.getString("user_key"));
		assertEquals(band, sent.getString("band_key"));
		assertEquals("join us", sent.getString("message"));

		Recorder q = new Recorder();
		manager.getQuota(q);
		assertEquals("success", q.await());
		// One invitation sent lowers its remaining count to 9, while messages stay at 10.
		assertEquals(9, q.data().getJSONObject("invitation").getInt("remaining"));
		assertEquals(10, q.data().getJSONObject("message").getInt("remaining"));

		Recorder refused = new Recorder();
		manager.sendInvitation(member, band, "B", "join us", null, refused);
		assertEquals("error", refused.await());
		assertEquals(ResultCode.ALREADY_CONNECTED_USER.getNo(), refused.code());
		// The refused invitation to an existing member is not recorded, so the server still holds
		// one.
		assertEquals(1, server.invitations.size());
	}

	@Test
	public void sendMessageOnlyToAppMember() throws Exception {
		String member = server.addUser("Member", true, true);
		String outsider = server.addUser("Outsider", false, true);
		String band = server.addBand("B", me, member);
		login();
		Recorder r = new Recorder();
		manager.sendMessage(member, band, "B", "hi", null, r);
		assertEquals("success", r.await());
		assertEquals(member, server.messages.get(0).getString("user_key"));
		assertEquals("hi", server.messages.get(0).getString("message"));

		Recorder refused = new Recorder();
		manager.sendMessage(outsider, band, "B", "hi", null, refused);
		assertEquals("error", refused.await());
		// A user who is not an app member cannot be sent a message: the result is
		// NOT_CONNECTED_USER, and nothing more is stored.
		assertEquals(ResultCode.NOT_CONNECTED_USER.getNo(), refused.code());
		assertEquals(1, server.messages.size());
	}

	@Test
	public void disconnectMarksMeOnServerAndLogsOut() {
		login();
		Recorder r = new Recorder();
		manager.disconnect(r);
		assertEquals("success", r.await());
		assertTrue(server.isDisconnected(me));
		// Disconnect also logs out locally, leaving no access token.
		assertFalse(manager.hasAccessToken());
	}

	@Test
	public void invalidTokenIsRenewedOnceAndCallSucceeds() {
		login();
		server.expireAccessTokens(me);
		int renewals = server.requestCount("/oauth2/token");
		Recorder r = new Recorder();
		manager.disconnect(r);
		assertEquals("success", r.await());
		assertEquals(renewals + 1, server.requestCount("/oauth2/token"));
		// The first disconnect is refused because of the expired token; after one renewal it is
		// sent again, so the path is hit twice.
		assertEquals(2, server.requestCount("/v1/disconnect"));
		assertTrue(server.isDisconnected(me));
		assertFalse(manager.hasAccessToken());
	}

	@Test
	public void unreachableServerGivesNetworkError() {
		login();
		server.stop();
		Recorder r = new Recorder();
		manager.getQuota(r);
		assertEquals("error", r.await());
		// Nothing is listening, which gives NETWORK_ERROR, unlike CoreTest's reachable server with
		// a malformed reply.
		assertEquals(ResultCode.NETWORK_ERROR.getNo(), r.code());
	}
}
