package net.duohuo.dhroid.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.duohuo.dhroid.adapter.ValueFix;
import net.duohuo.dhroid.ioc.Ioc;

/**
 * Shows a value in a view: text (spans kept) in a TextView, an image URL in an ImageView. The
 * value passes first through the Ioc-bound ValueFix with the tag.
 */
public class ViewUtil {
	public static void bindView(View v, Object value) {
		bindView(v, value, null);
	}

	public static void bindView(View v, Object value, String tag) {
		if (v == null) {
			return;
		}
		ValueFix fix = Ioc.get(ValueFix.class);
		if (fix != null) {
			value = fix.fix(value, tag);
		}
		if (v instanceof ImageView) {
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(value == null ? null : value.toString(),
						(ImageView) v, fix == null ? null : fix.imageOptions(tag));
			}
		} else if (v instanceof TextView) {
			((TextView) v).setText(value instanceof CharSequence ? (CharSequence) value
					: value == null ? "" : String.valueOf(value));
		}
	}
}
