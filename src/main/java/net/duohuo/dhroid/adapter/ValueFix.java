package net.duohuo.dhroid.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Turns a display tag into a formatted value (text) or image options (pictures).
 */
public interface ValueFix {
	Object fix(Object value, String tag);

	DisplayImageOptions imageOptions(String tag);
}
