/*
 * Holds one server request's options as public fields that start empty or at fixed defaults (POST,
 * timeout -1). The full constructor copies the page's arguments and derives netKey and serverGroup
 * from serverName. The same object then travels with the request to the network manager and the
 * screen callback.
 */
package app.request;

/**
 * 서버 요청 하나의 옵션. 페이지의 요청에서 만들어져 네트워크 매니저와 화면 callback 까지 함께 전달된다.
 */
public class RequestOptions {
	public boolean encrypt = false;
	public boolean showProgress = false;
	public String indicatorMsg = "";
	public boolean dummyService = false;
	public String sessionId = "";
	public String serverName = "";
	/** 요청을 보낸 서버 이름 (netInfoMap 의 키) */
	public String netKey = "";
	public String serverGroup = "";
	public String target = "";
	public String serviceInfo = "";
	public boolean cancelable = false;
	public String tagId = "";
	public int timeout = -1;
	public String method = "POST";
	public String userData = "";
	public String href = "";
	public String userComCode = "";
	public String resourcePath = "";
	public String errorCode = "";
	public String errorBody = "";

	public RequestOptions() {
	}

	public RequestOptions(boolean encrypt, boolean showProgress, String indicatorMsg, boolean dummyService,
			String sessionId, String serverName, String target, String serviceInfo, boolean cancelable,
			String tagId, int timeout, String method, String userData, String href) {
		this.encrypt = encrypt;
		this.showProgress = showProgress;
		this.indicatorMsg = indicatorMsg;
		this.dummyService = dummyService;
		this.sessionId = sessionId;
		this.serverName = serverName;
		// netKey and serverGroup both start equal to serverName. Only target is turned from null
		// into an empty string; the other text arguments are stored as given, null included.
		this.netKey = serverName;
		this.serverGroup = serverName;
		this.target = target == null ? "" : target;
		this.serviceInfo = serviceInfo;
		this.cancelable = cancelable;
		this.tagId = tagId;
		this.timeout = timeout;
		this.method = method;
		this.userData = userData;
		this.href = href;
	}
}
