/*
 * Builds a black full-screen popup: a ViewPager over the pictures and a 48 dp top bar holding a
 * back button, a position label and a delete toggle. status[] runs parallel to paths.
 * show(position) records the current page and refreshes the label and the toggle text from status.
 * On dismissal, the number of marked pictures goes to the OnPreviewDismiss callback. Nothing is
 * deleted here; callers act on getStatus().
 */
package net.duohuo.uikit.picpick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen preview of local pictures (paths joined by commas), starting at index. "删除" marks
 * the shown picture for deletion (again to unmark); getStatus()[i] == 1 marks picture i.
 */
public class LocalPhotoPageWindow extends PopupWindow {

	String[] paths;
	int[] status;
	int current;
	TextView indexV;
	TextView deleteV;
	OnPreviewDismiss onPreviewDismiss;
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

	public LocalPhotoPageWindow(Context context, String path, int index) {
		super(context);
		// A null or empty string gives zero paths, so status is empty and there are no pages.
		paths = path == null || path.length() == 0 ? new String[0] : path.split(",");
		status = new int[paths.length];
		// The index is clamped into range: 5 with three paths gives 2, a negative index gives 0,
		// and with no paths the result is 0 even though no page exists.
		current = Math.max(0, Math.min(index, paths.length - 1));
		float d = context.getResources().getDisplayMetrics().density;
		FrameLayout root = new FrameLayout(context);
		root.setBackgroundColor(0xff000000);
		ViewPager pager = new ViewPager(context);
		root.addView(pager);
		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(0x99000000);
		root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (48 * d), Gravity.TOP));
		barText(bar, "返回", 0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		indexV = barText(bar, "", 1);
		deleteV = barText(bar, "删除", 0);
		deleteV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no pictures there is no status entry to toggle, so the tap does nothing.
				if (paths.length > 0) {
					// The entry flips between 1 and 0, so a second tap restores the picture.
					status[current] = status[current] == 1 ? 0 : 1;
					show(current);
				}
			}
		});
		List<String> uris = new ArrayList<String>();
		for (String p : paths) {
			// The image loader is given file URIs built from the paths.
			uris.add(Uri.fromFile(new File(p)).toString());
		}
		// There is no tap listener, so tapping a picture does nothing.
		pager.setAdapter(new ImagePagerAdapter(uris, options, null));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				show(position);
			}
		});
		pager.setCurrentItem(current);
		// show(current) is also called directly, because otherwise the label is set only when a
		// page selection is reported.
		show(current);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xff000000));
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (onPreviewDismiss != null) {
					int deleted = 0;
					// Each entry is 0 or 1, so the sum counts the marked pictures: status {1,0,1}
					// passes 2.
					for (int s : status) {
						deleted += s;
					}
					onPreviewDismiss.onDismiss(deleted);
				}
			}
		});
	}

	TextView barText(LinearLayout bar, String text, int weight) {
		TextView textV = new TextView(bar.getContext());
		textV.setText(text);
		textV.setTextColor(0xffffffff);
		textV.setTextSize(16);
		textV.setGravity(Gravity.CENTER);
		int pad = (int) (12 * bar.getResources().getDisplayMetrics().density);
		textV.setPadding(pad, 0, pad, 0);
		// The weight-1 label gets zero width and fills whatever the two wrap-content labels leave,
		// which centres the position text.
		bar.addView(textV, new LinearLayout.LayoutParams(weight == 1 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, weight));
		return textV;
	}

	void show(int position) {
		current = position;
		if (paths.length == 0) {
			return;
		}
		boolean deleted = status[position] == 1;
		indexV.setText((position + 1) + "/" + paths.length + (deleted ? " 已删除" : ""));
		deleteV.setText(deleted ? "恢复" : "删除");
	}

	public int[] getStatus() {
		// Returns the live array, so it reflects toggles made after the call.
		return status;
	}

	public void setOnPreviewDismiss(OnPreviewDismiss onPreviewDismiss) {
		this.onPreviewDismiss = onPreviewDismiss;
	}

	public interface OnPreviewDismiss {
		void onDismiss(int close);
	}
}
