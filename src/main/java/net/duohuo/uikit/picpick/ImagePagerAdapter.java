/*
 * Each page is a new ImageView that is added to the pager and filled by the shared ImageLoader.
 * The view itself serves as the page key, which isViewFromObject compares and destroyItem removes.
 * The list is held as passed in.
 */
package net.duohuo.uikit.picpick;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** Pages of full-screen pictures from image URIs; a tap on a picture goes to onTap (may be null). */
class ImagePagerAdapter extends PagerAdapter {
	final List<String> urls;
	final DisplayImageOptions options;
	final View.OnClickListener onTap;

	ImagePagerAdapter(List<String> urls, DisplayImageOptions options, View.OnClickListener onTap) {
		this.urls = urls;
		this.options = options;
		this.onTap = onTap;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself, so identity is the match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(container.getContext());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (onTap != null) {
			image.setOnClickListener(onTap);
		}
		container.addView(image);
		// displayImage loads in the background, so the page fills in when the image arrives, using
		// the caller's options.
		ImageLoader.getInstance().displayImage(urls.get(position), image, options);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
