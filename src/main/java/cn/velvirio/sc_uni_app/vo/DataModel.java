/*
 * Holds the logged-in account's state in one eagerly created singleton and turns it into service
 * addresses. setAccountBean splits an AccountBean into per-service configs. It keeps each one only
 * when it is present and, except for the basic config, flagged active. The static helpers then
 * read those configs through getInstance(). Each IP and port helper picks the inner or outer
 * address from SipManager.isInner(), falls back from an empty outer value to the inner one, and
 * sends IPs through checkIp; clear() resets all of it.
 */
package cn.velvirio.sc_uni_app.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.vo.authManage.AccountBean;
import cn.velvirio.sc_uni_app.vo.authManage.UserBean;
import cn.jaldevel.utils.StringUtils;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

/**账号信息相关数据模型
 */
public class DataModel {

	/**
	 * Created at class load, so getInstance() never returns null and every caller shares the same
	 * state.
	 */
	private static DataModel instance = new DataModel();

	public String token;
	private String url;

	private String messageUrl;
	private static final String VIDEO_SUFFIX = "/velvirio-video/data/video/";
	/**
	 * Path shared by getAppMsgUrl and getGisTrailUrl, so both build the same URL when app-msg is
	 * available.
	 */
	private static final String BUSINESS_SUFFIX = "/velvirio-app-msg/";

	public String getMessageUrl() {
		return messageUrl;
	}

	public void setMessageUrl(String messageUrl) {
		this.messageUrl = messageUrl;
	}

	private AccountBean accountBean;
	private UserBean userBean;
	/**
	 * These per-service configs are filled only in setAccountBean and reset together in
	 * clearAccountBean; a null one means that service is off for the current account.
	 */
	private AccountBean.SipBean.SipConfig sipConfig;
	private AccountBean.ApolloConfig apolloConfig;
	private AccountBean.AppMsgBean.AppMsgConfig appMsgConfig;
	private AccountBean.VideoBean.VideoConfig videoConfig;
	private AccountBean.WhiteboardBean.WhiteboardConfig whiteboardConfig;

	private DataModel() {
	}

	public static DataModel getInstance() {
		return instance;
	}

	public AccountBean getAccountBean() {
		return accountBean;
	}

	public void setAccountBean(AccountBean accountBean) {
		// Clears first so configs from a previous account never survive, even when the new bean is
		// null or lacks a service.
		clearAccountBean();
		if (accountBean == null)
			return;
		this.accountBean = accountBean;
		// A service config is kept only when the service is flagged active and carries data;
		// otherwise its field stays null and its availability check returns false.
		if (accountBean.getSip() != null && accountBean.getSip().isActived()) {
			if (accountBean.getSip().getData() != null) {
				sipConfig = accountBean.getSip().getData();
			}
		}
		// Unlike the other services, the basic config is taken without an activation check.
		if (accountBean.getBasic() != null) {
			apolloConfig = accountBean.getBasic();
		}
		if (accountBean.getAppMsg() != null
				&& accountBean.getAppMsg().isActived()) {
			if (accountBean.getAppMsg().getData() != null) {
				appMsgConfig = accountBean.getAppMsg().getData();
			}
		}
		if (accountBean.getVideo() != null
				&& accountBean.getVideo().isActived()) {
			if (accountBean.getVideo().getData() != null) {
				videoConfig = accountBean.getVideo().getData();
			}
		}
		if (accountBean.getWhiteboard() != null
				&& accountBean.getWhiteboard().isActived()) {
			if (accountBean.getWhiteboard().getData() != null) {
				whiteboardConfig = accountBean.getWhiteboard().getData();
			}
		}
	}

	public UserBean getUserBean() {
		return userBean;
	}

	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public AccountBean.SipBean.SipConfig getSipConfig() {
		return sipConfig;
	}

	public AccountBean.ApolloConfig getApolloConfig() {
		return apolloConfig;
	}

	public AccountBean.AppMsgBean.AppMsgConfig getAppMsgConfig() {
		return appMsgConfig;
	}

	public AccountBean.VideoBean.VideoConfig getVideoConfig() {
		return videoConfig;
	}

	/**
	 * Private; outside code goes through isWhiteBoardAvailable and the whiteboard IP and port
	 * helpers.
	 */
	private AccountBean.WhiteboardBean.WhiteboardConfig getWhiteboardConfig() {
		return whiteboardConfig;
	}

	/**
	 * @return 返回baseUrl字符串 格式为[http://xx.xx.xx.xx:xxxx]
	 */
	public static String getOnlyBaseUrl(SipManager sipManager) {
		// Built only from VersionConfig's default host and port.
		VersionConfig config = VersionConfig.getInstance();
		return "http://" + config.getDefaultHost() + ":" + config.getDefaultPort();
	}

	/**
	 * ip为空或无效时，使用配置文件IP
	 */
    private static String checkIp(String ip,SipManager sipManager){
	   // Null, loopback and the any-address count as invalid; an empty string is returned as is.
	   if(ip == null || "127.0.0.1".equals(ip) || "0.0.0.0".equals(ip)){
	       String addr = null;
		   if(sipManager.isInner()){
			   // Inner mode reads the ACCHOST entry and outer mode the ACCOUTHOST entry, each with
			   // an empty string as default.
			   addr = sipManager.getSipContext().getConfigurationService().getString("ACCHOST.AppConfigurationEntry", "");
		   }else{
			   addr = sipManager.getSipContext().getConfigurationService().getString("ACCOUTHOST.AppConfigurationEntry", "");
		   }
		   return addr;
	   }else{
	       return ip;
	   }
    }
	
	
	public static int getOrgMemberId() {
		if (getInstance().getUserBean() != null) {
			return getInstance().getUserBean().getOrgMemberId();
		}
		// 0 means no user is loaded.
		return 0;
	}

	public static String getSelfMemberName(Context context) {
		// Stays null when the contact manager has no token or no member matches the own org member
		// id.
		String name = null;
		if (ContactManager.getInstance(context).hasToken()) {
			OrgMember member = ContactManager.getInstance(context)
					.getOrgMemberById(getOrgMemberId());
			if (member != null) {
				name = member.getMemName();
			}
		}
		return name;
	}

	public static String getShowName() {
		String showName = "";
		UserBean userBean = getInstance().getUserBean();
		if (userBean != null) {
			showName = userBean.getShowname();
			// Falls back to the username when the display name is null or empty; with no user
			// loaded the result is an empty string.
			if (TextUtils.isEmpty(showName)) {
				showName = userBean.getUsername();
			}
		}
		return showName;
	}

	public static int getCorpId() {
		if (getInstance().getUserBean() != null) {
			return getInstance().getUserBean().getCorpId();
		}
		return 0;
	}

	public static int getUserId() {
		// -1 is returned both when no user is loaded and when the stored id is 0, so 0 is never
		// returned.
		int result = -1;
		if (getInstance().getUserBean() != null
				&& getInstance().getUserBean().getUserId() != 0) {
			result = getInstance().getUserBean().getUserId();
		}
		return result;
	}

	/**
	 * 白板
	 */
	public static boolean isWhiteBoardAvailable() {
		// Call before the whiteboard IP and port helpers, which read the config without a null
		// check.
		return getInstance().getWhiteboardConfig() != null;
	}

	public static String getWhiteBoardIp(SipManager mgr) {
		String ip;
		if (mgr.isInner()) {
			ip = getInstance().getWhiteboardConfig().getWhiteboardIp();
		} else {
			ip = getInstance().getWhiteboardConfig().getOutWhiteboardIp();
			// Outer mode prefers the outer address but falls back to the inner one when it is
			// empty.
			if (StringUtils.isEmpty(ip)) {
				ip = getInstance().getWhiteboardConfig().getWhiteboardIp();
			}
		}
		return checkIp(ip,mgr);
	}

	public static int getWhiteBoardPort(SipManager mgr) {
		String port;
		if (mgr.isInner()) {
			port = getInstance().getWhiteboardConfig().getWhiteboardPort();
		} else {
			port = getInstance().getWhiteboardConfig().getOutWhiteboardPort();
			if (StringUtils.isEmpty(port)) {
				port = getInstance().getWhiteboardConfig().getWhiteboardPort();
			}
		}
		// 6888 is the default given to toInt when no usable port remains.
		return StringUtils.toInt(port, 6888);
	}

	/**
	 * apollo
	 */
	public static boolean isApolloAvailable() {
		// Checks the basic config on the account bean itself, the same condition setAccountBean
		// uses to fill apolloConfig.
		return getInstance().getAccountBean() != null
				&& getInstance().getAccountBean().getBasic() != null;
	}

	public static String getApolloIp(SipManager mgr) {
		String ip;
		if (mgr.isInner()) {
			ip = getInstance().getApolloConfig().getApolloIp();
		} else {
			ip = getInstance().getApolloConfig().getOutApolloIp();
			if (StringUtils.isEmpty(ip)) {
				ip = getInstance().getApolloConfig().getApolloIp();
			}
		}
		return checkIp(ip,mgr);
	}

	public static String getApolloPort(SipManager mgr) {
		String port;
		if (mgr.isInner()) {
			port = getInstance().getApolloConfig().getApolloPort();
		} else {
			port = getInstance().getApolloConfig().getOutApolloPort();
			if (StringUtils.isEmpty(port)) {
				port = getInstance().getApolloConfig().getApolloPort();
			}
		}
		// Example: outer mode with an empty outer port and inner port 61614 yields 61614; with
		// both empty it yields 61613.
		if (StringUtils.isEmpty(port)) {
			port = "61613";
		}
		return port;
	}

	/**
	 * Gis Trail
	 */
	public static String getGisTrailUrl(SipManager mgr) {
		String url = null;
		// Returns null when app-msg is off, while getAppMsgUrl assumes the config is present.
		if (isAppMsgAvailable()) {
			url = "http://" + getAppMsgIp(mgr) + ":" + getAppMsgPort(mgr)
					+ BUSINESS_SUFFIX;
		}
		return url;
	}

	/**
	 * 获取video 地址
	 */
	public static boolean isVideoUrlAvailable() {
		return getInstance().getVideoConfig() != null;
	}

	public static String getVideoUrl(SipManager mgr) {
		StringBuilder videoUrlBuilder = new StringBuilder();
		// With no video config the result is an empty string, not null.
		if (isVideoUrlAvailable()) {
			AccountBean.VideoBean.VideoConfig videoConfig = getInstance()
					.getVideoConfig();
			// There is no fallback here: outer mode uses the outer IP and port as they are, and
			// the IP does not pass through checkIp.
			if (mgr.isInner()) {
				videoUrlBuilder.append("http://");
				videoUrlBuilder.append(videoConfig.getScVideoIp());
				videoUrlBuilder.append(":");
				videoUrlBuilder.append(videoConfig.getScVideoPort());
				videoUrlBuilder.append(VIDEO_SUFFIX);
			} else {
				videoUrlBuilder.append("http://");
				videoUrlBuilder.append(videoConfig.getOutScVideoIp());
				videoUrlBuilder.append(":");
				videoUrlBuilder.append(videoConfig.getOutScVideoPort());
				videoUrlBuilder.append(VIDEO_SUFFIX);
			}
		}
		return videoUrlBuilder.toString();
	}

	/**
	 * 获取 App 地址
	 */

	@Deprecated
	public static String getBusinessUrl(SipManager mgr) {
		return getAppMsgUrl(mgr);
	}

	/**
	 * app-msg
	 */
	public static boolean isAppMsgAvailable() {
		return getInstance().getAppMsgConfig() != null;
	}

	public static String getAppMsgUrl(SipManager mgr) {
		return "http://" + getAppMsgIp(mgr) + ":" + getAppMsgPort(mgr)
				+ BUSINESS_SUFFIX;
	}

	public static String getAppMsgIp(SipManager mgr) {
		String ip;
		if (mgr.isInner()) {
			ip = getInstance().getAppMsgConfig().getAppMsgIp();
		} else {
			ip = getInstance().getAppMsgConfig().getOutAppMsgIp();
			if (StringUtils.isEmpty(ip)) {
				ip = getInstance().getAppMsgConfig().getAppMsgIp();
			}
		}
		return checkIp(ip,mgr);
	}

	public static String getAppMsgPort(SipManager mgr) {
		String port;
		if (mgr.isInner()) {
			port = getInstance().getAppMsgConfig().getAppMsgPort();
		} else {
			port = getInstance().getAppMsgConfig().getOutAppMsgPort();
			if (StringUtils.isEmpty(port)) {
				port = getInstance().getAppMsgConfig().getAppMsgPort();
			}
		}
		// 8080 is used when both candidate ports are empty.
		if (StringUtils.isEmpty(port)) {
			port = "8080";
		}
		return port;
	}

	/**
	 * sip
	 */
	public static boolean isSipAvailable() {
		return getInstance().getSipConfig() != null;
	}

	public static boolean isSipTelAvailable() {
		// Needs a SIP config and a non-null phone number; an empty number still counts as
		// available.
		return getInstance().getSipConfig() != null
				&& getInstance().getSipConfig().getSipTel() != null;
	}

	public static String getSipTel() {
		if (isSipTelAvailable()) {
			return getInstance().getSipConfig().getSipTel();
		}
		return null;
	}

	public static String getSipIp(SipManager mgr) {
		// A useSbc of 0 selects the direct SIP server and any other value the SBC address; the
		// result then goes through checkIp. This requires a SIP config.
		String ip = getInstance().getSipConfig().getUseSbc() == 0 ? getInstance()
				.getSipConfig().getSipIp() : getInstance().getSipConfig()
				.getSbcIp();
		return checkIp(ip,mgr);
	}

	public static int getSipPort(boolean tlsEnabled,SipManager mgr) {
		String port = getInstance().getSipConfig().getUseSbc() == 0 ? getInstance()
				.getSipConfig().getSipPort() : getInstance().getSipConfig()
				.getSbcPort();
		// With TLS, the TLS port replaces both the SIP and the SBC port; Integer.parseInt throws
		// NumberFormatException if the chosen string is null or not a number.
		return Integer.parseInt(tlsEnabled ? getInstance().getSipConfig().getTlsPort() : port);
	}

	public void clear() {
		// Unlike setAccountBean, which clears only the account part, this also drops the token,
		// both URLs and the user.
		clearAccountBean();
		token = null;
		url = null;
		messageUrl = null;
		userBean = null;
	}

	private void clearAccountBean() {
		accountBean = null;
		sipConfig = null;
		apolloConfig = null;
		appMsgConfig = null;
		videoConfig = null;
		whiteboardConfig = null;
	}
}
