// Stand-in for the Kakao SDK's KakaoException, which can't be had here.
package com.kakao.util.exception;

/**
 * Thrown by the Kakao stand-ins when a request cannot be handed to KakaoTalk.
 */
public class KakaoException extends RuntimeException {

	public KakaoException(String message) {
		super(message);
	}

	public KakaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
