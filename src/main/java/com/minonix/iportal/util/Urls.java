/*
 * Holds every server address and per-build switch as mutable static fields that the rest of the
 * app reads directly. The static initialiser runs init once when the class is loaded. init first
 * sets SERVER from the system property, then reads the hosts saved in preferences and builds each
 * address by appending a fixed path to one of them. After a new client config is saved, init must
 * run again for the addresses to change. The interface-code map is rebuilt last from the new
 * addresses.
 */
package com.minonix.iportal.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器地址与客户定制开关。
 * The base address comes from the system property {@value #SERVER_PROPERTY} (default a loopback
 * address); init() rebuilds every address from the hosts the client config saved, falling back to
 * that base address for a host the config did not give.
 */
public class Urls {

	public static final String SERVER_PROPERTY = "iportal.server";
	/**
	 * Used when the system property is not set; SERVER's host also seeds the IM server default in
	 * init.
	 */
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8090";

	/** 基础地址（设置 iportal.server） */
	public static String SERVER;

	// ---- customer build flags (this build: com.jluzh.iportal, TargetType 320) ----
	public static int TargetType = 320;
	public static int HasInitBar = 1;
	public static int LoginType = 0;
	public static int MustLogin = 0;
	public static int UseCode = 0;
	/**
	 * At 1, passToLoginActivity opens the dialog-style login screen, unless the saved login type
	 * is OAuth or WebView.
	 */
	public static int IsUseDialogStyleLogin = 0;
	public static int usePushType = 0;
	public static int IndexType = 0;
	public static int indexUiType = 0;
	public static int IndexCardType = 0;
	public static int IndexBarType = 1;
	public static int NeedMsg = 1;
	public static int SendMsg = 1;
	/**
	 * At 1, SeuUtil.getMobileStyle masks the middle digits of numbers in contact details.
	 */
	public static int NanWaiTeacher = 0;
	public static int RemoveAddFriend = 0;
	public static int AppBadge = 0;
	public static int AppSetCom = 0;
	public static int SetCommponet = 0;
	public static int AppStyle = 0;
	public static int InCollect = 0;
	public static int ArticleShareMode = 1;
	public static int Collection_ThreeLines = 0;
	public static int DeleteAppCategory = 0;
	public static int GalleryStyle = 0;
	public static int HasRange = 0;
	public static int NaviShowType = 1;
	public static int NeedWifiWidget = 1;
	public static int RecommendAndRank = 1;
	public static int ShowHeadPhoto = 0;
	public static int ShowRightAdd = 0;

	/** 本地 cordova.js 服务端口 */
	public static int HTTPPORT = 18089;

	// ---- addresses, rebuilt by init() ----
	public static String URL_APP_INITCONFIG;
	public static String URL_APP_STORE;
	public static String URL_MAKE_SERVER;
	public static String URL_IDS_LOGIN;
	public static String URL_IM_XMPP_IP;
	public static int URL_IM_XMPP_PORT;
	/**
	 * Maps an address to its interface code. init replaces the whole map, and a lookup must use
	 * the exact address string init built.
	 */
	public static Map<String, String> URL_CODE = new HashMap<String, String>();

	public static String MI_Login_URL, Serial_Login, Get_Logined_User_URL, Save_User_Mobile_URL, ACCREDIT_APP_URL, JluzhWeb_URL,
			Jluzh_Change_Password, GET_EMAIL_WARN_URL;
	public static String Query_Index_App_URL, Query_Index_App_Anony_URL, Query_AppDetails_URL, Install_App_URL, Open_App_Method_Url,
			Get_App_Valid_Code, Get_App_Component_URL, Query_App_Category_URL, Query_Apps_Like_URL, Query_Apps_Like_Anony_URL,
			Get_Default_App_URL, Get_Default_App_Anony_URL, Recommond_User_App, Recommond_Anony_App, Suda_Recommend_Rank_URL,
			Component_App_URL, Component_App_AnonymousApp_URL, Anony_DefaultApp_Init_Bottom_Bar, User_DefaultApp_Init_Bottom_Bar,
			React_Nativie_URL, CheckForUpdate_App_URL, Save_Vistit_Statistic_URL, SaveErrorLog_URL, Submit_Error_Log_Url,
			Submit_Error_Log_Anony_Url, Get_Error_Log_ValidCode_Url, User_Action, Update_Module, CreateFeedBack_URL,
			APP_ABOUT_US_URL, APP_HELP_URL, APP_SHARE_URL, Wifi_State, Wifi_Login;
	public static String Default_HomePageArticle_URL, ArticlesByColumnId_URL, SEARCH_ARTICLE_URL, GetNavigationRss_URL,
			GetSysNavigationRss_URL, UpdateSysRssColumns_URL, Query_Column_Rss_URL, Query_Column_Rss_Anony_URL, Add_MyFavorite_URL,
			Delete_MyFavorite_URL, Get_MyFavorite_URL, MyFavorite_Detail_Url, FlowPathsUrl, ProcessedUrl, UnDealtUrl;
	public static String ShowNormalHeader_Url, Update_User_Photo_URL, Update_User_Phone_URL, FindUserAttribute_URL,
			FindUserAttributeAuth_URL, ShowUserAttribute_URL, UpdateUserAttribute_URL, AddUserSelfDefinAttribute_URL,
			DeleteUserSelfDefinAttribute_URL, DeleteSelfDefinAttributeType_URL, Change_Psw_URL, Suda_Change_Psw_URL,
			Suda_Forget_Psw_URL, Suda_Send_ValidateCode_URL, Suda_Send_ValidateCode_User_URL, Suda_BindOrCancel_User_Phone_URL,
			QueryUserDevice_URL, DeleteUserDevice_URL;
	public static String UpdateContact_URL, RemoteContactSearch, FavoriteContacts_URL, RecentContacts_URL, RoleDepartment_URL, QueryOrgUser_URL,
			FetchOrg17_5_Url, FetchUser17_5_Url, FetchPerChannel_URL, GroupSend_URL, Query_Friend_List_URL, Check_Friend_By_Id_URL,
			DeleteFriend_URL, MoveFriend_URL, Move_Friend_From_Blacklist, AddGroup_URL, DeleteGroups_URL, AdjustFriendGroup_URL,
			Update_Group_Name_URL;
	public static String GET_MSG_CONFIG, GROUP_GET_MSG_CONFIG, LOAD_USER_URL, GET_MESSAGE_BOX_URL, QUERY_SESSION_LIST_URL,
			QUERY_MSG_LIST_URL, DELETE_MSG_URL, DELETE_SESSION_URL, PUSH_FEEDBACK_URL, REG_APNSKEY_URL, MSG_CHECK_FILE_URL,
			MSG_CHECK_FILE_LIMIT_URL, MSG_FILE_UPLOAD_URL, MSG_FILE_SECOND_UPLOAD_URL, MSG_FILE_DOWNLOAD_URL, GROUP_QUERY_LIST_URL,
			GROUP_QUERY_FILE_LIST_URL, GROUP_QUERY_ALBUM_URL, GROUP_CREATE_ALBUM_URL, GROUP_EDIT_ALBUM_URL, GROUP_DELETE_ALBUM_URL,
			GROUP_CREATE_ALBUM_PHOTO_URL, GROUP_DELETE_ALBUM_PHOTO_URL, GROUP_QUERY_NOTICE_LIST_URL, GROUP_QUERY_NOTICE_DETAIL_URL,
			GROUP_CREATE_NOTICE_URL, GROUP_DELETE_NOTICE_URL, GROUP_QUERY_NOTICE_READER_STATUS_URL, GROUP_WARN_UNREADERS_URL;

	static {
		// Runs when the class is first used. If PreferenceUtil.appContext is still null then,
		// every host falls back to SERVER until init is called again.
		init();
	}

	/** 根据客户端配置保存的主机重建所有地址 */
	public static void init() {
		// The property is read on every init, so a changed value applies at the next call.
		// Dropping the trailing slash keeps the paths added below to a single slash.
		SERVER = trimSlash(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
		Context ctx = PreferenceUtil.appContext;
		PreferenceUtil pref = ctx == null ? null : PreferenceUtil.getInstance(ctx);
		// Each host key falls back to SERVER when it is unset or when there is no context yet.
		String host = host(pref, "host");
		// A non-empty mi_sll value replaces mi_host for the login addresses only. This line and
		// the other direct reads call length() on the stored value without a null check.
		String ssl = pref == null ? "" : pref.queryPersistSysString("mi_sll");
		String login = ssl.length() > 0 ? trimSlash(ssl) : host(pref, "mi_host");
		String im = host(pref, "im_host");
		String app = host(pref, "app_url");
		String ucp = host(pref, "ucp_url");
		String publish = host(pref, "publishServerUrl");

		URL_APP_INITCONFIG = SERVER + "/mobile/getClientConfig.mo";
		URL_APP_STORE = app;
		URL_MAKE_SERVER = publish;
		// A saved loginUrlPrefix becomes the whole login address as stored; unlike the hosts, it
		// is not trimmed of a trailing slash.
		String prefix = pref == null ? "" : pref.queryPersistSysString("loginUrlPrefix");
		URL_IDS_LOGIN = prefix.length() > 0 ? prefix : login + "/_ids_mobile/login";
		String imServer = pref == null ? "" : pref.queryPersistSysString("im_server");
		if (imServer.length() == 0) {
			// The default IM server is SERVER's host with port 5222.
			imServer = java.net.URI.create(SERVER).getHost() + ":5222";
		}
		// The text is split at the last colon, so "h:5223" gives host "h" and port 5223. Without a
		// colon the whole text is the host and the port is 5222, and a port that does not parse
		// also gives 5222.
		int colon = imServer.lastIndexOf(':');
		URL_IM_XMPP_IP = colon < 0 ? imServer : imServer.substring(0, colon);
		try {
			URL_IM_XMPP_PORT = colon < 0 ? 5222 : Integer.parseInt(imServer.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			URL_IM_XMPP_PORT = 5222;
		}

		// Most endpoints are under /mobile/ on the main host. A host saved as "h/" is trimmed
		// first, so this gives "h/mobile/".
		String m = host + "/mobile/";
		// The login endpoints use the login host from mi_sll or mi_host, which may differ from the
		// main host.
		MI_Login_URL = login + "/mobile/login.mo";
		Serial_Login = login + "/mobile/serialLogin.mo";
		Get_Logined_User_URL = m + "getLoginedUser.mo";
		Save_User_Mobile_URL = m + "saveUserMobile.mo";
		ACCREDIT_APP_URL = m + "accreditApp.mo";
		JluzhWeb_URL = login + "/mobile/webLogin.mo";
		Jluzh_Change_Password = login + "/mobile/changePassword.mo";
		GET_EMAIL_WARN_URL = m + "getEmailWarn.mo";

		Query_Index_App_URL = m + "queryIndexApp.mo";
		Query_Index_App_Anony_URL = m + "queryIndexAppAnony.mo";
		Query_AppDetails_URL = m + "queryAppDetails.mo";
		Install_App_URL = m + "installApp.mo";
		Open_App_Method_Url = m + "openApp.mo";
		Get_App_Valid_Code = m + "getAppValidCode.mo";
		Get_App_Component_URL = m + "getAppComponent.mo";
		Query_App_Category_URL = m + "queryAppCategory.mo";
		Query_Apps_Like_URL = m + "queryAppsLike.mo";
		Query_Apps_Like_Anony_URL = m + "queryAppsLikeAnony.mo";
		Get_Default_App_URL = m + "getDefaultApp.mo";
		Get_Default_App_Anony_URL = m + "getDefaultAppAnony.mo";
		Recommond_User_App = m + "recommendUserApp.mo";
		Recommond_Anony_App = m + "recommendAnonyApp.mo";
		Suda_Recommend_Rank_URL = m + "recommendRank.mo";
		Component_App_URL = m + "componentApp.mo";
		Component_App_AnonymousApp_URL = m + "componentAppAnony.mo";
		Anony_DefaultApp_Init_Bottom_Bar = m + "initBottomBarAnony.mo";
		User_DefaultApp_Init_Bottom_Bar = m + "initBottomBar.mo";
		// This endpoint is on the main host but under its own path, not under /mobile/.
		React_Nativie_URL = host + "/_web/_mobile/module/api/lastModules.rst";
		CheckForUpdate_App_URL = m + "checkForUpdate.mo";
		Save_Vistit_Statistic_URL = m + "saveVisitStatistic.mo";
		SaveErrorLog_URL = m + "saveErrorLog.mo";
		Submit_Error_Log_Url = m + "saveMobileErrorLog.mo";
		Submit_Error_Log_Anony_Url = m + "saveMobileErrorLogAnony.mo";
		Get_Error_Log_ValidCode_Url = m + "getErrorLogValidCode.mo";
		User_Action = m + "userAction.mo";
		Update_Module = m + "updateModule.mo";
		CreateFeedBack_URL = m + "createFeedBack.mo";
		APP_ABOUT_US_URL = m + "aboutUs.mo";
		APP_HELP_URL = m + "help.mo";
		APP_SHARE_URL = m + "share.mo";
		Wifi_State = m + "wifiState.mo";
		Wifi_Login = m + "wifiLogin.mo";

		Default_HomePageArticle_URL = m + "homePageArticle.mo";
		ArticlesByColumnId_URL = m + "articlesByColumn.mo";
		SEARCH_ARTICLE_URL = m + "searchArticle.mo";
		GetNavigationRss_URL = m + "getNavigationRss.mo";
		GetSysNavigationRss_URL = m + "getSysNavigationRss.mo";
		UpdateSysRssColumns_URL = m + "updateSysRssColumns.mo";
		Query_Column_Rss_URL = m + "queryColumnRss.mo";
		Query_Column_Rss_Anony_URL = m + "queryColumnRssAnony.mo";
		Add_MyFavorite_URL = m + "addFavorite.mo";
		Delete_MyFavorite_URL = m + "deleteFavorite.mo";
		Get_MyFavorite_URL = m + "getFavorite.mo";
		MyFavorite_Detail_Url = m + "favoriteDetail.mo";
		FlowPathsUrl = m + "flowPaths.mo";
		ProcessedUrl = m + "processed.mo";
		UnDealtUrl = m + "unDealt.mo";

		// Profile and photo endpoints use the ucp_url host; ShowHeadUtil builds avatar addresses
		// from ShowNormalHeader_Url.
		String u = ucp + "/mobile/";
		ShowNormalHeader_Url = u + "showHeader.mo";
		Update_User_Photo_URL = u + "updateUserPhoto.mo";
		Update_User_Phone_URL = u + "updateUserPhone.mo";
		FindUserAttribute_URL = u + "findUserAttribute.mo";
		FindUserAttributeAuth_URL = u + "findUserAttributeAuth.mo";
		ShowUserAttribute_URL = u + "showUserAttribute.mo";
		UpdateUserAttribute_URL = u + "updateUserAttribute.mo";
		AddUserSelfDefinAttribute_URL = u + "addSelfDefinAttribute.mo";
		DeleteUserSelfDefinAttribute_URL = u + "deleteSelfDefinAttribute.mo";
		DeleteSelfDefinAttributeType_URL = u + "deleteSelfDefinAttributeType.mo";
		Change_Psw_URL = u + "changePassword.mo";
		Suda_Change_Psw_URL = u + "sudaChangePassword.mo";
		Suda_Forget_Psw_URL = u + "forgetPassword.mo";
		Suda_Send_ValidateCode_URL = u + "sendValidateCode.mo";
		Suda_Send_ValidateCode_User_URL = u + "sendValidateCodeUser.mo";
		Suda_BindOrCancel_User_Phone_URL = u + "bindUserPhone.mo";
		QueryUserDevice_URL = u + "queryUserDevice.mo";
		DeleteUserDevice_URL = u + "deleteUserDevice.mo";

		// Contact and friend endpoints go back to the main host.
		UpdateContact_URL = m + "updateContact.mo";
		RemoteContactSearch = m + "searchContact.mo";
		FavoriteContacts_URL = m + "favoriteContacts.mo";
		RecentContacts_URL = m + "recentContacts.mo";
		RoleDepartment_URL = m + "roleDepartment.mo";
		QueryOrgUser_URL = m + "queryOrgUser.mo";
		FetchOrg17_5_Url = m + "fetchOrg.mo";
		FetchUser17_5_Url = m + "fetchUser.mo";
		FetchPerChannel_URL = m + "fetchPerChannel.mo";
		GroupSend_URL = m + "groupSend.mo";
		Query_Friend_List_URL = m + "queryFriendList.mo";
		Check_Friend_By_Id_URL = m + "checkFriend.mo";
		DeleteFriend_URL = m + "deleteFriend.mo";
		MoveFriend_URL = m + "moveFriend.mo";
		Move_Friend_From_Blacklist = m + "moveFriendFromBlacklist.mo";
		AddGroup_URL = m + "addGroup.mo";
		DeleteGroups_URL = m + "deleteGroups.mo";
		AdjustFriendGroup_URL = m + "adjustFriendGroup.mo";
		Update_Group_Name_URL = m + "updateGroupName.mo";

		// Messaging and group endpoints use im_host under /msg/; SeuUtil.analyzeFileUrl builds on
		// MSG_FILE_DOWNLOAD_URL.
		String g = im + "/msg/";
		GET_MSG_CONFIG = g + "getMsgConfig.mo";
		GROUP_GET_MSG_CONFIG = g + "getClusterMsgConfig.mo";
		LOAD_USER_URL = g + "loadUser.mo";
		GET_MESSAGE_BOX_URL = g + "getMessageBox.mo";
		QUERY_SESSION_LIST_URL = g + "querySessionList.mo";
		QUERY_MSG_LIST_URL = g + "queryMsgList.mo";
		DELETE_MSG_URL = g + "deleteMsg.mo";
		DELETE_SESSION_URL = g + "deleteSession.mo";
		PUSH_FEEDBACK_URL = g + "pushFeedback.mo";
		REG_APNSKEY_URL = g + "regApnsKey.mo";
		MSG_CHECK_FILE_URL = g + "checkFile.mo";
		MSG_CHECK_FILE_LIMIT_URL = g + "checkFileLimit.mo";
		MSG_FILE_UPLOAD_URL = g + "uploadFile.mo";
		MSG_FILE_SECOND_UPLOAD_URL = g + "secondUploadFile.mo";
		MSG_FILE_DOWNLOAD_URL = g + "downloadFile.mo";
		GROUP_QUERY_LIST_URL = g + "queryClusterList.mo";
		GROUP_QUERY_FILE_LIST_URL = g + "queryClusterFileList.mo";
		GROUP_QUERY_ALBUM_URL = g + "queryAlbum.mo";
		GROUP_CREATE_ALBUM_URL = g + "createAlbum.mo";
		GROUP_EDIT_ALBUM_URL = g + "editAlbum.mo";
		GROUP_DELETE_ALBUM_URL = g + "deleteAlbum.mo";
		GROUP_CREATE_ALBUM_PHOTO_URL = g + "createAlbumPhoto.mo";
		GROUP_DELETE_ALBUM_PHOTO_URL = g + "deleteAlbumPhoto.mo";
		GROUP_QUERY_NOTICE_LIST_URL = g + "queryNoticeList.mo";
		GROUP_QUERY_NOTICE_DETAIL_URL = g + "queryNoticeDetail.mo";
		GROUP_CREATE_NOTICE_URL = g + "createNotice.mo";
		GROUP_DELETE_NOTICE_URL = g + "deleteNotice.mo";
		GROUP_QUERY_NOTICE_READER_STATUS_URL = g + "queryNoticeReaderStatus.mo";
		GROUP_WARN_UNREADERS_URL = g + "warnUnreaders.mo";

		// 接口编号：连不上服务器时提示用
		Map<String, String> codes = new HashMap<String, String>();
		// The keys are the addresses just built above, so these puts must stay after them.
		// Endpoints not listed have no code. The map is filled completely before it replaces
		// URL_CODE, so readers never see it half-filled.
		codes.put(URL_APP_INITCONFIG, "010");
		codes.put(MI_Login_URL, "011");
		codes.put(Get_Logined_User_URL, "020");
		codes.put(Query_Index_App_URL, "027");
		codes.put(Query_Index_App_Anony_URL, "028");
		codes.put(Query_AppDetails_URL, "042");
		codes.put(Install_App_URL, "046");
		codes.put(Open_App_Method_Url, "047");
		codes.put(Get_App_Valid_Code, "048");
		codes.put(GET_MESSAGE_BOX_URL, "110");
		codes.put(QUERY_SESSION_LIST_URL, "111");
		URL_CODE = codes;
	}

	private static String host(PreferenceUtil pref, String key) {
		// An unset or empty key gives SERVER, which init has already set at this point, so SERVER
		// must be assigned before any host is read.
		String value = pref == null ? "" : pref.queryPersistSysString(key);
		return value.length() == 0 ? SERVER : trimSlash(value);
	}

	private static String trimSlash(String url) {
		// Only one trailing slash is removed: "h//" becomes "h/".
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
