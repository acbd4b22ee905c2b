// Replacement for the app's own HTTP backend (not to be had here): a small working server on
// 127.0.0.1 that keeps its data in memory and serves the functions the app calls under getdata,
// newdata, updatedata and logdata, plus stored uploads and placeholder art under images/.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class CooServer implements HttpHandler {

	/** Rows of one table, each a JSON object with the keys the app reads. */
	public static class Table {
		final String mIdKey;
		int mNextId = 1;
		public final List<JSONObject> mRows = new ArrayList<>();

		Table(String zIdKey) {
			mIdKey = zIdKey;
		}

		JSONObject insert(JSONObject zRow) throws JSONException {
			if (mIdKey != null)
				zRow.put(mIdKey, mNextId++);
			mRows.add(zRow);
			return zRow;
		}

		public List<JSONObject> where(Predicate<JSONObject> zTest) {
			return mRows.stream().filter(zTest).collect(Collectors.toList());
		}

		public JSONObject get(long zId) {
			return first(r -> r.optLong(mIdKey) == zId);
		}

		public JSONObject first(Predicate<JSONObject> zTest) {
			return mRows.stream().filter(zTest).findFirst().orElse(null);
		}

		void delete(Predicate<JSONObject> zTest) {
			mRows.removeIf(zTest);
		}
	}

	static final int PAGE = 20;
	static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\""), PART_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	/** Multipart text fields that the app URL-encodes before sending (all but updategroup's). */
	static final List<String> ENCODED = Arrays.asList("postername", "posterpic", "datastring", "message", "sendername",
			"senderpic", "name", "description", "firstname", "lastname", "email", "knownas", "password");

	public final Table mUsers = new Table("idusers"), mGroups = new Table("idgroups"), mMembers = new Table(null),
			mPermissions = new Table("idpermissions"), mPosts = new Table("idposts"), mMessages = new Table("idmessages"),
			mCalendar = new Table("idcalendar"), mCalendarsync = new Table("idcalendarsync"), mInvites = new Table(null),
			mReports = new Table(null), mLogs = new Table(null), mPasswordrequests = new Table(null);
	public final Map<String, byte[]> mImages = new HashMap<>();
	/** Each request's method and URL, as a server's access log keeps them. */
	public final List<String> mAccessLog = new ArrayList<>();
	final JSONObject mSponsor;
	final byte[] mPlaceholder;
	final Random mRandom = new Random();
	HttpServer mServer;
	long mLastNow;

	public CooServer(JSONObject zSponsor) throws IOException {
		mSponsor = zSponsor;
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, 0x2FA1E0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		mPlaceholder = png.toByteArray();
	}

	/** Starts a server with the sponsor of stubs/server/sponsor.json on 127.0.0.1 (port 0: any free one). */
	public static CooServer start(int zPort) throws IOException, JSONException {
		CooServer server = new CooServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/sponsor.json")), StandardCharsets.UTF_8)));
		server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), zPort), 0);
		server.mServer.createContext("/", server);
		server.mServer.start();
		return server;
	}

	public static void main(String[] zArgs) throws Exception {
		System.out.println("Serving on " + start(Integer.parseInt(zArgs[0])).url());
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange zExchange) throws IOException {
		String path = zExchange.getRequestURI().getPath().substring(1);
		mAccessLog.add(zExchange.getRequestMethod() + " " + zExchange.getRequestURI());
		byte[] reply;
		String type = "text/plain; charset=utf-8";
		if (path.startsWith("images/")) {
			String name = path.substring("images/".length());
			reply = name.startsWith("default/") ? mPlaceholder : mImages.get(name);
			type = "image/png";
			if (reply == null) {
				zExchange.sendResponseHeaders(404, -1);
				zExchange.close();
				return;
			}
		} else {
			Map<String, String> params = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseQuery(zExchange.getRequestURI().getRawQuery(), params);
			String contentType = zExchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/form-data"))
				parseMultipart(zExchange.getRequestBody().readAllBytes(), contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
			else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
				parseQuery(new String(zExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			String text;
			try {
				text = path.equals("logdata") ? logdata(params) : call(params.getOrDefault("function", ""), params, files);
			} catch (Exception e) {
				text = "*FAIL* " + e.getMessage();
			}
			reply = text.getBytes(StandardCharsets.UTF_8);
		}
		zExchange.getResponseHeaders().set("Content-Type", type);
		zExchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = zExchange.getResponseBody()) {
			out.write(reply);
		}
	}

	static void parseQuery(String zQuery, Map<String, String> zParams) throws IOException {
		if (zQuery == null)
			return;
		for (String pair : zQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				zParams.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static void parseMultipart(byte[] zBody, String zBoundary, Map<String, String> zParams, Map<String, byte[]> zFiles) throws IOException {
		String body = new String(zBody, StandardCharsets.ISO_8859_1);
		String function = null;
		List<String[]> fields = new ArrayList<>();
		for (String part : body.split("--" + Pattern.quote(zBoundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher name = PART_NAME.matcher(headers);
			if (!name.find())
				continue;
			Matcher file = PART_FILENAME.matcher(headers);
			if (file.find()) {
				zFiles.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
				zParams.put(name.group(1) + ".filename", file.group(1));
			} else {
				String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				if (name.group(1).equals("function"))
					function = value;
				fields.add(new String[] {name.group(1), value});
			}
		}
		for (String[] field : fields) {
			boolean encoded = ENCODED.contains(field[0]) && !"updategroup".equals(function);
			zParams.put(field[0], encoded ? URLDecoder.decode(field[1], "UTF-8") : field[1]);
		}
	}

	/** Now in milliseconds, always later than the last time given, so that every change shows. */
	long now() {
		mLastNow = Math.max(System.currentTimeMillis(), mLastNow + 1);
		return mLastNow;
	}

	static long num(Map<String, String> zParams, String zKey) {
		String v = zParams.get(zKey);
		return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim());
	}

	static List<Long> ids(String zList) {
		List<Long> out = new ArrayList<>();
		for (String item : (zList == null ? "" : zList).split(","))
			if (!item.trim().isEmpty())
				out.add(Long.parseLong(item.trim()));
		return out;
	}

	static JSONObject copy(JSONObject zRow) throws JSONException {
		return new JSONObject(zRow.toString());
	}

	static JSONArray array(List<JSONObject> zRows) {
		JSONArray out = new JSONArray();
		zRows.forEach(out::put);
		return out;
	}

	void touch(long zGroupId) throws JSONException {
		JSONObject g = mGroups.get(zGroupId);
		if (g != null)
			g.put("lastaccess", now());
	}

	public boolean isMember(long zGroupId, long zUserId) {
		return mMembers.first(m -> m.optLong("groupid") == zGroupId && m.optLong("userid") == zUserId) != null;
	}

	void addMember(long zGroupId, long zUserId) throws JSONException {
		if (!isMember(zGroupId, zUserId))
			mMembers.insert(new JSONObject().put("groupid", zGroupId).put("userid", zUserId).put("datecreated", now()));
	}

	String storeImage(Map<String, String> zParams, Map<String, byte[]> zFiles, String zField) {
		String name = "uploads/" + UUID.randomUUID() + "_" + zParams.get(zField + ".filename");
		mImages.put(name, zFiles.get(zField));
		return name;
	}

	/** The picture of a post, message or event: an uploaded file part, else the plain field. */
	String picture(Map<String, String> zParams, Map<String, byte[]> zFiles) {
		return zFiles.containsKey("picture") ? storeImage(zParams, zFiles, "picture") : zParams.getOrDefault("picture", "");
	}

	JSONObject reply(String zFunction, long zGroupId) throws JSONException {
		return new JSONObject().put("function", zFunction).put("groupid", zGroupId).put("timestamp", now());
	}

	JSONObject userReply(JSONObject zUser, String zFunction) throws JSONException {
		return copy(zUser).put("function", zFunction).put("timestamp", now());
	}

	JSONObject groupReply(JSONObject zGroup, String zFunction) throws JSONException {
		return copy(zGroup).put("function", zFunction).put("groupid", zGroup.getLong("idgroups")).put("timestamp", now());
	}

	String logdata(Map<String, String> zParams) throws JSONException {
		mLogs.insert(new JSONObject().put("device", zParams.getOrDefault("device", "")).put("userid", num(zParams, "userid"))
				.put("logsmessage", zParams.getOrDefault("logsmessage", "")).put("datecreated", now()));
		return "OK";
	}

	public String call(String zFunction, Map<String, String> zParams, Map<String, byte[]> zFiles) throws Exception {
		switch (zFunction) {
		case "getuserfromemailpassword": {
			String email = zParams.getOrDefault("email", ""), password = zParams.getOrDefault("password", "");
			JSONObject u = mUsers.first(r -> r.optString("email").equalsIgnoreCase(email) && r.optString("password").equals(password));
			if (u == null)
				return new JSONArray().put(new JSONObject().put("idusers", 0)).toString();
			u.put("lastaccess", now());
			return new JSONArray().put(u).toString();
		}
		case "newuser": {
			String email = zParams.getOrDefault("email", "");
			if (mUsers.first(r -> r.optString("email").equalsIgnoreCase(email)) != null)
				return new JSONObject().put("idusers", 0).toString();
			long now = now();
			JSONObject u = mUsers.insert(new JSONObject().put("firstname", zParams.getOrDefault("firstname", ""))
					.put("lastname", zParams.getOrDefault("lastname", "")).put("email", email).put("password", zParams.getOrDefault("password", ""))
					.put("knownas", zParams.getOrDefault("knownas", "")).put("profilepic", zParams.getOrDefault("profilepic", ""))
					.put("backgroundpic", zParams.getOrDefault("backgroundpic", "")).put("notifications", num(zParams, "notifications"))
					.put("synctocalendar", num(zParams, "synctocalendar")).put("datecreated", now).put("lastaccess", now));
			for (JSONObject invite : mInvites.where(i -> i.optString("email").equalsIgnoreCase(email))) {
				addMember(invite.getLong("groupid"), u.getLong("idusers"));
				touch(invite.getLong("groupid"));
			}
			mInvites.delete(i -> i.optString("email").equalsIgnoreCase(email));
			return u.toString();
		}
		case "updateuser": {
			JSONObject u = mUsers.get(num(zParams, "idusers"));
			String email = zParams.getOrDefault("email", "");
			if (u == null || mUsers.first(r -> r != u && r.optString("email").equalsIgnoreCase(email)) != null)
				return "*FAIL* email in use";
			u.put("firstname", zParams.getOrDefault("firstname", "")).put("lastname", zParams.getOrDefault("lastname", "")).put("email", email)
					.put("knownas", zParams.getOrDefault("knownas", "")).put("notifications", num(zParams, "notifications"))
					.put("synctocalendar", num(zParams, "synctocalendar")).put("lastaccess", now());
			return userReply(u, zFunction).toString();
		}
		case "updatepassword": {
			String email = zParams.getOrDefault("email", ""), old = zParams.getOrDefault("password", "");
			JSONObject u = mUsers.first(r -> r.optString("email").equalsIgnoreCase(email) && r.optString("password").equals(old));
			if (u == null)
				return "*FAIL* password not changed";
			u.put("password", zParams.getOrDefault("newpassword", ""));
			return new JSONObject().put("function", zFunction).toString();
		}
		case "updateprofilepic":
		case "updatebackgroundpic": {
			JSONObject u = mUsers.get(num(zParams, "userid"));
			String field = zFunction.equals("updateprofilepic") ? "profilepic" : "backgroundpic";
			u.put(field, storeImage(zParams, zFiles, field)).put("lastaccess", now());
			return userReply(u, zFunction).toString();
		}
		case "forgotpassword":
			mPasswordrequests.insert(new JSONObject().put("email", zParams.getOrDefault("email", "")).put("datecreated", now()));
			return "{}";
		case "newgroup": {
			String code;
			do {
				code = Long.toString(100000000L + mRandom.nextInt(900000000), 36).substring(0, 6);
			} while (groupByCode(code) != null);
			long now = now();
			JSONObject g = mGroups.insert(new JSONObject().put("name", zParams.getOrDefault("name", "")).put("icon", zParams.getOrDefault("icon", ""))
					.put("code", code).put("descriptor", "").put("type", "standard").put("creator", num(zParams, "creator"))
					.put("datecreated", now).put("lastaccess", now));
			addMember(g.getLong("idgroups"), num(zParams, "creator"));
			mPermissions.insert(new JSONObject().put("groupid", g.getLong("idgroups")).put("userid", num(zParams, "creator"))
					.put("permission", "moderator").put("datecreated", now));
			return groupReply(g, zFunction).toString();
		}
		case "updategroup": {
			JSONObject g = mGroups.get(num(zParams, "idgroups"));
			JSONObject clash = groupByCode(zParams.getOrDefault("code", ""));
			if (g == null || (clash != null && clash != g))
				return "*FAIL* code in use";
			g.put("name", zParams.getOrDefault("name", "")).put("code", zParams.getOrDefault("code", "")).put("descriptor", zParams.getOrDefault("descriptor", ""))
					.put("type", zParams.getOrDefault("type", "standard"));
			touch(g.getLong("idgroups"));
			return groupReply(g, zFunction).toString();
		}
		case "updategroupicon": {
			JSONObject g = mGroups.get(num(zParams, "groupid"));
			g.put("icon", storeImage(zParams, zFiles, "icon"));
			touch(g.getLong("idgroups"));
			return groupReply(g, zFunction).toString();
		}
		case "getGroupFromCode": {
			JSONObject g = groupByCode(zParams.getOrDefault("code", ""));
			return new JSONArray().put(g != null ? g : new JSONObject().put("idgroups", 0)).toString();
		}
		case "getGroupFromID": {
			JSONObject g = mGroups.get(num(zParams, "groupid"));
			return g == null ? "*FAIL* no group" : new JSONArray().put(g).toString();
		}
		case "joingroup":
		case "joingroupcode": {
			JSONObject g = zFunction.equals("joingroup") ? mGroups.get(num(zParams, "groupid")) : groupByCode(zParams.getOrDefault("groupcode", ""));
			if (g == null)
				return "*FAIL* no group";
			addMember(g.getLong("idgroups"), num(zParams, "userid"));
			touch(g.getLong("idgroups"));
			return reply(zFunction, g.getLong("idgroups")).put("userid", num(zParams, "userid")).toString();
		}
		case "joingroupmultiemail": {
			long gid = num(zParams, "groupid");
			for (long uid : ids(zParams.get("users")))
				addMember(gid, uid);
			for (String item : zParams.getOrDefault("useremails", "").split(",")) {
				if (item.trim().isEmpty())
					continue;
				String[] parts = item.split("::", 2);
				JSONObject u = mUsers.first(r -> r.optString("email").equalsIgnoreCase(parts[0].trim()));
				if (u != null)
					addMember(gid, u.getLong("idusers"));
				else
					mInvites.insert(new JSONObject().put("email", parts[0].trim()).put("groupid", gid)
							.put("firstname", parts.length > 1 ? parts[1] : "").put("joiner", num(zParams, "joiner")).put("datecreated", now()));
			}
			touch(gid);
			return reply(zFunction, gid).toString();
		}
		case "leavegroup":
		case "leavegroupmulti": {
			long gid = num(zParams, "groupid");
			List<Long> gone = zFunction.equals("leavegroup") ? Arrays.asList(num(zParams, "userid")) : ids(zParams.get("users"));
			mMembers.delete(m -> m.optLong("groupid") == gid && gone.contains(m.optLong("userid")));
			mPermissions.delete(m -> m.optLong("groupid") == gid && gone.contains(m.optLong("userid")));
			touch(gid);
			return reply(zFunction, gid).put("userid", gone.get(0)).toString();
		}
		case "addmodmulti":
		case "removemodmulti": {
			long gid = num(zParams, "groupid");
			for (long uid : ids(zParams.get("users"))) {
				mPermissions.delete(m -> m.optLong("groupid") == gid && m.optLong("userid") == uid);
				if (zFunction.equals("addmodmulti"))
					mPermissions.insert(new JSONObject().put("groupid", gid).put("userid", uid).put("permission", "moderator").put("datecreated", now()));
			}
			touch(gid);
			return reply(zFunction, gid).toString();
		}
		case "getgroupspager": {
			long uid = num(zParams, "userid");
			return array(mGroups.where(g -> isMember(g.optLong("idgroups"), uid)).stream()
					.sorted(Comparator.comparingLong((JSONObject g) -> g.optLong("lastaccess")).reversed())
					.skip(num(zParams, "startnum")).limit(PAGE).collect(Collectors.toList())).toString();
		}
		case "getgroupfullpager": {
			long gid = num(zParams, "groupid");
			JSONArray users = new JSONArray();
			for (JSONObject m : mMembers.where(m -> m.optLong("groupid") == gid)) {
				JSONObject u = copy(mUsers.get(m.getLong("userid")));
				u.remove("password");
				users.put(u);
			}
			return new JSONArray().put(new JSONArray()).put(new JSONArray()).put(array(mCalendar.where(e -> e.optLong("groupid") == gid)))
					.put(users).put(array(mPermissions.where(m -> m.optLong("groupid") == gid))).toString();
		}
		case "getcalendarsync":
			return array(mCalendarsync.where(s -> s.optLong("userid") == num(zParams, "userid"))).toString();
		case "showcalendar":
		case "hidecalendar": {
			Predicate<JSONObject> row = s -> s.optString("type").equals(zParams.get("type")) && s.optLong("typeid") == num(zParams, "typeid")
					&& s.optLong("userid") == num(zParams, "userid");
			mCalendarsync.delete(row);
			if (zFunction.equals("hidecalendar"))
				mCalendarsync.insert(new JSONObject().put("type", zParams.get("type")).put("typeid", num(zParams, "typeid"))
						.put("userid", num(zParams, "userid")).put("status", "hidden"));
			return "{}";
		}
		case "getsponsor":
			return new JSONArray().put(mSponsor).toString();
		case "newpost": {
			JSONObject post = insertPost(num(zParams, "groupid"), num(zParams, "userid"), "standard", 0, zParams.getOrDefault("datastring", ""),
					picture(zParams, zFiles), zParams.getOrDefault("postername", ""), zParams.getOrDefault("posterpic", ""));
			touch(num(zParams, "groupid"));
			return copy(post).put("function", zFunction).toString();
		}
		case "getpostspager": {
			long gid = num(zParams, "groupid");
			List<JSONObject> events = num(zParams, "startnum") == 0 ? mPosts.where(o -> o.optLong("groupid") == gid && o.optString("type").equals("calendar")) : new ArrayList<>();
			List<JSONObject> page = mPosts.where(o -> o.optLong("groupid") == gid).stream()
					.sorted(Comparator.comparingLong((JSONObject o) -> o.optLong("lastaccess")).reversed())
					.skip(num(zParams, "startnum")).limit(PAGE).collect(Collectors.toList());
			List<Long> postIds = new ArrayList<>();
			events.forEach(o -> postIds.add(o.optLong("idposts")));
			page.forEach(o -> postIds.add(o.optLong("idposts")));
			return new JSONArray().put(array(events)).put(array(page))
					.put(array(mMessages.where(m -> postIds.contains(m.optLong("postid"))))).toString();
		}
		case "getPostForCalendarEvent":
			JSONObject eventPost = eventPost(num(zParams, "calendarid"));
			return (eventPost == null ? new JSONArray() : new JSONArray().put(eventPost)).toString();
		case "deletepost": {
			JSONObject post = mPosts.get(num(zParams, "postid"));
			if (post != null && post.optString("type").equals("calendar"))
				mCalendar.delete(e -> e.optLong("idcalendar") == post.optLong("typeid"));
			mPosts.delete(o -> o.optLong("idposts") == num(zParams, "postid"));
			mMessages.delete(m -> m.optLong("postid") == num(zParams, "postid"));
			touch(num(zParams, "groupid"));
			return reply(zFunction, num(zParams, "groupid")).put("postid", num(zParams, "postid")).toString();
		}
		case "newmessage": {
			long now = now();
			JSONObject post = mPosts.get(num(zParams, "postid"));
			JSONObject m = mMessages.insert(new JSONObject().put("groupid", num(zParams, "groupid")).put("postid", num(zParams, "postid"))
					.put("userid", num(zParams, "userid")).put("message", zParams.getOrDefault("message", "")).put("picture", picture(zParams, zFiles))
					.put("uniqeid", UUID.randomUUID().toString()).put("datecreated", now)
					.put("sendername", zParams.getOrDefault("sendername", "")).put("senderpic", zParams.getOrDefault("senderpic", "")));
			int total = countMessages(post);
			touch(num(zParams, "groupid"));
			return copy(m).put("totalmessages", total).put("function", zFunction).toString();
		}
		case "deletemessage": {
			mMessages.delete(m -> m.optLong("idmessages") == num(zParams, "messageid"));
			countMessages(mPosts.get(num(zParams, "postid")));
			touch(num(zParams, "groupid"));
			return reply(zFunction, num(zParams, "groupid")).put("messageid", num(zParams, "messageid")).put("postid", num(zParams, "postid")).toString();
		}
		case "newcalendar": {
			JSONObject ev = mCalendar.insert(eventFields(new JSONObject(), zParams, zFiles).put("groupid", num(zParams, "groupid"))
					.put("creator", num(zParams, "creator")).put("uniqeid", UUID.randomUUID().toString()).put("datecreated", now()));
			JSONObject creator = mUsers.get(num(zParams, "creator"));
			insertPost(num(zParams, "groupid"), num(zParams, "creator"), "calendar", ev.getLong("idcalendar"), ev.getString("name"), "",
					creator == null ? "" : creator.optString("firstname") + " " + creator.optString("lastname"),
					creator == null ? "" : creator.optString("profilepic"));
			touch(num(zParams, "groupid"));
			return copy(ev).put("function", zFunction).toString();
		}
		case "updatecalendar": {
			JSONObject ev = mCalendar.get(num(zParams, "idcalendar"));
			String oldPicture = ev.optString("picture");
			eventFields(ev, zParams, zFiles);
			if (!zFiles.containsKey("picture"))
				ev.put("picture", "1".equals(zParams.get("removeimage")) ? "" : oldPicture);
			JSONObject post = eventPost(ev.optLong("idcalendar"));
			if (post != null) {
				post.put("datastring", ev.getString("name"));
				if (!zParams.containsKey("notifyusers"))
					post.put("lastaccess", now());
			}
			touch(ev.getLong("groupid"));
			return copy(ev).put("function", zFunction).put("timestamp", now()).toString();
		}
		case "deletecalendar": {
			long cid = num(zParams, "calendarid");
			JSONObject post = eventPost(cid);
			mCalendar.delete(e -> e.optLong("idcalendar") == cid);
			if (post != null) {
				mPosts.delete(o -> o == post);
				mMessages.delete(m -> m.optLong("postid") == post.optLong("idposts"));
			}
			touch(num(zParams, "groupid"));
			return reply(zFunction, num(zParams, "groupid")).put("calendarid", cid).toString();
		}
		case "report":
			mReports.insert(new JSONObject().put("userid", num(zParams, "userid")).put("postid", num(zParams, "postid")).put("datecreated", now()));
			return "{}";
		default:
			return "*FAIL* unknown function " + zFunction;
		}
	}

	/** A new post, with no comments yet. */
	JSONObject insertPost(long zGroupId, long zUserId, String zType, long zTypeId, String zText, String zPicture, String zPosterName,
			String zPosterPic) throws JSONException {
		long now = now();
		return mPosts.insert(new JSONObject().put("groupid", zGroupId).put("userid", zUserId).put("type", zType).put("typeid", zTypeId)
				.put("typeextra", "").put("datastring", zText).put("picture", zPicture).put("uniqueid", UUID.randomUUID().toString())
				.put("datecreated", now).put("lastaccess", now).put("newmessages", 0).put("totalmessages", 0).put("lastmessage", "")
				.put("postername", zPosterName).put("posterpic", zPosterPic));
	}

	/** The post that stands for an event. */
	JSONObject eventPost(long zCalendarId) {
		return mPosts.first(o -> o.optString("type").equals("calendar") && o.optLong("typeid") == zCalendarId);
	}

	JSONObject groupByCode(String zCode) {
		return mGroups.first(g -> g.optString("code").equalsIgnoreCase(zCode.trim()));
	}

	/** Recounts a post's comments and latest comment after a change; the post moves to the top. */
	int countMessages(JSONObject zPost) throws JSONException {
		if (zPost == null)
			return 0;
		List<JSONObject> list = mMessages.where(m -> m.optLong("postid") == zPost.optLong("idposts"));
		zPost.put("totalmessages", list.size()).put("lastmessage", list.isEmpty() ? "" : list.get(list.size() - 1).optString("message"))
				.put("lastaccess", now());
		return list.size();
	}

	JSONObject eventFields(JSONObject zEvent, Map<String, String> zParams, Map<String, byte[]> zFiles) throws JSONException {
		return zEvent.put("name", zParams.getOrDefault("name", "")).put("description", zParams.getOrDefault("description", ""))
				.put("picture", picture(zParams, zFiles)).put("calendarstart", num(zParams, "calendarstart")).put("calendarend", num(zParams, "calendarend"))
				.put("allday", num(zParams, "allday")).put("repeatevent", num(zParams, "repeatevent")).put("repeatamount", zParams.getOrDefault("repeatamount", ""))
				.put("repeatuntil", zParams.getOrDefault("repeatuntil", "")).put("repeatextra", num(zParams, "repeatextra"))
				.put("repeatexceptions", zParams.getOrDefault("repeatexceptions", ""));
	}
}
