// Stand-in for Umeng social's share picture: keeps the picture's URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public String toUrl() {
		return url;
	}
}
