/*
 * Builds a hidden face picker panel whose grid lists the faces of TextFaceUtil, and inserts or
 * deletes face tokens in bound EditTexts. The constructor fills `faces` once with the kept face
 * indices. The grid adapter and the click listener both read from `faces`, so grid position and
 * face index stay matched. Taps go to insert and the delete key goes to delete, and both choose
 * their EditText through target() from the `edits` list. Nothing happens on a tap until
 * bindContentView has been called at least once.
 */
package net.duohuo.magapp.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.magapp.util.TextFaceUtil;

/**
 * Face panel: a grid of the faces of TextFaceUtil and a delete key. A tap puts the face's
 * "{:name:}" token, shown as its picture, at the cursor of the bound EditText that has the focus
 * (else the last one bound). It starts hidden.
 */
public class FaceLayout extends LinearLayout {

	/**
	 * Every EditText passed to bindContentView, in call order. Entries are never removed, and the
	 * last one is the fallback target when none has focus.
	 */
	List<EditText> edits = new ArrayList<EditText>();
	/**
	 * Indices into TextFaceUtil's tables, one per grid cell, in grid order.
	 */
	List<Integer> faces = new ArrayList<Integer>();

	public FaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(0xfff5f5f5);
		setVisibility(GONE);
		// In the layout editor the panel stays empty and TextFaceUtil is never read.
		if (isInEditMode()) {
			return;
		}
		List<String> names = new ArrayList<String>();
		// The last two names are not faces (getFaceAt gives 0); a repeated name is offered once.
		for (int i = 0; i < TextFaceUtil.facenames.length - 2; i++) {
			String name = TextFaceUtil.getFaceName(i);
			// The first index with a given name wins. For example, if indices 3 and 5 give the
			// same name, only 3 becomes a cell. A name must also be a key of facesKeyString to be
			// kept.
			if (!names.contains(name) && TextFaceUtil.facesKeyString.containsKey(name)) {
				names.add(name);
				faces.add(i);
			}
		}
		// Eight dp spacing; each cell is four times this (32dp) high.
		final int pad = DhUtil.dip2px(context, 8);
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setPadding(pad, pad, pad, pad);
		grid.setVerticalSpacing(pad);
		grid.setSelector(new ColorDrawable(0));
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return faces.size();
			}

			@Override
			public Object getItem(int position) {
				return faces.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView v = (ImageView) convertView;
				if (v == null) {
					v = new ImageView(getContext());
					// Cells are built only when no recycled view is offered, so layout params and
					// scale type are set once per view.
					v.setLayoutParams(new GridView.LayoutParams(LayoutParams.MATCH_PARENT, pad * 4));
					v.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				// Looks the picture up by the stored face index, not by the grid position.
				v.setImageResource(TextFaceUtil.getFaceAt(faces.get(position)));
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insert(TextFaceUtil.getFaceName(faces.get(position)));
			}
		});
		// The grid has a fixed 180dp height, so faces beyond that scroll inside it.
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, DhUtil.dip2px(context, 180)));
		TextView del = new TextView(context);
		del.setText("删除");
		del.setTextColor(0xff666666);
		del.setTextSize(15);
		del.setPadding(pad * 3, pad, pad * 3, pad);
		del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT;
		addView(del, params);
	}

	/** Faces go into this EditText; tapping it brings the keyboard back and hides the panel. */
	public void bindContentView(EditText editText) {
		edits.add(editText);
		// This replaces any touch listener the EditText had. Returning false below still lets it
		// place the cursor and open the keyboard.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hide();
				}
				return false;
			}
		});
	}

	public boolean isShow() {
		return getVisibility() == VISIBLE;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	/**
	 * Returns the first focused EditText in binding order, else the last one bound, else null when
	 * nothing is bound.
	 */
	EditText target() {
		for (EditText e : edits) {
			if (e.hasFocus()) {
				return e;
			}
		}
		return edits.isEmpty() ? null : edits.get(edits.size() - 1);
	}

	void insert(String name) {
		EditText e = target();
		if (e == null) {
			return;
		}
		// A missing selection reads as -1 and is clamped to 0, so the token then goes at the
		// start. The min and max calls handle a selection made backwards, where start is past end.
		int s = Math.max(e.getSelectionStart(), 0), end = Math.max(e.getSelectionEnd(), 0);
		e.getText().replace(Math.min(s, end), Math.max(s, end), TextFaceUtil.spanText("{:" + name + ":}"));
	}

	/** Deletes the selection, else the face token or the character before the cursor. */
	void delete() {
		EditText e = target();
		if (e == null) {
			return;
		}
		Editable text = e.getText();
		int s = Math.max(e.getSelectionStart(), 0), end = Math.max(e.getSelectionEnd(), 0);
		if (s != end) {
			text.delete(Math.min(s, end), Math.max(s, end));
		} else if (s > 0) {
			// Matches a token that ends right at the cursor, with a name free of ':', '[' and ']'.
			// For example, with "hi{:ab:}" and the cursor at 8, the match starts at 2, so all six
			// token characters go. Without a match, only the character at s-1 is removed.
			Matcher m = Pattern.compile("\\{:[^:\\[\\]]+:\\}$").matcher(text.subSequence(0, s));
			text.delete(m.find() ? m.start() : s - 1, s);
		}
	}
}
