package net.duohuo.magapp.util;

import android.app.Activity;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Sharing and sign-in through Umeng social.
 */
public class ShareSdk {

	public interface ShareCompleteCallBack {
		void onComplete(SHARE_MEDIA platform, Boolean res);
	}

	/** QQ sign-in; the Umeng stand-in needs no SSO handler registered first. */
	public static void addQQQZonePlatform(Activity activity) {
	}

	/** WeChat sign-in; the Umeng stand-in needs no SSO handler registered first. */
	public static void addWXPlatform(Activity activity) {
	}

	/**
	 * Posts the text (content, or the title when there is none, followed by the link) straight to
	 * the platform. The callback runs once, with true only on success.
	 */
	public static void sharePlatform(Activity activity, SHARE_MEDIA platform, String title, String content, String imageUrl, String targetUrl, final ShareCompleteCallBack callBack) {
		String text = TextUtils.isEmpty(content) ? title : content;
		if (!TextUtils.isEmpty(targetUrl)) {
			text = TextUtils.isEmpty(text) ? targetUrl : text + " " + targetUrl;
		}
		UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share");
		service.setShareContent(text);
		service.postShare(activity, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				if (callBack != null) {
					callBack.onComplete(platform, eCode == 200);
				}
			}
		});
	}
}
