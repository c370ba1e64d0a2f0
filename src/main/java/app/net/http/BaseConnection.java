/*
 * Holds the shared HTTP client and connection settings that subclasses use to send requests, and
 * turns each reply into a call to the subclass's getResponseData or handlingError. Settings arrive
 * once through initFoundationInfo; connect then builds or replaces the HttpRequestClient and seeds
 * its cookie store, either from the previous client or from the WebView cookies for the default
 * URL. requestAndReceiveData builds header and body parameters, settles the target URL and
 * dispatches by HTTP method. Every success handler copies the client's cookies back to the WebView
 * before passing the body on. The httpClient field is the state all these methods share, and
 * netDisconnect shuts it down and clears it.
 */
package app.net.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.NetworkMessages.ErrorMessages;
import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;

import app.util.io.StreamUtils;
import app.request.RequestOptions;

import org.apache.http.Header;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * 기본 연결 클래스 입니다.
 */
public abstract class BaseConnection {

  /**
   * Built by connect or extendRequestAndReceiveData and cleared by netDisconnect.
   * requestAndReceiveData uses it without a null check, so connect must have run first.
   */
  protected HttpRequestClient httpClient = null;
  /**
   * Set together by the first initFoundationInfo call and passed, with three of the flags below,
   * to every new HttpRequestClient.
   */
  protected String _agent = null;
  protected String _defaultConnectionURL = null;
  /**
   * Also the fallback in requestAndReceiveData when RequestOptions.timeout is -1.
   */
  protected int _timeout = 0;
  protected String _encoding = null;
  /**
   * Only tested for null. When it is set and the request URL is empty, RequestOptions.resourcePath
   * is appended to the default URL.
   */
  protected String _resourceUpdateUri = null;
  protected Context m_context;

  private int requestState;

  /**
   * When true, connect replaces the client on every call and carries the old cookie store over.
   * When false, an existing client is kept as is.
   */
  protected boolean oneTimeConnectClient = false;

  /**
   * m_useUnTrustedCert, m_sniSetupMode and m_redirectEnabled are read only when a new
   * HttpRequestClient is built. Changing them has no effect on a client that already exists.
   */
  protected boolean m_useUnTrustedCert = false;
  protected boolean m_sniSetupMode = false;
  protected boolean m_redirectEnabled = true;
  protected boolean m_useSelfTrustedCert = false;

  /**
   * 전송된 응답 데이터 처리
   * 
   * @param httpheaders
   * @param msg
   */
  public abstract void getResponseData (Header[] httpheaders,
                                        String msg,
                                        int waitIconType);

  /**
   * 오류 처리
   * 
   * @param code
   * @param msg
   */
  public abstract void handlingError (int code, String msg, int waitIconType);

  /**
   * 오류 처리
   * 
   * @param code
   * @param msg
   * @param data
   * @param waitIconType
   */
  public void handlingError (int code, String msg, String data, int waitIconType) {
  }

  /**
   * 연결 종료
   */
  public abstract void disconnect ();

  protected void setContext (Context context) {
    m_context = context;
  }

  protected void enableRedirectHandler (boolean enable) {
    m_redirectEnabled = enable;
  }

  protected void setUpSniMode (boolean enable) {
    m_sniSetupMode = enable;
  }

  /**
   * URL 받은 데이터 을 설정 합니다.
   * 
   * @param host
   * @param ct
   * @param timeout
   * @param value
   */
  public void initFoundationInfo (String host,
                                  String ct,
                                  int timeout,
                                  String value,
                                  String uri) {

    // Only the first call takes effect. Once a default URL is stored, later calls change nothing
    // unless resetConnectionUrl has set it back to null. For example, init(h1, ...) followed by
    // init(h2, ...) keeps h1 and the first call's timeout and encoding.
    if (_defaultConnectionURL == null) {
      _defaultConnectionURL = host;
      _agent = ct;
      _timeout = timeout;
      _encoding = value;
      _resourceUpdateUri = uri;
    }
  }

  public String getConnectionUrl () {
    return _defaultConnectionURL;
  }

  public void resetConnectionUrl (String newUrl) {
    // Replaces only the stored URL. A client already built was given the old value, but the next
    // fresh client and the WebView cookie lookup in applyCookieStore use the new one.
    _defaultConnectionURL = newUrl;

  }

  /**
   * 연결
   * 
   * @param stateValue
   *          화면 반응 상태
   * @return 네트워크를 사용할 수 없으면 false
   */
  public synchronized boolean connect (int stateValue) {

    // With no network, code 9996 is reported with the connection-error message, disconnect is
    // called and false is returned. Otherwise a client exists afterwards and true is returned.
    if (ResourceUtils.isNetworkAvailable()) {

      org.apache.http.client.CookieStore bStore = null;

      // Reuse mode. An existing client and its connection pool are kept, and its own cookie store
      // is captured only so applyCookieStore can set it back on the same client.
      if (oneTimeConnectClient == false) {
        if (httpClient != null) {
          Logger.info("NETWORK_PROCESSING",
                      "// Network connection pool is already created");
          bStore = getHttpClient().getCookieStore();
        } else {
          httpClient = new HttpRequestClient(_agent,
                                             _timeout,
                                             _encoding,
                                             _defaultConnectionURL,
                                             m_useUnTrustedCert,
                                             m_sniSetupMode,
                                             m_redirectEnabled);
        }
      } else {

        // One-shot mode. The old client's cookie store is captured before the reference is
        // dropped, so session cookies carry over onto the client built below.
        if (httpClient != null) {
          Logger.info("NETWORK_PROCESSING",
                      "// Network connection pool is already created");
          bStore = getHttpClient().getCookieStore();
          httpClient = null;
        }
        httpClient = new HttpRequestClient(_agent,
                                           _timeout,
                                           _encoding,
                                           _defaultConnectionURL,
                                           m_useUnTrustedCert,
                                           m_sniSetupMode,
                                           m_redirectEnabled);
        // 1분 이상 유휴 상태인 연결을 종료한다.
        getHttpClient().getConnectionManager().closeIdleConnections(1, TimeUnit.MINUTES);

      }

      // A null store means a freshly built client with no predecessor. In that case cookies are
      // imported from the WebView instead.
      applyCookieStore(bStore);

    } else {
      handlingError(9996,
                    ErrorMessages.networkConnectionError,
                    stateValue);
      disconnect();
      return false;
    }

    return true;
  }

  /**
   * URLConnection 으로 직접 요청하여 수신받은 데이터를 반환합니다.
   * 
   * @param urlValue
   *          접속 주소
   * @param params
   *          전송 parameters
   * @param charset
   *          주소 캐릭셋
   * @return 응답 데이터
   * @throws Exception
   */
  public String directUrlConnection (String urlValue,
                                     ParameterMap params,
                                     String charset) throws Exception {
    // Encodes the address in charset and decodes it back. Characters the charset can represent
    // come back unchanged, and the others become the charset's replacement.
    String targetUrl = new String(urlValue.getBytes(charset), charset);
    URL url = new URL(targetUrl);
    URLConnection connection = url.openConnection();
    // With output enabled, writing parameters makes an HTTP connection send them as the request
    // body, for example a=1&b=2 from toQueryString.
    connection.setDoOutput(true);
    OutputStreamWriter writer = null;
    BufferedReader reader = null;
    try {
      if (params != null) {
        writer = new OutputStreamWriter(connection.getOutputStream());
        writer.write(params.toQueryString());
        writer.flush();
      }
      // 파라미터를 전송한 경우 같은 연결에서 응답을 읽는다.
      reader = new BufferedReader(StreamUtils.toReader(writer != null
          ? connection.getInputStream() : url.openStream()));
      // Lines are appended without separators, so a response of two lines a and b comes back as
      // "ab".
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
      String result = sb.toString();
      Logger.d("directConnectionUrl", "directConnectionUrl[" + result + "]");
      return result;
    } finally {
      // Both are null-checked because an exception may leave the try block before either was
      // created. The reader is closed first.
      if (reader != null) {
        reader.close();
      }
      if (writer != null) {
        writer.close();
      }
    }
  }

  /**
   * network 객체를 종료 합니다.
   */
  public void netDisconnect () {
    // After this, getHttpClient returns null. The next connect builds a new client whose cookies
    // come from the WebView rather than from this one.
    if (httpClient != null) {
      httpClient.shutdown();
      httpClient = null;
    }
  }

  /**
   * 웹서버에 요청하고 수신받은 데이터를 handler 로 전달합니다.
   * 
   * @param extendURL
   *          접속 추가 주소 값 이 들어갑니다.
   * @param p
   *          전송 parameters 값 이 들어갑니다.
   * @param reContentType
   *          전송 데이터 타입
   * @param handler
   *          응답 처리
   */
  public void extendRequestAndReceiveData (String extendURL,
                                           FormParams p,
                                           String reContentType,
                                           ResponseHandler handler) {
    // Builds a client if none exists yet, but unlike connect it applies no stored cookies. The
    // timeout last set on an existing client stays in force.
    if (httpClient == null) {
      httpClient = new HttpRequestClient(_agent,
                                         _timeout,
                                         _encoding,
                                         _defaultConnectionURL,
                                         m_useUnTrustedCert,
                                         m_sniSetupMode,
                                         m_redirectEnabled);
    }

    // p takes the params slot, as in requestAndReceiveData, and the header slot holds an empty
    // set.
    httpClient.postQuiet(extendURL, new FormParams(_encoding), p, reContentType, handler);
  }

  /**
   * json type을 전송과 받습니다.
   * 
   * @param URL
   * @param header
   * @param pmf
   * @param ct
   * @param waitIconType
   */
  public synchronized void requestAndReceiveData (String URL,
                                                  JSONObject header,
                                                  FormParams pmf,
                                                  String ct,
                                                  RequestOptions extValue,
                                                  final int waitIconType) {
    // pf collects the request headers from the header JSON, while pmf carries the body or query
    // parameters.
    FormParams pf = new FormParams(_encoding);
    Iterator<String> httpheadKeys = header.keys();
    String targetConnectionUrl = URL;
    try {

      if (httpheadKeys == null) {
        Logger.d("NETWORK_PROCESSING", "// httpheadKeys is null");
        handlingError(9997,
                      ErrorMessages.internalNetworkError,
                      waitIconType);
        return;
      }

      // Each top-level key becomes a header parameter. getString turns non-string values into
      // text, so 5 becomes "5".
      while (httpheadKeys.hasNext()) {
        String key = httpheadKeys.next();
        String value = header.getString(key);
        pf.setParam(key, value);
      }

      // When the JSESSIONID cookie lookup gives a non-empty result, that result is sent as the
      // Cookie header.
      if (!TextUtils.isEmpty(ResourceUtils.getCookieValue("JSESSIONID", true))) {
        pf.setParam("Cookie", ResourceUtils.getCookieValue("JSESSIONID", true));
      }

      String urlStr = URL;
      // A query string in the URL is moved into the body parameters. For h/a?k=1&m=2, urlStr
      // becomes h/a and k=1&m=2 is parsed into pmf, creating pmf when it is null.
      int startPont = URL.indexOf("?");

      if (startPont > -1) {
        String exUrl = URL.substring(0, startPont);
        String str = "";
        str = URL.substring(startPont + 1);
        if (URL.length() > startPont) {
          if (pmf == null) {
            pmf = new FormParams(str, _encoding);
          } else {
            if (str != null) {
              pmf.parseQuery(str);
            }
          }
        }
        urlStr = exUrl;
      }

      // 접속할 URL을 확인 합니다. (빈값일때 --> 설정된 기본 URL값을 사용)
      if (urlStr.trim().equals("")) {
        // The resource path is appended only when both _resourceUpdateUri and
        // extValue.resourcePath are set. Otherwise the bare default URL is used.
        if (_resourceUpdateUri != null && extValue.resourcePath != null) {
          urlStr = _defaultConnectionURL + extValue.resourcePath;
        } else {
          urlStr = _defaultConnectionURL;
        }
      }

      if (urlStr.indexOf("http://") < 0 && urlStr.indexOf("https://") < 0) {
        handlingError(9994,
                      ErrorMessages.networkUrlError,
                      waitIconType);
        return;
      } else {
        targetConnectionUrl = urlStr;
      }

    } catch (Exception e) {
      // Exceptions in the block above are logged and reported, and no request is sent.
      Logger.e(e);
      handlingError(9997,
                    ErrorMessages.internalNetworkError,
                    waitIconType);
      return;
    }

    // Still null when the caller gave no body parameters and the URL had no query string.
    FormParams reParam = pmf;
    // -1 selects the configured default. For example, -1 with _timeout 20 sends with 20, while 5
    // sends with 5.
    int timeoutValue = extValue.timeout;
    if (timeoutValue == -1) {
      timeoutValue = _timeout;
    }

    // Set on the shared client, so it also applies to later requests on it, including
    // extendRequestAndReceiveData, until changed again.
    httpClient.setTimeout(timeoutValue);

    // http : POST
    if (extValue.method != null && extValue.method.equals("POST")) {
      // A final copy is needed because timeoutValue is reassigned above and cannot be captured by
      // the anonymous handler. It is used only in the failure logs.
      final int loggedTimeout = timeoutValue;

      // The five method branches differ only in which client call they make. Names are matched
      // case-sensitively, so any other value, including null or "post", sends nothing and triggers
      // no callback.
      httpClient.postQuiet(targetConnectionUrl,
                           pf,
                           reParam,
                           ct,
                           new ResponseHandler(_encoding) {
                             public void onSuccess (Header[] paramAnonymousArrayOfHeader,
                                                    String paramAnonymousByteArray) {
                               // Runs on ResponseHandler's SuccessTask background thread, not the
                               // main looper. Cookies go to the WebView first, then the body to
                               // getResponseData, then the headers to ResourceUtils. An exception
                               // in one step is logged and skips the steps after it.
                               requestState = -1;

                               try {
                                 syncCookiesToWebView();
                                 getResponseData(paramAnonymousArrayOfHeader,
                                                 paramAnonymousByteArray,
                                                 waitIconType);
                                 ResourceUtils.handleResponseHeaders(paramAnonymousArrayOfHeader);
                               } catch (Exception e) {
                                 Logger.e(e);
                               }
                             }

                             public void onFailure (int paramAnonymousInt,
                                                    Throwable paramAnonymousThrowable) {
                               Logger.d("NETWORK_PROCESSING",
                                        "// Received data is failed error code["
                                            + paramAnonymousInt + "], message["
                                            + paramAnonymousThrowable.getLocalizedMessage()
                                            + "], time out[" + loggedTimeout + "]");

                               requestState = -1;
                               // For a status of 300 or more other than 301, 302 and 307,
                               // ResponseHandler calls onFailure and then onFailureWithBody.
                               // handlingError is therefore reached twice, first without the body
                               // and then with it.
                               handlingError(paramAnonymousInt,
                                             paramAnonymousThrowable.getLocalizedMessage(),
                                             waitIconType);

                             }

                             public void onFinish () {
                               // ResponseHandler delivers finish before the response or error, so
                               // this runs before the other callbacks of the same request.
                               requestState = -1;
                             }

                             public void onFailureWithBody (int statusCode,
                                                            Throwable error,
                                                            String data) {
                               Logger.d("NETWORK_PROCESSING",
                                        "// Received data is failed error code["
                                            + statusCode + "], message["
                                            + error.getLocalizedMessage() + "], time out["
                                            + loggedTimeout + "]");

                               requestState = -1;
                               // The four-argument handlingError does nothing unless a subclass
                               // overrides it.
                               handlingError(statusCode,
                                             error.getLocalizedMessage(),
                                             data,
                                             waitIconType);
                             }
                           });
      // http : GET
    } else if (extValue.method != null && extValue.method.equals("GET")) {
      final int loggedTimeout = timeoutValue;

      // Uses the same callbacks as the POST branch; only the client call differs.
      httpClient.get(targetConnectionUrl,
                     pf,
                     reParam,
                     ct,
                     new ResponseHandler(_encoding) {
                       public void onSuccess (Header[] paramAnonymousArrayOfHeader,
                                              String paramAnonymousByteArray) {
                         requestState = -1;

                         try {
                           syncCookiesToWebView();
                           getResponseData(paramAnonymousArrayOfHeader,
                                           paramAnonymousByteArray,
                                           waitIconType);
                           ResourceUtils.handleResponseHeaders(paramAnonymousArrayOfHeader);
                         } catch (Exception e) {
                           Logger.e(e);
                         }
                       }

                       public void onFailure (int paramAnonymousInt,
                                              Throwable paramAnonymousThrowable) {
                         Logger.d("NETWORK_PROCESSING",
                                  "// Received data is failed error code["
                                      + paramAnonymousInt + "], message["
                                      + paramAnonymousThrowable.getLocalizedMessage()
                                      + "], time out[" + loggedTimeout + "]");
                         requestState = -1;
                         handlingError(paramAnonymousInt,
                                       paramAnonymousThrowable.getLocalizedMessage(),
                                       waitIconType);

                       }

                       public void onFinish () {
                         requestState = -1;
                       }

                       public void onFailureWithBody (int statusCode,
                                                      Throwable error,
                                                      String data) {
                         Logger.d("NETWORK_PROCESSING",
                                  "// Received data is failed error code[" + statusCode
                                      + "], message[" + error.getLocalizedMessage()
                                      + "], time out[" + loggedTimeout + "]");
                         requestState = -1;
                         handlingError(statusCode,
                                       error.getLocalizedMessage(),
                                       data,
                                       waitIconType);

                       }
                     });

      // http : PUT
    } else if (extValue.method != null && extValue.method.equals("PUT")) {
      final int loggedTimeout = timeoutValue;

      // Same as the POST handler, except that exceptions in onSuccess are printed rather than
      // passed to Logger.
      httpClient.put(targetConnectionUrl,
                     pf,
                     reParam,
                     ct,
                     new ResponseHandler(_encoding) {
                       public void onSuccess (Header[] paramAnonymousArrayOfHeader,
                                              String paramAnonymousByteArray) {
                         requestState = -1;

                         try {

                           syncCookiesToWebView();
                           getResponseData(paramAnonymousArrayOfHeader,
                                           paramAnonymousByteArray,
                                           waitIconType);
                           ResourceUtils.handleResponseHeaders(paramAnonymousArrayOfHeader);
                         } catch (Exception e) {
                           e.printStackTrace();
                         }
                       }

                       public void onFailure (int paramAnonymousInt,
                                              Throwable paramAnonymousThrowable) {
                         Logger.d("NETWORK_PROCESSING",
                                  "// Received data is failed error code["
                                      + paramAnonymousInt + "], message["
                                      + paramAnonymousThrowable.getLocalizedMessage()
                                      + "], time out[" + loggedTimeout + "]");
                         requestState = -1;
                         handlingError(paramAnonymousInt,
                                       paramAnonymousThrowable.getLocalizedMessage(),
                                       waitIconType);
                       }

                       public void onFinish () {
                         requestState = -1;
                       }

                       public void onFailureWithBody (int statusCode,
                                                      Throwable error,
                                                      String data) {
                         Logger.d("NETWORK_PROCESSING",
                                  "// Received data is failed error code[" + statusCode
                                      + "], message[" + error.getLocalizedMessage()
                                      + "], time out[" + loggedTimeout + "]");
                         requestState = -1;
                         handlingError(statusCode,
                                       error.getLocalizedMessage(),
                                       data,
                                       waitIconType);
                       }
                     });
    } else if (extValue.method != null && extValue.method.equals("DELETE")) {
      final int loggedTimeout = timeoutValue;

      // Same as the PUT handler apart from the client call.
      httpClient.delete(targetConnectionUrl,
                        pf,
                        reParam,
                        ct,
                        new ResponseHandler(_encoding) {
                          public void onSuccess (Header[] paramAnonymousArrayOfHeader,
                                                 String paramAnonymousByteArray) {
                            requestState = -1;

                            try {
                              syncCookiesToWebView();
                              getResponseData(paramAnonymousArrayOfHeader,
                                              paramAnonymousByteArray,
                                              waitIconType);
                              ResourceUtils.handleResponseHeaders(paramAnonymousArrayOfHeader);
                            } catch (Exception e) {
                              e.printStackTrace();
                            }
                          }

                          public void onFailure (int paramAnonymousInt,
                                                 Throwable paramAnonymousThrowable) {
                            Logger.d("NETWORK_PROCESSING",
                                     "// Received data is failed error code["
                                         + paramAnonymousInt + "], message["
                                         + paramAnonymousThrowable.getLocalizedMessage()
                                         + "], time out[" + loggedTimeout + "]");
                            requestState = -1;
                            handlingError(paramAnonymousInt,
                                          paramAnonymousThrowable.getLocalizedMessage(),
                                          waitIconType);

                          }

                          public void onFinish () {
                            requestState = -1;
                          }

                          public void onFailureWithBody (int statusCode,
                                                         Throwable error,
                                                         String data) {
                            Logger.d("NETWORK_PROCESSING",
                                     "// Received data is failed error code[" + statusCode
                                         + "], message[" + error.getLocalizedMessage()
                                         + "], time out[" + loggedTimeout + "]");
                            requestState = -1;
                            handlingError(statusCode,
                                          error.getLocalizedMessage(),
                                          data,
                                          waitIconType);
                          }
                        });

    } else if (extValue.method != null && extValue.method.equals("PATCH")) {
      final int loggedTimeout = timeoutValue;

      // Same callbacks as the POST branch, including Logger for success-path exceptions.
      httpClient.patch(targetConnectionUrl,
                       pf,
                       reParam,
                       ct,
                       new ResponseHandler(_encoding) {
                         public void onSuccess (Header[] paramAnonymousArrayOfHeader,
                                                String paramAnonymousByteArray) {
                           requestState = -1;

                           try {
                             syncCookiesToWebView();
                             getResponseData(paramAnonymousArrayOfHeader,
                                             paramAnonymousByteArray,
                                             waitIconType);
                             ResourceUtils.handleResponseHeaders(paramAnonymousArrayOfHeader);
                           } catch (Exception e) {
                             Logger.e(e);
                           }
                         }

                         public void onFailure (int paramAnonymousInt,
                                                Throwable paramAnonymousThrowable) {
                           Logger.d("NETWORK_PROCESSING",
                                    "// Received data is failed error code[" + paramAnonymousInt
                                        + "], message[" + paramAnonymousThrowable.getLocalizedMessage()
                                        + "], time out[" + loggedTimeout + "]");
                           requestState = -1;
                           handlingError(paramAnonymousInt,
                                         paramAnonymousThrowable.getLocalizedMessage(),
                                         waitIconType);

                         }

                         public void onFinish () {
                           requestState = -1;
                         }

                         public void onFailureWithBody (int statusCode,
                                                        Throwable error,
                                                        String data) {
                           Logger.d("NETWORK_PROCESSING",
                                    "// Received data is failed error code["
                                        + statusCode + "], message["
                                        + error.getLocalizedMessage() + "], time out["
                                        + loggedTimeout + "]");
                           requestState = -1;
                           handlingError(statusCode,
                                         error.getLocalizedMessage(),
                                         data,
                                         waitIconType);
                         }
                       });

    }
  }

  // HTTP 클라이언트의 쿠키를 WebView 의 CookieManager 에 동기화한다.
  private void syncCookiesToWebView () {
    try {

      // Does nothing without a client or when AppConfig's cookieSyncEnabled is false.
      if (httpClient == null || !AppConfig.getInstance().cookieSyncEnabled)
        return;

      org.apache.http.client.CookieStore store = getHttpClient().getCookieStore();
      List<org.apache.http.cookie.Cookie> cookieList = store.getCookies();
      if (cookieList != null && !cookieList.isEmpty()) {
        CookieManager cm = CookieManager.getInstance();
        for (int i = 0; i < cookieList.size(); i++) {
          org.apache.http.cookie.Cookie ck = cookieList.get(i);
          // Each cookie is written under its own domain as name=value; path=p. For example, cookie
          // A with value 1 and path / becomes "A=1; path=/", and expiry and secure attributes are
          // not copied.
          StringBuilder sbCookie = new StringBuilder();
          sbCookie.append(ck.getName());
          sbCookie.append("=");
          sbCookie.append(ck.getValue());
          sbCookie.append("; path=");
          sbCookie.append(ck.getPath());
          cm.setCookie(ck.getDomain(), sbCookie.toString());
          // CookieSyncManager.getInstance throws if no instance was created. When it does, the
          // catch below ends the loop after the first cookie has been set.
          CookieSyncManager.getInstance().sync();
        }
        Logger.d("NETWORK_PROCESSING", "// Set Cookie Count [" + cookieList.size() + "]");
      }

    } catch (Exception e) {
      // Any failure only stops the copy and is printed, so the caller still delivers the response.
      e.printStackTrace();
    }
  }

  /**
   * 기기의 연결 정보를 설정 합니다.
   * 
   * @param urlObejct
   * @param bb
   * @param opts
   * @param waitIconType
   * @return
   */
  public abstract String setRequestData (JSONObject urlObejct,
                                         PacketBuffer bb,
                                         RequestOptions opts,
                                         int waitIconType);

  /**
   * 기기의 헤더 정보를 설정 합니다.
   * 
   * @param cmd
   * @param waitIconType
   * @param opts
   * @return
   */
  public abstract JSONObject setRequestHeader (String cmd,
                                               int waitIconType,
                                               RequestOptions opts);

  /**
   * 서버에 요청 합니다.
   * 
   * @param operation
   * @param body
   * @param contentType
   * @param pmf
   * @param opts
   */
  public abstract void requestData (final String operation,
                                    final PacketBuffer body,
                                    final String contentType,
                                    final Object pmf,
                                    final RequestOptions opts);

  public abstract JSONObject setRequestHttpHeader (String fname,
                                                   RequestOptions opts,
                                                   int waitIconType);

  /**
   * Returns null before the first client is built or after netDisconnect. connect and
   * applyCookieStore dereference the result directly because they call it right after building a
   * client.
   */
  public org.apache.http.impl.client.DefaultHttpClient getHttpClient () {
    if (httpClient != null) {
      return httpClient.getHttpClient();
    }
    return null;
  }

  /**
   * Returns null under the same conditions as getHttpClient.
   */
  public org.apache.http.protocol.HttpContext getHttpContext () {
    if (httpClient != null) {
      return httpClient.getHttpContext();
    }
    return null;
  }

  private void applyCookieStore (org.apache.http.client.CookieStore prvStore) {
    if (prvStore != null) {
      // 이전에 저장된 쿠키 스토어를 생성된 커넥션에 다시 적용
      getHttpClient().setCookieStore(prvStore);
    } else {
      // WebView 에 들어있던 쿠키 값을 가져온다.
      String cookie = CookieManager.getInstance().getCookie(_defaultConnectionURL);
      // CookieManager returns null when the WebView holds no cookie for the default URL. The
      // client then keeps its own store unchanged.
      if (cookie != null) {
        // A WebView string such as "A=1; B=2" splits into "A=1" and " B=2", and each part is
        // trimmed below into a key and a value.
        String[] cookieInfoArr = cookie.split(";");
        org.apache.http.client.CookieStore cookieStore = httpClient.getHttpClient()
                                                                   .getCookieStore();
        // 새로 생성하는 ClientConnection에 적용
        for (String cookieInfo : cookieInfoArr) {
          if (!TextUtils.isEmpty(cookieInfo)) {
            try {
              // Only the first = separates key from value, so "T=a=b" gives key T and value a=b. A
              // part without = makes substring throw and is skipped by the catch.
              int idx = cookieInfo.indexOf("=");
              String key = cookieInfo.substring(0, idx).trim();
              String value = cookieInfo.substring(idx + 1).trim();
              // The WebView string carries no domain or path, so every imported cookie gets the
              // default URL's host as its domain and / as its path.
              String cookieDomain = new URL(_defaultConnectionURL).getHost();
              // 기존 WebView에 들어있던 쿠키값을 그대로 밀어넣는다
              org.apache.http.impl.cookie.BasicClientCookie ck = new org.apache.http.impl.cookie.BasicClientCookie(key,
                                                                                                                   value);
              ck.setDomain(cookieDomain);
              ck.setPath("/");
              getHttpClient().getCookieStore().addCookie(ck);
              cookieStore.addCookie(ck);
            } catch (Exception e) {
              // do nothing
            }
          }
        }
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute("http.cookie-store", cookieStore);
        httpClient.setCookieStore(cookieStore);
      }
    }
  }

}
