// Stand-in for the Kakao SDK's PlusFriendService, which can't be had here.
package com.kakao.plusfriend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kakao.util.exception.KakaoException;

/**
 * Opens the page where the user adds a Kakao channel (plus friend) as a friend.
 */
public class PlusFriendService {
	private static final PlusFriendService instance = new PlusFriendService();

	public static PlusFriendService getInstance() {
		return instance;
	}

	public void addFriend(Context context, String plusFriendId) throws KakaoException {
		if (TextUtils.isEmpty(plusFriendId)) {
			throw new KakaoException("plusFriendId is empty");
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pf.kakao.com/" + Uri.encode(plusFriendId) + "/friend"));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new KakaoException("no activity for " + intent.getData(), e);
		}
	}
}
