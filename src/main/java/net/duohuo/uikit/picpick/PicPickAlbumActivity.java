/*
 * Lets the user pick images from the device's media store in a three-column grid, newest first, or
 * take a new photo. onCreate builds a top bar and the grid, then loads the image paths once read
 * permission is in place. A tap toggles a path in picked, up to MAX. In single mode a tap returns
 * that path at once. The optional camera cell at position 0 starts takePhoto, and a successful
 * shot returns just that file. Every way out goes through finishWith, which sets the JSON array of
 * paths as the result.
 */
package net.duohuo.uikit.picpick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.duohuo.dhroid.util.FileUtil;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures from the device's images (up to 9, or one with extra "single"); with extra
 * "iscamera" = 1 the first cell takes a photo instead. Returns extra "result", a JSON array of
 * the file paths.
 */
public class PicPickAlbumActivity extends Activity {

	static final int MAX = 9;
	/**
	 * Used both as the permission request code and as the activity request code for the camera.
	 */
	static final int CODE_CAMERA = 1;
	static final int CODE_READ = 2;
	/**
	 * Image file paths from the media store, newest modified first; the grid shows them in this
	 * order.
	 */
	List<String> paths = new ArrayList<String>();
	/**
	 * Paths in the order they were picked; finishWith returns them in this order.
	 */
	List<String> picked = new ArrayList<String>();
	boolean single;
	boolean camera;
	/**
	 * Saved in onSaveInstanceState and read back in onCreate, so onActivityResult can still find
	 * the photo file if the activity is recreated while the camera is open.
	 */
	String cameraPath;
	TextView okV;
	BaseAdapter adapter;
	int cellSize;
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		single = getIntent().getBooleanExtra("single", false);
		camera = getIntent().getIntExtra("iscamera", 0) == 1;
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString("cameraPath");
		}
		float d = getResources().getDisplayMetrics().density;
		int gap = (int) (2 * d);
		// Three columns with two gaps between them: at 1080 px and density 3, gap is 6 and each
		// cell is (1080 - 12) / 3 = 356 px square.
		cellSize = (getResources().getDisplayMetrics().widthPixels - 2 * gap) / 3;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setBackgroundColor(0xff333333);
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * d)));
		barText(bar, "取消", 0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		barText(bar, "选择图片", 1);
		okV = barText(bar, "完成", 0);
		// Hidden in single mode because a tap on a picture already returns it.
		okV.setVisibility(single ? View.INVISIBLE : View.VISIBLE);
		okV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (picked.isEmpty()) {
					Toast.makeText(PicPickAlbumActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
				} else {
					finishWith(picked);
				}
			}
		});
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setHorizontalSpacing(gap);
		grid.setVerticalSpacing(gap);
		grid.setBackgroundColor(0xffffffff);
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// With camera on, position 0 is the camera cell and every path shifts one place: position
		// 3 maps to paths.get(2). A null item marks the camera cell.
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return paths.size() + (camera ? 1 : 0);
			}

			@Override
			public Object getItem(int position) {
				return camera ? (position == 0 ? null : paths.get(position - 1)) : paths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return cell((String) getItem(position), convertView);
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = (String) adapter.getItem(position);
				if (path == null) {
					takePhoto();
				} else if (single) {
					picked.add(path);
					finishWith(picked);
					return;
				} else if (picked.contains(path)) {
					picked.remove(path);
				} else if (picked.size() >= MAX) {
					Toast.makeText(PicPickAlbumActivity.this, "最多选择" + MAX + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					picked.add(path);
				}
				// The count shows once anything is picked, e.g. 3 picks give the label text
				// followed by "(3/9)".
				okV.setText(picked.isEmpty() ? "完成" : "完成(" + picked.size() + "/" + MAX + ")");
				adapter.notifyDataSetChanged();
			}
		});
		setContentView(root);
		// API 33 and above use the media-images permission in place of external storage read.
		String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		// Runtime checks only exist from API 23; below that the permission is granted at install
		// and images load at once.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { perm }, CODE_READ);
		} else {
			loadImages();
		}
	}

	/**
	 * Creates a bar label. Weight 1 with width 0 takes all the space left after the weight 0
	 * labels and uses larger text.
	 */
	TextView barText(LinearLayout bar, String text, int weight) {
		TextView textV = new TextView(this);
		textV.setText(text);
		textV.setTextColor(0xffffffff);
		textV.setTextSize(weight == 1 ? 18 : 16);
		textV.setGravity(Gravity.CENTER);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		textV.setPadding(pad, 0, pad, 0);
		bar.addView(textV, new LinearLayout.LayoutParams(weight == 1 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, weight));
		return textV;
	}

	/**
	 * Builds a grid cell or reuses convertView. The image must be child 0 and the mark child 1,
	 * because both branches read them by index.
	 */
	View cell(String path, View convertView) {
		FrameLayout cell = (FrameLayout) convertView;
		if (cell == null) {
			cell = new FrameLayout(this);
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
			ImageView image = new ImageView(this);
			cell.addView(image);
			TextView mark = new TextView(this);
			mark.setTextColor(0xffffffff);
			mark.setGravity(Gravity.CENTER);
			// The check mark is a fifth of the cell, inset a quarter of its own size: a 356 px
			// cell gives a 71 px mark with 17 px margins.
			int size = cellSize / 5;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
			params.topMargin = params.rightMargin = size / 4;
			cell.addView(mark, params);
		}
		ImageView image = (ImageView) cell.getChildAt(0);
		TextView mark = (TextView) cell.getChildAt(1);
		if (path == null) {
			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setBackgroundColor(0xff666666);
			// Clearing the tag makes a recycled cell load its picture again when it next shows a
			// path.
			image.setTag(null);
			image.setImageResource(android.R.drawable.ic_menu_camera);
			mark.setVisibility(View.GONE);
		} else {
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setBackgroundColor(0xffdddddd);
			// The tag holds the path last sent to the loader, so rebinding a cell after
			// notifyDataSetChanged does not reload the same picture.
			if (!path.equals(image.getTag())) {
				image.setTag(path);
				ImageLoader.getInstance().displayImage(Uri.fromFile(new File(path)).toString(), image, options);
			}
			boolean on = picked.contains(path);
			mark.setVisibility(single ? View.GONE : View.VISIBLE);
			mark.setText(on ? "✓" : "");
			mark.setBackgroundColor(on ? 0xff1aad19 : 0x66000000);
		}
		return cell;
	}

	/**
	 * Reads the DATA column of external images, newest modified first, and keeps only paths whose
	 * file still exists. A failing query is swallowed, leaving the paths read so far, and the
	 * cursor is closed in every case.
	 */
	void loadImages() {
		paths.clear();
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA },
					null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (c != null && c.moveToNext()) {
				String path = c.getString(0);
				if (path != null && new File(path).exists()) {
					paths.add(path);
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Without camera permission it only asks and returns; onRequestPermissionsResult calls it
	 * again once permission is granted.
	 */
	void takePhoto() {
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, CODE_CAMERA);
			return;
		}
		// A name based on the current time gives each shot its own file in the cache directory;
		// the camera app writes it to the EXTRA_OUTPUT uri.
		File pic = new File(FileUtil.getCacheDir(), System.currentTimeMillis() + ".jpg");
		cameraPath = pic.getAbsolutePath();
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pic));
		startActivityForResult(it, CODE_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// The read request loads in both cases; if permission was refused, loadImages swallows any
		// failure.
		if (requestCode == CODE_READ) {
			loadImages();
		} else if (granted) {
			takePhoto();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A photo returns alone, without the earlier picks, and only if the camera reported
		// success and the file exists.
		if (requestCode == CODE_CAMERA && resultCode == RESULT_OK && cameraPath != null && new File(cameraPath).exists()) {
			List<String> list = new ArrayList<String>();
			list.add(cameraPath);
			finishWith(list);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", cameraPath);
	}

	/**
	 * Sends the paths as a JSON array string, e.g. ["/a.jpg","/b.jpg"], and closes with RESULT_OK.
	 */
	void finishWith(List<String> list) {
		Intent it = new Intent();
		it.putExtra("result", new JSONArray(list).toString());
		setResult(RESULT_OK, it);
		finish();
	}
}
