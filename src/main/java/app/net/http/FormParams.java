package app.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Parameters live in a ConcurrentHashMap, so null keys or values throw NullPointerException and
 * insertion order is not kept.
 */
public class FormParams {
  private String charset = "UTF-8";
  private ConcurrentHashMap<String, String> params;

  /**
   * Pair order follows map iteration, not the order parameters were added.
   */
  private List<BasicNameValuePair> toPairList() {
    // Create a list of NameValuePair objects
    List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();

    // add the parameters in queryParams
    for (Map.Entry<String, String> entry : params.entrySet()) {
      nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
    }
    return nameValuePairs;
  }

  public FormParams(String p_charset) {
    super();
    initParams();
    charset = p_charset;
  }

  private void initParams() {
    params = new ConcurrentHashMap<String, String>();
  }

  public Object getParam(String key) {
    return params.get(key);
  }

  public HttpEntity toHttpEntity() {
    UrlEncodedFormEntity formentity = null;
    try {
      // On an unsupported charset this logs the error and returns null.
      formentity = new UrlEncodedFormEntity(toPairList(), charset);
    }
    catch (UnsupportedEncodingException ex) {
      Logger.e(ex);
    }

    return formentity;
  }

  public Enumeration<String> getKeys() {
    return this.params.keys();
  }

  public String toQueryString() {
    // Names and values are URL-encoded with the charset, e.g. "a b" becomes "a+b".
    return URLEncodedUtils.format(toPairList(), charset);
  }

  public FormParams(String p_query, String p_charset) {
    super();
    initParams();
    charset = p_charset;
    parseQuery(p_query);
  }

  public void parseQuery(String args) {
    try {
      // Splits on '&' and drops tokens without '='. Splits at the first '=', so "a=b=c" gives key
      // "a" and value "b=c". Keys and values are URL-decoded with the charset, and a repeated key keeps the
      // last value. A null query is caught and logged.
      StringTokenizer stringTokenizer = new StringTokenizer(args, "&");
      while (stringTokenizer.hasMoreTokens()) {
        String pair = stringTokenizer.nextToken();
        if (pair.indexOf('=') > -1) {
          String key = URLDecoder.decode(pair.substring(0, pair.indexOf('=')), charset);
          String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), charset);
          params.put(key, value);
        }
      }
    }
    catch (Exception ex) {
      Logger.e(ex);
    }
  }

  public void setParam(String key, String value) {
    params.put(key, value);
  }
}
