// Stand-in for the API server that the SDK's BandProtocols calls (the real one can't be had here).
// It keeps its own state (users, bands, members, codes, tokens) and answers from it; used by the
// tests and the README example. Loopback only: com.sun.net.httpserver on 127.0.0.1, a free port.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BandApiStub {

	static final int INVALID_TOKEN = 211, INVALID_CLIENT = 210, NOT_MEMBER = 1002, NO_BAND = 1003, NO_USER = 1004, REFUSED = 1005;
	static final int QUOTA = 10;
	static final long ACCESS_LIFETIME = 3600;

	private static class User {
		String key, name, inviter;
		boolean appMember, messageAllowed, disconnected;
		int invitationsLeft = QUOTA, messagesLeft = QUOTA;
	}

	private static class Band {
		String key, id, name;
		boolean guild;
		final Set<String> members = new LinkedHashSet<>();
	}

	private static class Access {
		String userKey;
		long expiresAt; // millis
	}

	private static class Refresh {
		String userKey, replaces;
	}

	/** An error answer: result_code plus message. */
	private static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final String clientId, clientSecret;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Band> bands = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // unused code -> user_key
	private final Map<String, Access> accessTokens = new HashMap<>();
	private final Map<String, Refresh> refreshTokens = new HashMap<>();
	private final Map<String, Integer> counts = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int userSeq, bandSeq, codeSeq, postSeq;
	private String fanBandKey;
	private HttpServer server;
	private ExecutorService executor;

	public volatile boolean loggable = false;
	public volatile String apiMode = "REAL";

	// What was recorded, for the tests to look at.
	public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
	public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	public final List<JSONObject> invitations = new CopyOnWriteArrayList<>();
	public final List<JSONObject> joinRequests = new CopyOnWriteArrayList<>();

	public BandApiStub(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public void start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "BandApiStub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// ---- state set-up and inspection ----

	public synchronized String addUser(String name, boolean appMember, boolean messageAllowed) {
		User u = new User();
		u.key = "user" + (++userSeq);
		u.name = name;
		u.appMember = appMember;
		u.messageAllowed = messageAllowed;
		users.put(u.key, u);
		return u.key;
	}

	public synchronized String addBand(String name, String... memberUserKeys) {
		Band b = newBand(name, false);
		for (String k : memberUserKeys) {
			if (!users.containsKey(k)) {
				throw new IllegalArgumentException("unknown user " + k);
			}
			b.members.add(k);
		}
		return b.key;
	}

	public synchronized void setFanBand(String bandKey) {
		fanBandKey = bandKey;
	}

	public synchronized String issueCode(String userKey) {
		if (!users.containsKey(userKey)) {
			throw new IllegalArgumentException("unknown user " + userKey);
		}
		String code = "code" + (++codeSeq);
		codes.put(code, userKey);
		return code;
	}

	public synchronized void expireAccessTokens(String userKey) {
		accessTokens.values().removeIf(a -> a.userKey.equals(userKey));
	}

	public synchronized void revokeTokens(String userKey) {
		accessTokens.values().removeIf(a -> a.userKey.equals(userKey));
		refreshTokens.values().removeIf(r -> r.userKey.equals(userKey));
	}

	public synchronized List<String> bandMembers(String bandKey) {
		Band b = bands.get(bandKey);
		return b == null ? new ArrayList<>() : new ArrayList<>(b.members);
	}

	public synchronized boolean isDisconnected(String userKey) {
		User u = users.get(userKey);
		return u != null && u.disconnected;
	}

	public synchronized int requestCount(String path) {
		return counts.getOrDefault(path, 0);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String body;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				counts.merge(path, 1, Integer::sum);
				JSONObject answer;
				try {
					answer = dispatch(path, q);
				} catch (ApiError e) {
					answer = new JSONObject().put("result_code", e.code).put("result_data", new JSONObject().put("message", e.getMessage()));
				}
				body = answer.toString();
			}
		} catch (RuntimeException | JSONException e) {
			body = "{\"result_code\":999,\"result_data\":{\"message\":\"stub failure: " + e.toString().replace("\"", "'") + "\"}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	private JSONObject dispatch(String path, Map<String, String> q) throws ApiError, JSONException {
		switch (path) {
			case "/oauth2/token":
				return ok(token(q));
			case "/oauth2/invalidate": {
				Refresh r = refreshTokens.get(q.get("refresh_token"));
				if (r == null) {
					throw new ApiError(INVALID_TOKEN, "invalid refresh token");
				}
				if (r.replaces != null) {
					refreshTokens.remove(r.replaces);
				}
				return success();
			}
			default:
				break;
		}
		if (!path.startsWith("/v1/")) {
			throw new ApiError(REFUSED, "unknown path " + path);
		}
		String accessToken = q.get("access_token");
		Access a = accessToken == null ? null : accessTokens.get(accessToken);
		if (a == null || a.expiresAt <= System.currentTimeMillis() || users.get(a.userKey).disconnected) {
			throw new ApiError(INVALID_TOKEN, "invalid access token");
		}
		User me = users.get(a.userKey);
		switch (path) {
			case "/v1/check_token":
				return ok(new JSONObject().put("user_key", me.key).put("expires_in", Math.max(0, (a.expiresAt - System.currentTimeMillis()) / 1000)));
			case "/v1/profile": {
				String other = q.get("user_key");
				if (other != null) {
					return ok(profile(user(other)));
				}
				return ok(profile(me)).put("extra", new JSONObject().put("api_mode", apiMode).put("loggable", loggable));
			}
			case "/v1/bands": {
				JSONArray list = new JSONArray();
				for (Band b : bands.values()) {
					if (b.members.contains(me.key)) {
						list.put(new JSONObject().put("band_key", b.key).put("name", b.name).put("member_count", b.members.size()).put("is_guild_band", b.guild));
					}
				}
				return ok(new JSONObject().put("bands", list).put("expires_in", 600));
			}
			case "/v1/band/members": {
				List<Band> wanted = new ArrayList<>();
				String keys = q.get("band_key");
				if (keys == null || keys.isEmpty()) {
					for (Band b : bands.values()) {
						if (b.members.contains(me.key)) {
							wanted.add(b);
						}
					}
				} else {
					for (String k : keys.split(",")) {
						wanted.add(memberBand(me, k.trim()));
					}
				}
				JSONArray list = new JSONArray();
				for (Band b : wanted) {
					JSONArray members = new JSONArray();
					for (String k : b.members) {
						members.put(profile(users.get(k)));
					}
					list.put(new JSONObject().put("band_key", b.key).put("members", members));
				}
				return ok(new JSONObject().put("members_of_bands", list));
			}
			case "/v1/band/create": {
				Band b = newBand(q.getOrDefault("name", ""), true);
				b.members.add(me.key);
				return ok(new JSONObject().put("band_key", b.key).put("band_id", b.id));
			}
			case "/v1/fan_band": {
				Band b = fanBandKey == null ? null : bands.get(fanBandKey);
				if (b == null) {
					throw new ApiError(REFUSED, "no fan band");
				}
				return ok(new JSONObject().put("fan_band", new JSONObject().put("band_key", b.key).put("band_id", b.id).put("name", b.name)));
			}
			case "/v1/inviter":
				return ok(new JSONObject().put("inviter", me.inviter == null ? JSONObject.NULL : profile(users.get(me.inviter))));
			case "/v1/quota":
				return ok(new JSONObject()
						.put("invitation", new JSONObject().put("total", QUOTA).put("remaining", me.invitationsLeft))
						.put("message", new JSONObject().put("total", QUOTA).put("remaining", me.messagesLeft)));
			case "/v1/band/join_request": {
				Band b = band(q.get("band_key"));
				if (b.members.contains(me.key)) {
					throw new ApiError(REFUSED, "already a member");
				}
				if (findJoinRequest(me.key, b.key) == null) {
					joinRequests.add(new JSONObject().put("from", me.key).put("band_key", b.key));
				}
				return success();
			}
			case "/v1/band/approve": {
				Band b = memberBand(me, q.get("band_key"));
				JSONObject request = findJoinRequest(q.get("user_key"), b.key);
				if (request == null) {
					throw new ApiError(REFUSED, "no pending join request");
				}
				joinRequests.remove(request);
				b.members.add(request.getString("from"));
				return success();
			}
			case "/v1/invitation/send":
			case "/v1/message/send": {
				boolean invitation = path.equals("/v1/invitation/send");
				User to = user(q.get("user_key"));
				memberBand(me, q.get("band_key"));
				if (invitation ? to.appMember || !to.messageAllowed : !to.appMember || !to.messageAllowed) {
					throw new ApiError(REFUSED, invitation ? "recipient is an app member or refuses messages" : "recipient is not an app member or refuses messages");
				}
				if ((invitation ? me.invitationsLeft : me.messagesLeft) <= 0) {
					throw new ApiError(REFUSED, "quota used up");
				}
				JSONObject record = record(me, q, "user_key", "band_key", "band_name", "message", "platform");
				if (invitation) {
					me.invitationsLeft--;
					to.inviter = me.key;
					invitations.add(record);
				} else {
					me.messagesLeft--;
					messages.add(record);
				}
				return success();
			}
			case "/v1/band/post/create": {
				memberBand(me, q.get("band_key"));
				posts.add(record(me, q, "band_key", "content", "photo_key", "image_key", "video_key", "platform"));
				return ok(new JSONObject().put("post_key", "post" + (++postSeq)));
			}
			case "/v1/disconnect":
				me.disconnected = true;
				me.appMember = false;
				revokeTokens(me.key);
				return success();
			default:
				throw new ApiError(REFUSED, "unknown path " + path);
		}
	}

	/** Both grant types of /oauth2/token. */
	private JSONObject token(Map<String, String> q) throws ApiError, JSONException {
		if (!clientId.equals(q.get("client_id")) || !clientSecret.equals(q.get("client_secret"))) {
			throw new ApiError(INVALID_CLIENT, "invalid client");
		}
		String grant = q.get("grant_type");
		if ("authorization_code".equals(grant)) {
			String userKey = codes.remove(q.get("code"));
			if (userKey == null) {
				throw new ApiError(INVALID_CLIENT, "invalid code");
			}
			User u = users.get(userKey);
			if (u.disconnected) { // signing in again connects the user again
				u.disconnected = false;
				u.appMember = true;
			}
			return issueTokens(userKey, null);
		}
		if ("refresh_token".equals(grant)) {
			String old = q.get("refresh_token");
			Refresh r = old == null ? null : refreshTokens.get(old);
			if (r == null) {
				throw new ApiError(INVALID_TOKEN, "invalid refresh token");
			}
			expireAccessTokens(r.userKey);
			return issueTokens(r.userKey, old);
		}
		throw new ApiError(INVALID_CLIENT, "unsupported grant_type");
	}

	private JSONObject issueTokens(String userKey, String replaces) throws JSONException {
		Access a = new Access();
		a.userKey = userKey;
		a.expiresAt = System.currentTimeMillis() + ACCESS_LIFETIME * 1000;
		String at = "at" + hex();
		accessTokens.put(at, a);
		Refresh r = new Refresh();
		r.userKey = userKey;
		r.replaces = replaces;
		String rt = "rt" + hex();
		refreshTokens.put(rt, r);
		return new JSONObject().put("access_token", at).put("refresh_token", rt).put("expires_in", ACCESS_LIFETIME)
				.put("token_type", "bearer").put("user_key", userKey);
	}

	// ---- helpers ----

	private String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private Band newBand(String name, boolean guild) {
		Band b = new Band();
		int n = ++bandSeq;
		b.key = "band" + n;
		b.id = "gid" + n;
		b.name = name;
		b.guild = guild;
		bands.put(b.key, b);
		return b;
	}

	private User user(String key) throws ApiError {
		User u = key == null ? null : users.get(key);
		if (u == null) {
			throw new ApiError(NO_USER, "unknown user " + key);
		}
		return u;
	}

	private Band band(String key) throws ApiError {
		Band b = key == null ? null : bands.get(key);
		if (b == null) {
			throw new ApiError(NO_BAND, "unknown band " + key);
		}
		return b;
	}

	/** The band, which must exist (1003) and have the user as a member (1002). */
	private Band memberBand(User me, String key) throws ApiError {
		Band b = band(key);
		if (!b.members.contains(me.key)) {
			throw new ApiError(NOT_MEMBER, "not a member of " + key);
		}
		return b;
	}

	private JSONObject findJoinRequest(String userKey, String bandKey) {
		for (Iterator<JSONObject> it = joinRequests.iterator(); it.hasNext();) {
			JSONObject r = it.next();
			if (r.optString("from").equals(userKey) && r.optString("band_key").equals(bandKey)) {
				return r;
			}
		}
		return null;
	}

	/** "from" plus the given parameters that were sent; "platform" as a JSON object when it parses. */
	private static JSONObject record(User me, Map<String, String> q, String... names) throws JSONException {
		JSONObject o = new JSONObject().put("from", me.key);
		for (String name : names) {
			String v = q.get(name);
			if (v == null) {
				continue;
			}
			if (name.equals("platform")) {
				try {
					o.put(name, new JSONObject(v));
					continue;
				} catch (JSONException e) {
					// not an object: kept as the string it was
				}
			}
			o.put(name, v);
		}
		return o;
	}

	private static JSONObject profile(User u) throws JSONException {
		return new JSONObject().put("user_key", u.key).put("name", u.name).put("profile_image_url", "")
				.put("is_app_member", u.appMember).put("message_allowed", u.messageAllowed);
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("result_code", 1).put("result_data", data);
	}

	private static JSONObject success() throws JSONException {
		return ok(new JSONObject().put("message", "success"));
	}
}
