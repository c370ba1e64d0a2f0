// Stand-in for the Kakao SDK's ResponseCallback, which can't be had here.
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

/**
 * Receives the outcome of a Kakao request: onSuccess with the result, or onFailure with the reason.
 */
public abstract class ResponseCallback<T> {

	public abstract void onFailure(ErrorResult errorResult);

	public abstract void onSuccess(T result);
}
