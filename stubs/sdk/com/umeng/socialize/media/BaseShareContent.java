// Stand-in for Umeng social's share content of one platform: keeps the text, title, picture and link.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	private String shareContent, title, targetUrl;
	private UMImage shareImage;

	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public UMImage getShareImage() {
		return shareImage;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
