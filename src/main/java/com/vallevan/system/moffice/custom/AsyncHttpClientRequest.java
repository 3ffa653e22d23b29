/*
 * Sends a GET request through the loopj asynchronous client and reports the outcome to a
 * caller-supplied Handler as a JSON string in a message with what = 3. sendRquest builds the
 * client in initHttpClient, whose cookie store merges the per-instance cookieMap with the static
 * preCookieMap. The inner response handler routes both callbacks into netWorkCode, which turns the
 * status into the JSON envelope from HttpResultData. On a 200 it also parses Set-Cookie headers
 * into preCookieMap, so later instances send those cookies too. Setters must run before
 * sendRquest, because the cookie domain, path, map and user agent are read while the client is
 * built.
 */
package com.vallevan.system.moffice.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.vallevan.system.moffice.unit.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用三方异步请求处理请求数据
 * 
 * 
 */
public class AsyncHttpClientRequest {
	private StringBuilder cookieStr = new StringBuilder();// cookie字符串
	private String cookieDomain;// cookie域名
	private String cookiePath = "/";// cookie路径
	private String currentUrl = "";// 当前请求连接
	/**
	 * Filled by sendMessage with the target host URI of the finished request, unless
	 * isBooleanNetWork has been set.
	 */
	private String currentHost = "";// 当前请求城名
	private String userAgent = "";// 设备名称

	/**
	 * Rebuilt on every initHttpClient call, so each request starts from the current cookieMap and
	 * preCookieMap.
	 */
	private CookieStore cookieStore;// cookie
	/**
	 * Caller-supplied cookies, stamped with cookieDomain and cookiePath when the store is built.
	 */
	private HashMap<String, String> cookieMap = new HashMap<String, String>();// 用于存储cookie
	private String httpRequestMethod = "get";// 默认请求方式
	private Context context;
	private Handler handler;
	private HashMap<String, String> mData = null;// 请求参数键值对
	private AsyncHttpClient httpClient;
	/**
	 * Names of cookies dropped from preCookieMap because a Set-Cookie header carried an expiry at
	 * or before now; a name is added only if it was present in the map.
	 */
	private ArrayList<String> expiresCookie = new ArrayList<String>();
	/**
	 * Milliseconds, applied to connect, response and overall timeouts alike.
	 */
	private int connetTimeOut = 10000;// 请求超时时间

	/**
	 * Set once a response arrives with a status other than 200 or 302 and never reset, so later
	 * sendMessage calls on this instance skip the host lookup.
	 */
	private boolean isBooleanNetWork = false;

	/**
	 * Static, so every instance shares it; filled from 200 responses and copied into each new
	 * cookie store.
	 */
	public static HashMap<String, String> preCookieMap = new HashMap<String, String>(); // 存储网页缓存的cookie

	/**
	 * @param url
	 *            请求的连接
	 * @param mContext
	 *            上下文
	 * @param mHandler
	 *            hander对象
	 */
	public void sendRquest(String url, Context mContext, Handler mHandler) {
		// Context must be set before initHttpClient, because getCookieStore builds a
		// PersistentCookieStore from it.
		this.context = mContext;
		this.handler = mHandler;
		String result = "";
		try {
			httpClient = initHttpClient();

			// 获取请求方式
			if (httpRequestMethod.equals("get")) {
				get(httpClient, url);

			} else {
				post(httpClient, url);
			}

		} catch (KeyManagementException e) {
			// Setup failures map to result codes 2 to 7 with responseStatus 0, and the receiver
			// treats any result other than 1 as a failure. If the failure happens inside
			// initHttpClient on the first call, httpClient is still null, so sendMessage skips the
			// host lookup.
			result = HttpResultData(2, e.getMessage(), 0);
			sendMessage(result);
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			result = HttpResultData(3, e.getMessage(), 0);
			sendMessage(result);
			e.printStackTrace();
		} catch (KeyStoreException e) {
			result = HttpResultData(4, e.getMessage(), 0);
			sendMessage(result);
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			result = HttpResultData(5, e.getMessage(), 0);
			sendMessage(result);
			e.printStackTrace();
		} catch (CertificateException e) {
			result = HttpResultData(6, e.getMessage(), 0);
			sendMessage(result);
			e.printStackTrace();
		} catch (IOException e) {
			result = HttpResultData(7, e.getMessage(), 0);
			sendMessage(result);
			e.printStackTrace();
		}
	}

	/**
	 * 设置https证书信息
	 * 
	 * @return
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private AsyncHttpClient initHttpClient() throws KeyManagementException,
			UnrecoverableKeyException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException {

		// An empty key store loaded from a null stream, needed only to satisfy the base
		// SSLSocketFactory constructor; real sockets come from the inner class's own SSLContext.
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);

		SSLSocketFactory sslf = new SSLSocketFactoryEx(trustStore);
		sslf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);

		AsyncHttpClient httpClient = HttpUtil.getClient();
		httpClient.setConnectTimeout(connetTimeOut);
		cookieStore = getCookieStore();

		httpClient.setCookieStore(cookieStore);
		// Redirects are off so a 302 reaches netWorkCode, which hands the Location value to the
		// caller instead of following it.
		httpClient.setEnableRedirects(false);
		httpClient.setResponseTimeout(connetTimeOut);
		httpClient.setTimeout(connetTimeOut);
		httpClient.setUserAgent(userAgent);
		httpClient.setURLEncodingEnabled(true);
		httpClient.getHttpClient().getParams()
				.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.ISO_8859_1);
		httpClient.setSSLSocketFactory(sslf);

		return httpClient;
	}

	/**
	 * Adds cookieMap entries first, then preCookieMap entries, all with the same domain and path;
	 * null keys are skipped in both loops.
	 */
	private CookieStore getCookieStore() {
		// 持久化Cookie
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);

		// 存储需手动添加的cookie
		for (String key : cookieMap.keySet()) {
			if (key != null) {
				BasicClientCookie cookie = new BasicClientCookie(key,
						cookieMap.get(key));
				// Version 0 marks these as Netscape-style cookies.
				cookie.setVersion(0);
				cookie.setDomain(cookieDomain);
				cookie.setPath(cookiePath);
				myCookieStore.addCookie(cookie);
			}
		}

		// 将网页缓存里的cookie存储到客户端
		for (String key : preCookieMap.keySet()) {
			if (key != null) {
				BasicClientCookie cookie = new BasicClientCookie(key,
						preCookieMap.get(key));
				cookie.setVersion(0);
				cookie.setDomain(cookieDomain);
				cookie.setPath(cookiePath);
				myCookieStore.addCookie(cookie);
			}
		}

		return myCookieStore;
	}

	// get方式请求
	private void get(AsyncHttpClient httpClient, String url) {

		AsyncHttpClientReponseHandlers reponseHandler = new AsyncHttpClientReponseHandlers();
		reponseHandler.setCharset(HTTP.ISO_8859_1);
		httpClient.get(url, reponseHandler);
	}

	// post方式请求
	private void post(AsyncHttpClient httpClient, String url) {

	}

	/**
	 * Example: a 302 with a Location header yields result 1, responseMsg set to that location, and
	 * responseStatus 302. A 404 yields result 404 with an empty message, which the receiver reads
	 * as a failure. If there are several Location headers the last wins; with none the message is
	 * empty. A null body on a 200 throws inside new String, and the response handler turns that
	 * into result 3.
	 */
	private void netWorkCode(int responseStatus, Header[] headers,
			byte[] respBytes) throws UnsupportedEncodingException,
			ParseException, JSONException {
		String result = "";
		switch (responseStatus) {
		case 200:
			// 处理cookie
			expiresCookie(headers);
			result = HttpResultData(1, new String(respBytes, HTTP.UTF_8),
					responseStatus);
			break;
		case 302:
			// 跳转
			String contentLocation = "";
			for (Header header : headers) {

				if (header.getName().equals("Location")) {
					contentLocation = header.getValue();
				}
			}
			// The header value's bytes are taken as ISO-8859-1 and re-read as UTF-8, which
			// restores non-ASCII characters in the location that were first read as Latin-1.
			result = HttpResultData(
					1,
					new String(contentLocation.getBytes(HTTP.ISO_8859_1),
							HTTP.UTF_8), responseStatus);
			break;
		default:
			isBooleanNetWork = true;
			result = HttpResultData(responseStatus, "", responseStatus);
			break;
		}

		sendMessage(result);
	}

	/**
	 * 发送结果消息
	 */
	private void sendMessage(String result) {
		// Both branches send the same message; the second one also records currentHost from the
		// HTTP_TARGET_HOST attribute of the client's context.
		if (isBooleanNetWork || httpClient == null) {
			Message msg = Message.obtain();
			msg.obj = result;
			msg.what = 3;
			handler.sendMessage(msg);
		} else {
			HttpHost target = (HttpHost) httpClient.getHttpContext()
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			currentHost = target.toURI();
			Message msg = Message.obtain();
			msg.obj = result;
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 网络请求返回
	 * 
	 * @param result
	 * @param msg
	 * @param reponseStatus
	 * @return
	 */
	private String HttpResultData(int result, String msg, int reponseStatus) {
		// Builds the envelope every message carries, with keys result, responseMsg and
		// responseStatus. For example, HttpResultData(7, "timeout", 0) gives result 7, responseMsg
		// "timeout" and responseStatus 0.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", result);
			jsonObject.put("responseMsg", msg);
			jsonObject.put("responseStatus", reponseStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	// 保存cookie
	private void expiresCookie(Header[] headers) throws ParseException {
		String cookieName = null;
		for (int i = 0; i < headers.length; i++) {
			// toString on the header gives "Set-Cookie: " followed by the value, so substring(12)
			// strips exactly that 12-character prefix.
			String headerName = headers[i].toString();
			if (headerName.contains("Set-Cookie")) {

				boolean isValid = true;
				String cookieStr = headers[i].toString();

				if (cookieStr != null) {
					String cookies = cookieStr.substring(12);
					String[] cookie_elem = cookies.split("[;]");
					String cookieValue = null;
					for (int j = 0; j < cookie_elem.length; j++) {
						// Splits only on the first '=' so values that contain '=' stay whole. For
						// example, "sid=abc; Path=/" gives cookieName sid and cookieValue abc; a
						// first segment without '=' leaves cookieValue null.
						String[] cookie = cookie_elem[j].split("[=]", 2);
						if (j == 0) {
							cookieName = cookie[0].trim();
							if (cookie.length > 1) {
								cookieValue = cookie[1].trim();
							}
						}
						// Only an attribute named exactly "expires", in lowercase, is checked for
						// expiry.
						if (cookie[0].toString().trim().equals("expires")) {

							String cookieDate = cookie[1];
							// Accepts the dashed form "Wed, 09-Jun-2021 10:18:14 GMT" and the
							// spaced form "Wed, 09 Jun 2021 10:18:14 GMT"; any other form throws
							// ParseException, which the response handler reports as result 3.
							Date date;
							try {
								date = new SimpleDateFormat(
										"E, dd-MMM-yyyy HH:mm:ss 'GMT'",
										Locale.ENGLISH).parse(cookieDate);
							} catch (ParseException e) {
								date = new SimpleDateFormat(
										"E, dd MMM yyyy HH:mm:ss 'GMT'",
										Locale.ENGLISH).parse(cookieDate);
							}
							Date currentDate = new Date();
							// An expiry equal to now also counts as expired.
							if (currentDate.getTime() >= date.getTime()) {
								isValid = false;
							}
						}
					}
					if (isValid) {
						// cookieName carries over from the first segment of this header, so the
						// whole header stores or removes a single entry.
						this.preCookieMap.put(cookieName, cookieValue);
					} else {
						if (this.preCookieMap.get(cookieName) != null) {
							this.preCookieMap.remove(cookieName);
							expiresCookie.add(cookieName);
						}
					}
				}
			}
		}

	}

	private void expiresCookies(Header[] headers) throws ParseException {
		String cookieName = null;
		boolean isValid = true;
		for (Header header : headers) {
			String headerName = header.getName();

			if (headerName.equals("Set-Cookie")) {
				String cookies = header.getValue();
				for (String cookie : cookies.split(";")) {

					for (String cook : cookie.split(",")) {
						String[] cook2 = cook.split("=");
						cookieName = cook2[0];
						String cookieValue = cook2[1];
						this.preCookieMap.put(cookieName, cookieValue);

					}
				}
			}

			if (headerName.equals("Expires")) {
				String cookieDate = header.getValue();
				Date date = new SimpleDateFormat(
						"E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
						.parse(cookieDate);
				Date currentDate = new Date();
				if (currentDate.getTime() >= date.getTime()) {
					isValid = false;
				}
			}

			if (!isValid) {
				if (this.preCookieMap.get(cookieName) != null) {
					this.preCookieMap.remove(cookieName);
					expiresCookie.add(cookieName);
				}
			}

		}
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}

	public String getCookiePath() {
		return cookiePath;
	}

	public void setCookiePath(String cookiePath) {
		this.cookiePath = cookiePath;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public String getCurrentHost() {
		return currentHost;
	}

	public void setCurrentHost(String currentHost) {
		this.currentHost = currentHost;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HashMap<String, String> getCookieMap() {
		return cookieMap;
	}

	/**
	 * The instance keeps the caller's map itself, so later changes the caller makes show up in the
	 * next cookie store built.
	 */
	public void setCookieMap(HashMap<String, String> cookieMap) {
		this.cookieMap = cookieMap;
	}

	public ArrayList<String> getExpiresCookie() {
		return expiresCookie;
	}

	public void setExpiresCookie(ArrayList<String> expiresCookie) {
		this.expiresCookie = expiresCookie;
	}

	/*
	 * 使用系统默认证书校验的SSL套接字工厂
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			// 使用系统默认的信任管理器
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Wraps an already connected socket in TLS for the given host and port.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/*
	 * 内部类继承文本字符流的处理的方法
	 */
	class AsyncHttpClientReponseHandlers extends AsyncHttpResponseHandler {
		private String reponseResult;

		@Override
		public void onFailure(int responseStatus, Header[] headers,
				byte[] respBytes, Throwable error) {
			AsyncHttpClientRequest send = AsyncHttpClientRequest.this;
			try {
				netWorkCode(responseStatus, headers, respBytes);
			} catch (Exception error1) {
				// Any exception thrown by netWorkCode becomes result 3 with responseStatus 0, sent
				// through the outer sendMessage.
				reponseResult = HttpResultData(3, error1.getMessage(), 0);
				send.sendMessage(reponseResult);
				error1.printStackTrace();
			}
		}

		@Override
		public void onSuccess(int responseStatus, Header[] headers,
				byte[] respBytes) {
			AsyncHttpClientRequest send = AsyncHttpClientRequest.this;
			try {
				netWorkCode(responseStatus, headers, respBytes);
			} catch (Exception error1) {
				reponseResult = HttpResultData(3, error1.getMessage(), 0);
				send.sendMessage(reponseResult);
				error1.printStackTrace();
			}
		}
	}

}
