/*
 * Shows a grid of shared posts from a paged content-list API, filtered by labelid when one is
 * given. With no label, the order is fixed to "hot", the title arrow is hidden and no header is
 * added. With a label, a header of popular users sits above the grid, and tapping the title opens
 * a sheet that switches between newest and hottest and reloads. Each successful load stores its
 * response in jo and uses the label name as the title. When the adapter's page number is 1, it
 * also rebuilds the header, which may show a one-time tip pointing at the top user, remembered in
 * TipPerference. The post icon opens ShowPostActivity, passing on the label id and label name.
 */
package net.duohuo.magapp.activity.showself;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.showself.adapter.ShowItemAdapter;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.ActionSheet;
import net.duohuo.magapp.view.MagGridView;
import net.duohuo.magapp.view.TipTopPopWin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowGroupListActivity extends MagBaseActivity {

	@InjectView(id = R.id.grid_view)
	MagGridView gridV;
	@InjectView(layout = R.layout.show_group_list_head)
	ViewGroup headV;

	@InjectView(id = R.id.userline, inView = "headV")
	ViewGroup topUserLine;

	@InjectExtra(name = "labelid")
	String labelid;
	@InjectExtra(name = "title", def = "微分享")
	String title;
	JSONObject jo;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_group_list);
		setTitle(title);
		// The first two header children stay hidden until bindTophead finds at least one popular
		// user.
		headV.getChildAt(0).setVisibility(View.GONE);
		headV.getChildAt(1).setVisibility(View.GONE);
		setNaviIcon(R.drawable.navi_btn_postpicture_n, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),
										ShowPostActivity.class);
								if (!TextUtils.isEmpty(labelid)) {
									intent.putExtra("labelid", labelid);
									// Reads the label name from the latest response kept in jo,
									// using the same "laeblname" key that the load callback reads.
									String labelname = JSONUtil.getString(jo,
											"laeblname");
									intent.putExtra("laeblname", labelname);
								}
								startActivity(intent);
							}
						});
		// 设置网络获取器

		adapter = new ShowItemAdapter("http://api.forum.example/mv3_wshare_contentlist",
				getActivity());
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				// The response is kept in jo so the post button can pass the label name from the
				// latest load. Without a label name the given title stays.
				jo = response.jSON();
				String labelname = JSONUtil.getString(jo, "laeblname");
				if (!TextUtils.isEmpty(labelname)) {
					setTitle(labelname);
				}
				// The header is rebuilt only when the page number is 1, so loading later pages
				// leaves the popular-user row untouched.
				if (adapter.getPageNo() == 1) {
					bindTophead(response);
				}
			}
		});
		adapter.setStep(60);
		// 加入标签id参数
		adapter.addParam("labelid", labelid);
		if (TextUtils.isEmpty(labelid)) {
			findViewById(R.id.navi_array).setVisibility(View.GONE);
			adapter.addParam("order", "hot");
		} else {
			// The header is added only when a label exists, which matches bindTophead doing
			// nothing without a label.
			gridV.addHeaderView(headV);
			View titleV = findViewById(R.id.navi_title);
			MagIUtil.touchAnimAlpha(titleV);
			titleV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String[] items = { "最新", "最热" };
					ActionSheet sheet = new ActionSheet(getActivity(), items);
					sheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {
						@Override
						public void onAction(int index, String action) {
							if (index == 0) {
								adapter.addParam("order", "new");
							} else {
								adapter.addParam("order", "hot");
							}
							// The new order parameter takes effect through autoRefresh, which
							// reloads the grid with it.
							gridV.autoRefresh();
						}
					});
					sheet.show(getActivity());
				}
			});
		}

		// Loading starts before setAdapter; results reach the grid through the adapter once it is
		// attached.
		adapter.refresh();
		gridV.setAdapter(adapter);
		// The argument pair keeps images loading during a normal scroll but pauses them during a
		// fling.
		gridV.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));
	}

	@SuppressLint("HandlerLeak")
	public void showTip() {
		TipPerference tip = Ioc.get(TipPerference.class);
		if (!tip.showlist) {
			ThreadWorker.execuse(false, new Task(getActivity()) {
				@Override
				public void doInBackground() {
					super.doInBackground();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void doInUI(Object obj, Integer what) {
					// After the delay the activity may already be closing, and building a popup
					// window then would attach to a dying window.
					if (isFinishing()) {
						return;
					}
					// Scrolls back to the top so the header avatar that the tip circles is on
					// screen when its position is measured.
					gridV.scrollTo(0, 0);
					TipTopPopWin pop = new TipTopPopWin(getActivity());
					TipTopPopWin.Point point = new TipTopPopWin.Point(headV.findViewById(R.id.tophead));
					// Widens the circled area by 15 dp in each direction around the avatar.
					point.addwh(DhUtil.dip2px(getActivity(), 15),
							DhUtil.dip2px(getActivity(), 15));
					pop.addViewCirclePoint(point);
					ImageView imageView = new ImageView(getActivity());
					// The id 1 is what the text's BELOW rule refers to, which places the text
					// under this arrow.
					imageView.setId(1);
					imageView
							.setImageResource(R.drawable.coverguide_arrow_left);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							DhUtil.dip2px(getActivity(), 80), DhUtil.dip2px(
									getActivity(), 80));
					// The arrow's top edge sits just under the circled area: its margin is the
					// circle's y plus its height.
					params.topMargin = point.y + point.h;
					params.leftMargin = DhUtil.dip2px(getActivity(), 20);
					pop.addView(imageView, params);

					TextView text = new TextView(getActivity());
					text.setTextColor(Color.WHITE);
					text.setPadding(DhUtil.dip2px(getActivity(), 30), 0,
							DhUtil.dip2px(getActivity(), 30), DhUtil.dip2px(
									getActivity(), 30));
					text.setTextSize(17);
					text.setText("邀请好友为自己点赞,你也可以成为人气王!");
					text.setId(R.id.text);
					RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					textparams.addRule(RelativeLayout.BELOW, 1);
					pop.addView(text, textparams);

					pop.show(getActivity());
					TipPerference tip = Ioc.get(TipPerference.class);
					// The flag is committed only after the popup is shown, so if the activity
					// finishes first, the tip will be tried again on a later load.
					tip.showlist = true;
					tip.commit();
				}
			});

		}
	}

	private void bindTophead(Response response) {
		// This local jo shadows the field; the header is built from this response only.
		JSONObject jo = response.jSON();
		if (!TextUtils.isEmpty(labelid)) {
			try {
				JSONArray array = jo.getJSONArray("user_hot");
				// 热门用户
				topUserLine.removeAllViews();
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());

				// The first user fills the large top slot, and the loop below adds users from
				// index 1 into the row; for example, 4 users gives 1 in the top slot and 3 in the
				// row.
				if (array.length() > 0) {
					headV.getChildAt(0).setVisibility(View.VISIBLE);
					headV.getChildAt(1).setVisibility(View.VISIBLE);
					JSONObject fdata = array.getJSONObject(0);
					View topHeadV = headV.findViewById(R.id.tophead);
					ViewUtil.bindView(topHeadV,
							JSONUtil.getString(fdata, "faceurl"),
							VF.op_headround);
					topHeadV.setTag(fdata);
					topHeadV.setOnClickListener(click);
					ViewUtil.bindView(headV.findViewById(R.id.topname),
							JSONUtil.getString(fdata, "note"));

					// The tip is offered only for a fresh network response, not for a cached one.
					if (!response.isCache()) {
						showTip();
					}
				} else {
					headV.getChildAt(0).setVisibility(View.GONE);
					headV.getChildAt(1).setVisibility(View.GONE);
				}
				for (int i = 1; i < array.length(); i++) {
					JSONObject data = array.getJSONObject(i);
					View v = inflater.inflate(
							R.layout.discuss_index_head_top_user, null);
					v.setTag(data);
					v.setOnClickListener(click);
					topUserLine.addView(v);
					ViewUtil.bindView(v.findViewById(R.id.pic),
							JSONUtil.getString(data, "faceurl"),
							VF.op_headround);
					ViewUtil.bindView(v.findViewById(R.id.count),
							JSONUtil.getString(data, "note"));
					v.setTag(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shared by every avatar in the header; each view's tag holds its user JSON, which is passed
	 * to JumpUtil.jump.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject jo = (JSONObject) v.getTag();
			JumpUtil.jump(getActivity(), jo);
		}
	};

	ShowItemAdapter adapter;

	ObjectAnimator anim;
	ObjectAnimator animClock;

}
