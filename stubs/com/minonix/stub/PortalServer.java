package com.minonix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's portal server (the host behind util.Urls), which can't be had.
 * A small HTTP server on a loopback port, run in the same JVM as the app under Robolectric.
 * Its data come from a plain JSON file (portal.json beside this class, or the file named by the
 * system property iportal.stub.data) and live in memory as requests change them. Each call the
 * app makes is one Handler registered under its path in the constructor.
 */
public class PortalServer {

	/** One server call: computes the JSON answer from the request and the server's data. */
	public interface Handler {
		JSONObject handle(Request request) throws Exception;
	}

	/** A request: path, method and the form/query parameters. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final PortalServer server;
		/** The file parts of a multipart body, by part name. */
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Request(String method, String path, Map<String, String> params, PortalServer server) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.server = server;
		}

		/** What the handler sets on the answer: HTTP status and headers. */
		public int status = 200;
		public final Map<String, String> answerHeaders = new HashMap<String, String>();
		com.sun.net.httpserver.Headers requestHeaders;

		public String header(String name) {
			String value = requestHeaders == null ? null : requestHeaders.getFirst(name);
			return value == null ? "" : value;
		}

		/** Set by a download handler: the answer is these bytes instead of the JSON. */
		public byte[] file;

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	public static final String DATA_PROPERTY = "iportal.stub.data";

	private final HttpServer http;
	private final JSONObject data;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final XmppServer xmpp;

	private PortalServer(int port, JSONObject data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		xmpp = new XmppServer(this);
		handle("/mobile/getClientConfig.mo", new ClientConfig());
		handle("/mobile/initBottomBarAnony.mo", new InitBottomBar(false));
		handle("/mobile/initBottomBar.mo", new InitBottomBar(true));
		handle(AppPackage.PATH, new AppPackage());
		handle("/mobile/download/", new ReleaseDownload());
		handle("/mobile/queryAppCategory.mo", new AppCategories());
		handle(Icons.PATH, new Icons());
		handle("/mobile/saveVisitStatistic.mo", new VisitStatistic());
		handle("/mobile/saveErrorLog.mo", new ErrorLog());
		handle("/mobile/saveMobileErrorLog.mo", new MobileErrorLog(false));
		handle("/mobile/saveMobileErrorLogAnony.mo", new MobileErrorLog(true));
		handle("/mobile/getErrorLogValidCode.mo", new ErrorLogCode());
		handle("/msg/regApnsKey.mo", new RegApnsKey());
		handle("/mobile/queryIndexApp.mo", new QueryIndexApp(true));
		handle("/mobile/queryIndexAppAnony.mo", new QueryIndexApp(false));
		handle("/mobile/recommendUserApp.mo", new RecommendApps(true));
		handle("/mobile/recommendAnonyApp.mo", new RecommendApps(false));
		handle("/mobile/getAppComponent.mo", new OpenApp(OpenApp.Call.COMPONENT));
		handle("/mobile/installApp.mo", new OpenApp(OpenApp.Call.INSTALL));
		handle("/mobile/openApp.mo", new OpenApp(OpenApp.Call.OPEN));
		handle("/mobile/getSysNavigationRss.mo", new NewsColumns(true));
		handle("/mobile/getNavigationRss.mo", new NewsColumns(true));
		handle("/mobile/queryColumnRss.mo", new NewsColumns(false));
		handle("/mobile/queryColumnRssAnony.mo", new NewsColumns(false));
		handle("/mobile/articlesByColumn.mo", new NewsArticles());
		handle("/mobile/favoriteDetail.mo", new ArticleDetail());
		handle("/mobile/addFavorite.mo", new Favorites(Favorites.Call.ADD));
		handle("/mobile/deleteFavorite.mo", new Favorites(Favorites.Call.DELETE));
		handle("/mobile/getFavorite.mo", new Favorites(Favorites.Call.LIST));
		handle("/mobile/login.mo", new WebLogin(new Login(), false));
		handle("/mobile/webLogin.mo", new WebLogin(new Login(), true));
		handle("/mobile/changePassword.mo", new ChangePassword());
		handle("/mobile/sendValidateCode.mo", new PhoneBinding(true));
		handle("/mobile/bindUserPhone.mo", new PhoneBinding(false));
		handle("/mobile/queryUserDevice.mo", new Devices(false));
		handle("/mobile/deleteUserDevice.mo", new Devices(true));
		handle("/mobile/getForgetPassURLForApk.mo", new Pages(Pages.Call.FORGET_PASSWORD));
		handle("/mobile/getServiceAgreementUrlForApk.mo", new Pages(Pages.Call.SERVICE_AGREEMENT));
		handle("/mobile/getAppClientConfig.mo", new Pages(Pages.Call.CONFIG));
		handle("/pages/", new Pages(Pages.Call.PAGE));
		handle("/mobile/serialLogin.mo", new SerialLogin());
		handle("/mobile/getLoginedUser.mo", new LoginedUser());
		handle("/mobile/saveUserMobile.mo", new SaveUserMobile());
		handle("/msg/getMsgConfig.mo", new MsgConfig(false));
		handle("/msg/getClusterMsgConfig.mo", new MsgConfig(true));
		handle("/mobile/findUserAttribute.mo", new UserAttributes());
		handle("/mobile/updateContact.mo", new UpdateContact());
		handle("/mobile/showUserAttribute.mo", new ShowUserAttribute());
		handle("/mobile/queryFriendList.mo", new FriendList());
		handle("/mobile/checkFriend.mo", new CheckFriend());
		handle("/mobile/findUserAttributeAuth.mo", new UserAttributeAuth());
		handle("/mobile/updateUserPhone.mo", new UpdateUserPhone());
		handle("/mobile/createFeedBack.mo", new CreateFeedBack());
		handle("/mobile/homePageArticle.mo", new HomePageArticles());
		handle("/mobile/getAppValidCode.mo", new AppValidCode());
		handle("/mobile/queryAppsLike.mo", new SearchApps(true));
		handle("/mobile/queryAppsLikeAnony.mo", new SearchApps(false));
		handle("/mobile/searchArticle.mo", new SearchArticles());
		handle("/mobile/searchContact.mo", new SearchContacts());
		handle("/mobile/unDealt.mo", new Affairs(Affairs.Call.UNDEALT));
		handle("/mobile/processed.mo", new Affairs(Affairs.Call.PROCESSED));
		handle("/mobile/flowPaths.mo", new Affairs(Affairs.Call.FLOW_PATHS));
		handle("/mobile/componentApp.mo", new ComponentApps(true));
		handle("/mobile/componentAppAnony.mo", new ComponentApps(false));
		handle("/mobile/queryAppDetails.mo", new AppDetails());
		handle(Documents.PATH, new Documents());
		handle("/mobile/updateUserPhoto.mo", new UserPhoto(true));
		handle("/mobile/showHeader.mo", new UserPhoto(false));
		handle("/mobile/updateUserAttribute.mo", new ContactEntries(false));
		handle("/mobile/deleteSelfDefinAttribute.mo", new ContactEntries(true));
		handle("/mobile/addSelfDefinAttribute.mo", new AttributeTypes(false));
		handle("/mobile/deleteSelfDefinAttributeType.mo", new AttributeTypes(true));
		handle("/mobile/aboutUs.mo", new Pages(Pages.Call.PAGE));
		handle("/mobile/help.mo", new Pages(Pages.Call.PAGE));
		handle("/mobile/share.mo", new Pages(Pages.Call.PAGE));
		handle(ReactModules.LIST, new ReactModules());
		handle(ReactModules.DOWNLOAD, new ReactModules());
		handle("/mobile/wifiState.mo", new CampusWifi(false));
		handle("/mobile/wifiLogin.mo", new CampusWifi(true));
		handle("/mobile/favoriteContacts.mo", new FavoriteContacts());
		handle("/mobile/roleDepartment.mo", new RoleDepartment());
		handle("/mobile/addGroup.mo", new FriendGroups(FriendGroups.Call.ADD));
		handle("/mobile/updateGroupName.mo", new FriendGroups(FriendGroups.Call.RENAME));
		handle("/mobile/deleteGroups.mo", new FriendGroups(FriendGroups.Call.DELETE));
		handle("/mobile/adjustFriendGroup.mo", new FriendGroups(FriendGroups.Call.ADJUST));
		handle("/mobile/moveFriend.mo", new FriendMoves(FriendMoves.Call.MOVE));
		handle("/mobile/moveFriendFromBlacklist.mo", new FriendMoves(FriendMoves.Call.FROM_BLACKLIST));
		handle("/mobile/deleteFriend.mo", new FriendMoves(FriendMoves.Call.DELETE));
		handle("/msg/pushFeedback.mo", new PushFeedback());
		handle("/msg/getMessageBox.mo", new ChatTargets(true));
		handle("/msg/loadUser.mo", new ChatTargets(false));
		handle("/msg/querySessionList.mo", new Messages(Messages.Call.SESSIONS));
		handle("/msg/queryMsgList.mo", new Messages(Messages.Call.LIST));
		handle("/msg/deleteMsg.mo", new Messages(Messages.Call.DELETE));
		handle("/msg/deleteSession.mo", new Messages(Messages.Call.DELETE_SESSION));
		handle("/msg/queryClusterList.mo", new Clusters());
		handle("/msg/queryNoticeList.mo", new ClusterNotices(ClusterNotices.Call.LIST));
		handle("/msg/createNotice.mo", new ClusterNotices(ClusterNotices.Call.CREATE));
		handle("/msg/queryNoticeDetail.mo", new ClusterNotices(ClusterNotices.Call.DETAIL));
		handle("/msg/deleteNotice.mo", new ClusterNotices(ClusterNotices.Call.DELETE));
		handle("/msg/queryNoticeReaderStatus.mo", new ClusterNotices(ClusterNotices.Call.READERS));
		handle("/msg/warnUnreaders.mo", new ClusterNotices(ClusterNotices.Call.WARN));
		handle("/msg/checkFileLimit.mo", new MsgFiles(MsgFiles.Call.LIMIT));
		handle("/msg/checkFile.mo", new MsgFiles(MsgFiles.Call.CHECK));
		handle("/msg/uploadFile.mo", new MsgFiles(MsgFiles.Call.UPLOAD));
		handle("/msg/secondUploadFile.mo", new MsgFiles(MsgFiles.Call.SECOND_UPLOAD));
		handle(MsgFiles.DOWNLOAD, new MsgFiles(MsgFiles.Call.DOWNLOAD));
		handle("/msg/queryClusterFileList.mo", new ClusterFiles());
		handle("/msg/queryAlbum.mo", new ClusterAlbums(ClusterAlbums.Call.QUERY));
		handle("/msg/createAlbum.mo", new ClusterAlbums(ClusterAlbums.Call.CREATE));
		handle("/msg/editAlbum.mo", new ClusterAlbums(ClusterAlbums.Call.EDIT));
		handle("/msg/deleteAlbum.mo", new ClusterAlbums(ClusterAlbums.Call.DELETE));
		handle("/msg/createAlbumPhoto.mo", new ClusterAlbums(ClusterAlbums.Call.CREATE_PHOTO));
		handle("/msg/deleteAlbumPhoto.mo", new ClusterAlbums(ClusterAlbums.Call.DELETE_PHOTO));
		handle("/mobile/fetchPerChannel.mo", new GroupSends(GroupSends.Call.CHANNELS));
		handle("/mobile/recentContacts.mo", new GroupSends(GroupSends.Call.RECENT));
		handle("/mobile/groupSend.mo", new GroupSends(GroupSends.Call.SEND_OR_LIST));
		handle("/mobile/fetchOrg.mo", new GroupSendOrgs(GroupSendOrgs.Call.ORGS));
		handle("/mobile/fetchUser.mo", new GroupSendOrgs(GroupSendOrgs.Call.USERS));
		handle("/mobile/queryOrgUser.mo", new GroupSendOrgs(GroupSendOrgs.Call.SEARCH));
	}

	/** Starts on the given port (0: a free one) with the data file's content. */
	public static PortalServer start(int port) throws IOException, JSONException {
		File file = new File(System.getProperty(DATA_PROPERTY, "stubs/com/minonix/stub/portal.json"));
		JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		PortalServer server = new PortalServer(port, data);
		server.http.start();
		return server;
	}

	/** Starts on a free port and points the app at it (system property iportal.server, read by Urls). */
	public static PortalServer startForApp() throws IOException, JSONException {
		PortalServer server = start(0);
		System.setProperty("iportal.server", server.address());
		return server;
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		try {
			xmpp.stop();
		} catch (IOException ignored) {
		}
	}

	/** The XMPP side, on its own loopback port. */
	public XmppServer xmpp() {
		return xmpp;
	}

	/** A path ending in '/' also takes the calls to the files directly under it. */
	public void handle(String path, Handler handler) {
		handlers.put(path, handler);
	}

	/** The server's data; handlers read and change it under this lock. */
	public JSONObject data() {
		return data;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		}
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), params, files);
		}
		Handler handler = handlers.get(path);
		if (handler == null) {
			handler = handlers.get(path.substring(0, path.lastIndexOf('/') + 1));
		}
		int status = 200;
		byte[] file = null;
		JSONObject answer;
		try {
			if (handler == null) {
				status = 404;
				answer = new JSONObject().put("result", "0").put("reason", "no such call: " + path);
			} else {
				synchronized (data) {
					Request request = new Request(exchange.getRequestMethod(), path, params, this);
					request.requestHeaders = exchange.getRequestHeaders();
					request.files.putAll(files);
					answer = handler.handle(request);
					status = request.status;
					file = request.file;
					for (Map.Entry<String, String> header : request.answerHeaders.entrySet()) {
						exchange.getResponseHeaders().set(header.getKey(), header.getValue());
					}
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = new JSONObject();
			try {
				answer.put("result", "0").put("reason", String.valueOf(e));
			} catch (JSONException ignored) {
			}
		}
		byte[] body = file != null ? file : answer.toString().getBytes(StandardCharsets.UTF_8);
		if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
			exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parse(String form, Map<String, String> params) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** A multipart/form-data body: text parts into params, parts with a filename into files. */
	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + java.util.regex.Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (start < 0 || !name.find() || name.start() > start) {
				continue;
			}
			byte[] value = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, start).contains("filename=")) {
				files.put(name.group(1), value);
			} else {
				params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
