package net.duohuo.magapp.util;

import android.app.Activity;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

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
	 * Hands the title, text, picture and link to the platform's share content and posts it. The
	 * callback runs once, with true only on success.
	 */
	public static void sharePlatform(Activity activity, SHARE_MEDIA platform, String title, String content, String imageUrl, String targetUrl, final ShareCompleteCallBack callBack) {
		BaseShareContent share = platform == SHARE_MEDIA.QQ ? new QQShareContent() : platform == SHARE_MEDIA.QZONE ? new QZoneShareContent()
				: platform == SHARE_MEDIA.WEIXIN ? new WeiXinShareContent() : platform == SHARE_MEDIA.WEIXIN_CIRCLE ? new CircleShareContent() : new SinaShareContent();
		share.setTitle(title);
		share.setShareContent(content);
		if (!TextUtils.isEmpty(imageUrl)) {
			share.setShareImage(new UMImage(activity, imageUrl));
		}
		share.setTargetUrl(targetUrl);
		UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share");
		service.setShareMedia(share);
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
