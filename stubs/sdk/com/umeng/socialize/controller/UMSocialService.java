// Stand-in for Umeng social's sign-in and share service: no client app, answers come from settings.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers on the main thread. Sign-in: system property umeng.oauth.uid (unset: onError, "cancel":
 * onCancel, else onComplete with Bundle uid). Share: umeng.share.code (default 200, success; -1
 * when no content was set for the platform). The content set for each platform is kept.
 */
public class UMSocialService {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SocializeEntity entity = new SocializeEntity();
	private final Map<SHARE_MEDIA, BaseShareContent> shareMedia = new HashMap<SHARE_MEDIA, BaseShareContent>();

	UMSocialService() {
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform,
			final SocializeListeners.SocializeClientListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(200, entity);
			}
		});
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				String uid = System.getProperty("umeng.oauth.uid");
				if (uid == null || uid.length() == 0) {
					listener.onError(new SocializeException("no " + platform + " client"), platform);
				} else if ("cancel".equals(uid)) {
					listener.onCancel(platform);
				} else {
					Bundle value = new Bundle();
					value.putString("uid", uid);
					listener.onComplete(value, platform);
				}
			}
		});
	}

	public void setShareMedia(BaseShareContent content) {
		shareMedia.put(content.getTargetPlatform(), content);
	}

	public BaseShareContent getShareMedia(SHARE_MEDIA platform) {
		return shareMedia.get(platform);
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				int code = Integer.parseInt(System.getProperty("umeng.share.code", "200"));
				listener.onComplete(platform, shareMedia.containsKey(platform) ? code : -1, entity);
			}
		});
	}
}
