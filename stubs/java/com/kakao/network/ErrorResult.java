// Stand-in for the Kakao SDK's ErrorResult, which can't be had here.
package com.kakao.network;

/**
 * The reason a Kakao request failed, as given to ResponseCallback.onFailure.
 */
public class ErrorResult {
	private final String errorMessage;

	public ErrorResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
