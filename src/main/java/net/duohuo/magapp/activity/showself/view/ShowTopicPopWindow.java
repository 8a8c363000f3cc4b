/*
 * A bottom popup that lists topic labels taken from a JSON array and sends taps onward. The
 * constructor fills the label slots in the inflated layout and tags each filled slot with its
 * JSONObject. onClick then uses that tag to tell labels apart from the fixed buttons. A label tap
 * opens ShowPostActivity with the label's id and name. More opens ShowTaglistActivity with type 1,
 * post opens ShowPostActivity with no label, and close only dismisses.
 */
package net.duohuo.magapp.activity.showself.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.showself.ShowPostActivity;
import net.duohuo.magapp.activity.showself.ShowTaglistActivity;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowTopicPopWindow extends PopupWindow implements View.OnClickListener {
	Context mContext;
	JSONArray array;

	public ShowTopicPopWindow(final Context context, final JSONArray array) {
		super(LayoutInflater.from(context).inflate(
				R.layout.show_pop_topic, null),
				IUtil.getDisplayWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		mContext = context;
		setFocusable(true);
		// A background drawable is set so that, with focus on, a touch outside the popup or the
		// back key can dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		getContentView().findViewById(R.id.close).setOnClickListener(this);
		getContentView().findViewById(R.id.more).setOnClickListener(this);
		getContentView().findViewById(R.id.post).setOnClickListener(this);
		this.array = array;
		ViewGroup labelListV = (ViewGroup) getContentView().findViewById(R.id.layout);
		// Only children between the first and the last of the layout are label slots, and slot i
		// shows array entry i-1. For example, six children give slots 1 to 4 for entries 0 to 3.
		// Entries past the last slot are dropped, and slots with no entry stay as inflated.
		for (int i = 1; i < labelListV.getChildCount() - 1; i++) {
			ViewGroup labelV = (ViewGroup) labelListV.getChildAt(i);
			if (i - 1 < array.length()) {
				try {
					JSONObject jo = array.getJSONObject(i - 1);
					ViewUtil.bindView(labelV.getChildAt(0), jo.getString("name"));
					labelV.setVisibility(View.VISIBLE);
					labelV.setTag(jo);
					labelV.setOnClickListener(this);
				} catch (Exception e) {
				}
			}
		}
		// A tap on the container outside any label dismisses the popup, while label taps go to
		// onClick.
		labelListV.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ViewGroup postshare = (ViewGroup) getContentView().findViewById(R.id.post);

		TextView text = (TextView) postshare.getChildAt(0);
		text.setText("发布" + context.getResources().getString(R.string.tab_show_title));
	}

	public void show(Activity ac) {
		// Anchors to the activity's decor view so the popup opens at the bottom of the whole
		// window.
		showAtLocation(ac.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Only label slots get a JSONObject tag in the constructor, so a null tag means one of the
		// id-switched buttons.
		JSONObject jo = (JSONObject) v.getTag();
		if (jo != null) {
			Intent intent = new Intent(mContext, ShowPostActivity.class);
			intent.putExtra("labelid", JSONUtil.getString(jo, "id"));
			intent.putExtra("labelname", JSONUtil.getString(jo, "name"));
			mContext.startActivity(intent);
			dismiss();
		} else {
			Intent intent ;
			switch (v.getId()) {
			case R.id.more:
				intent = new Intent(mContext, ShowTaglistActivity.class);
				intent.putExtra("type", 1);
				mContext.startActivity(intent);
				dismiss();
				break;
			case R.id.close:
				dismiss();
				break;
			case R.id.post:
				intent = new Intent(mContext, ShowPostActivity.class);
				mContext.startActivity(intent);
				dismiss();
				break;
			}
		}
	}
}
