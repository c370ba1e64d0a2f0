package m.client.android.library.core.utils;

import android.net.Uri;

import java.io.IOException;

import mobile.client.android.library.core.common.AppConfig;

/**
 * 페이지 주소 문자열 도구
 */
public class StringUtils {

	/** query 와 fragment 를 뺀 주소 */
	public static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		int end = url.length();
		int query = url.indexOf('?');
		int fragment = url.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return url.substring(0, end);
	}

	/** file:// 주소의 파일 시스템 경로 */
	public static String getFilePath(String url) {
		String path = getFileName(url);
		return path.startsWith("file://") ? path.substring("file://".length()) : path;
	}

	public static String normalize(String url) {
		return getFileName(url);
	}

	public static String normalizeUrl(String url) {
		return ContentUtil.normalizePath(url);
	}

	/** base 폴더 주소 기준으로 url 을 푼다. "/" 로 시작하면 html 기준 폴더 기준이다. 스킴이 있는 주소는 그대로 둔다. */
	public static String resolvePath(String base, String url) {
		if (url == null || url.contains("://") || base == null || base.isEmpty()) {
			return url;
		}
		if (url.startsWith("/")) {
			return AppConfig.getInstance().htmlBaseUrl + url.substring(1);
		}
		return ContentUtil.normalizePath(base + url);
	}

	public static String unescape(String text) {
		return text == null ? null : Uri.decode(text);
	}

	/** 텍스트 파일 내용, 읽을 수 없으면 null */
	public static String readTextFile(String path) {
		byte[] bytes = PathUtils.readFileBytes(getFilePath(path));
		return bytes == null ? null : new String(bytes);
	}
}
