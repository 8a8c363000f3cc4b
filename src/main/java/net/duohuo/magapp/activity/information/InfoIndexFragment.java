/*
 * Builds the home information screen, a list fragment whose header is filled from the first page
 * of a JSON feed. onActivityCreated adds the header to the list, sets up the gallery adapter and
 * its page-dot listener, and registers a success callback on the list adapter. When page 1 loads,
 * bindIndexView spreads the response's jump_j1 to jump_j5, jump_j10 and newslist arrays over the
 * gallery, header entries, forum grids, ad line and news list, and a network response may also
 * trigger the one-time guide in showTip. The header stays invisible until the first bind. Clicks
 * on bound views read the JSONObject stored in the view's tag and hand it to JumpUtil.jump.
 */
package net.duohuo.magapp.activity.information;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.FieldMap;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.information.adapter.InfoListAdapter;
import net.duohuo.magapp.activity.information.view.IndexPopWindow;
import net.duohuo.magapp.activity.main.IndexTabActivity;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.magapp.view.TipTopPopWin;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.view.LinListView;
import net.duohuo.uikit.view.MyGallery;
import net.duohuo.uikit.view.PageDotView;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoIndexFragment extends MagBaseFragment {

	/**
	 * Header inflated from a layout; every field annotated with inView = "headView" is looked up
	 * inside it.
	 */
	@InjectView(layout = R.layout.info_list_head)
	ViewGroup headView;

	@InjectView(id = R.id.listview)
	MagListView listV;

	/**
	 * Item clicks on the gallery are routed by name to toGalleryDetail.
	 */
	@InjectView(id = R.id.gallery, inView = "headView", itemClick = "toGalleryDetail")
	MyGallery galleryV;

	/**
	 * Created with an empty URL and filled only by bindIndexView from jump_j1.
	 */
	NetJSONAdapter galleryAdapter;

	InfoListAdapter adapter;

	@InjectView(id = R.id.gallerybox, inView = "headView")
	View galleryBox;
	@InjectView(id = R.id.galleryboxtop, inView = "headView")
	View galleryTopBox;

	@InjectView(id = R.id.gallery_title, inView = "headView")
	View galleryTitleV;

	@InjectView(id = R.id.dots, inView = "headView")
	PageDotView dotV;

	/**
	 * Clicks go to onNaviAction; the button is hidden while the quick menu is open.
	 */
	@InjectView(click = "onNaviAction", id = R.id.navi_action)
	ImageView naviAction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.info_index, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// IUtil is initialised with the activity before showTip reads IUtil.getDisplayWidth().
		IUtil.init(getActivity());
		// The header is added before the adapter is set further down.
		listV.addHeaderView(headView);
		galleryAdapter = new NetJSONAdapter("", getActivity(), R.layout.item_head_gallery);
		// Before a picurl is bound, the image in the reused pic view is recycled; the value itself
		// is returned unchanged.
		galleryAdapter.addField(new FieldMap("picurl", R.id.pic) {
			@Override
			public Object fix(View itemV, Integer position, Object o, Object jo) {
				BeanAdapter.ViewHolder holder = BeanAdapter.ViewHolder.getHolder(itemV);
				ImageView imageV = (ImageView) holder.getView(R.id.pic);
				MagIUtil.recycleImageView(imageV);
				return o;
			}
		});
		galleryV.setAdapter(galleryAdapter);
		// Each page change rebinds the gallery title to the "name" of the gallery item at that
		// position.
		dotV.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				JSONObject jo = galleryAdapter.getTItem(arg0);
				ViewUtil.bindView(galleryTitleV, JSONUtil.getString(jo, "name"));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		dotV.setCheckBg(R.drawable.dot_page_f, R.drawable.dot_page_n);

		adapter = new InfoListAdapter("http://news.example/mv3_index_home", getActivity());
		listV.setDivider(null);
		adapter.useCache(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
		adapter.showProgressOnFrist(false);
		// Only page 1 carries header data, so later pages leave the header untouched.
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {

			@Override
			public void callBack(Response response) {
				if (adapter.getPageNo() == 1) {
					// A cached response binds the header but never starts the guide; only a
					// network response can.
					if (!response.isCache()) {
						showTip();
					}
					bindIndexView(response.jSON());
				}
			}
		});
		listV.setAutoLoad();

		JumpUtil.jumpAdapter(getActivity(), listV, adapter);
		listV.setAdapter(adapter);
		listV.autoRefresh();
		// Hidden until bindIndexView makes it visible, so unbound placeholders are never shown.
		headView.setVisibility(View.INVISIBLE);
		headView.findViewById(R.id.newsmore).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getActivity(), InfoNewsListActivity.class);
				startActivity(it);
			}
		});
		naviAction.setVisibility(View.VISIBLE);
		naviAction.setImageResource(R.drawable.navi_btn_shortcut_n);
		MagIUtil.touchAnimAlpha(naviAction);
	}

	/**
	 * Runs only while the index flag is unset. It waits 400 ms on a worker thread, then builds an
	 * overlay that circles the host's slidev and the shortcut button, with an arrow and a caption
	 * under each.
	 */
	public void showTip() {
		TipPerference tip = Ioc.get(TipPerference.class);
		if (!tip.index) {
			ThreadWorker.execuse(false, new Task(getActivity()) {

				@Override
				public void doInBackground() {
					super.doInBackground();
					try {
						Thread.sleep(400l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};

				@Override
				public void doInUI(Object obj, Integer what) {
					// If the fragment is hidden by then, nothing is shown and the flag stays
					// unset, so the next network load of page 1 tries again.
					if (isHidden()) {
						return;
					}
					listV.scrollTo(0, 0);
					TipTopPopWin pop = new TipTopPopWin(getActivity());
					// The host activity must be an IndexTabActivity, since its slidev is circled.
					IndexTabActivity tab = (IndexTabActivity) getActivity();
					TipTopPopWin.Point point = new TipTopPopWin.Point(tab.slidev);
					pop.addViewCirclePoint(point);
					TipTopPopWin.Point point1 = new TipTopPopWin.Point(naviAction);
					pop.addViewCirclePoint(point1);
					ImageView imageView = new ImageView(getActivity());
					// The ids let the captions be placed with RelativeLayout.BELOW relative to id
					// 1.
					imageView.setId(1);
					imageView.setImageResource(R.drawable.coverguide_arrow_left);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DhUtil.dip2px(getActivity(), 80), DhUtil.dip2px(getActivity(), 80));
					// Puts the arrow just under the circled view: top margin is that view's y plus
					// its height.
					params.topMargin = point.y + point.h;
					params.leftMargin = 0;
					pop.addView(imageView, params);

					ImageView imageView1 = new ImageView(getActivity());
					imageView1.setId(2);
					imageView1.setImageResource(R.drawable.coverguide_arrow_right);
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(DhUtil.dip2px(getActivity(), 80), DhUtil.dip2px(getActivity(), 80));
					params1.topMargin = point1.y + point1.h;
					params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params1.rightMargin = 0;
					pop.addView(imageView1, params1);

					TextView text = new TextView(getActivity());
					text.setTextColor(Color.WHITE);
					text.setPadding(DhUtil.dip2px(getActivity(), 20), 0, DhUtil.dip2px(getActivity(), 20), DhUtil.dip2px(getActivity(), 40));
					text.setTextSize(17);
					text.setText("快来修改自己的头像吧");
					text.setId(R.id.text);
					// Each caption takes half the display width; the second one is aligned to the
					// right edge.
					RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(IUtil.getDisplayWidth() / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
					textparams.addRule(RelativeLayout.BELOW, 1);
					pop.addView(text, textparams);
					// 右边的文字
					TextView text1 = new TextView(getActivity());
					text1.setTextColor(Color.WHITE);
					text1.setPadding(DhUtil.dip2px(getActivity(), 20), 0, DhUtil.dip2px(getActivity(), 20), 0);
					text1.setTextSize(17);
					text1.setText("点击右上角快捷入口有惊喜");
					RelativeLayout.LayoutParams textparams1 = new RelativeLayout.LayoutParams(IUtil.getDisplayWidth() / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
					textparams1.addRule(RelativeLayout.BELOW, 1);
					textparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					pop.addView(text1, textparams1);
					pop.show(getActivity());
					// The flag is committed only after the overlay is shown, so a skipped guide is
					// retried.
					TipPerference tip = Ioc.get(TipPerference.class);
					tip.index = true;
					tip.commit();
				};
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// adapter is set only in onActivityCreated, so a result arriving earlier is not forwarded.
		if (adapter != null) {
			adapter.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** 快捷菜单 **/
	IndexPopWindow indexpop;

	/**
	 * Hides the button while the menu is open. The popup is created once and reused, and its
	 * dismiss listener shows the button again.
	 */
	public void onNaviAction() {
		naviAction.setVisibility(View.GONE);
		if (indexpop == null) {
			indexpop = new IndexPopWindow(getActivity());
			indexpop.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					naviAction.setVisibility(View.VISIBLE);
				}
			});
		}
		indexpop.show(getActivity());
	}

	/**
	 * Rebinds every header section from one page-1 response. A section with no data is hidden, so
	 * a later response can both show and hide sections.
	 */
	public void bindIndexView(JSONObject jo) {

		JSONArray array = JSONUtil.getJSONArray(jo, "jump_j1");
		// galleryBox and galleryTopBox are exclusive: a missing or empty jump_j1 shows the top box
		// instead of the gallery.
		galleryBox.setVisibility(array == null || array.length() == 0 ? View.GONE : View.VISIBLE);
		galleryTopBox.setVisibility(array == null || array.length() == 0 ? View.VISIBLE : View.GONE);
		galleryAdapter.clear();
		galleryAdapter.addAll(array);
		dotV.bindGallery(galleryV, galleryAdapter.getCount());

		ViewGroup headbox = (ViewGroup) headView.findViewById(R.id.headbox);

		// jump_j2
		JSONArray header = JSONUtil.getJSONArray(jo, "jump_j2");
		int hh = 0;
		if (header != null && header.length() > 0) {
			headbox.setVisibility(View.VISIBLE);
			headView.findViewById(R.id.headboxbottom).setVisibility(View.VISIBLE);
			// headbox children alternate between entry groups at even indexes and separators at
			// odd indexes. hh counts only filled entries. Once the data runs out, each remaining
			// group is hidden along with the separator before it, and a filled one is shown again
			// with it. For example, 2 entries and 3 groups at 0, 2 and 4 hide child 4 and child 3.
			for (int i = 0; i < headbox.getChildCount(); i += 2) {
				JSONObject h = JSONUtil.getJSONObjectAt(header, hh);
				ViewGroup group = (ViewGroup) headbox.getChildAt(i);
				if (h == null) {
					group.setVisibility(View.GONE);
					if (i - 1 >= 0) {
						headbox.getChildAt(i - 1).setVisibility(View.GONE);
					}
					continue;
				}
				group.setVisibility(View.VISIBLE);
				if (i - 1 >= 0) {
					headbox.getChildAt(i - 1).setVisibility(View.VISIBLE);
				}
				TextView titleV = (TextView) group.findViewById(R.id.title);
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
				// each jump_j2 entry needs a valid "color".
				titleV.setTextColor(Color.parseColor(JSONUtil.getString(h, "color")));
				ViewUtil.bindView(titleV, JSONUtil.getString(h, "name"));
				ViewUtil.bindView(group.findViewById(R.id.des), JSONUtil.getString(h, "note"));
				group.setTag(h);
				hh++;
				group.setOnClickListener(headclick);
			}
		} else {
			headbox.setVisibility(View.GONE);
			headView.findViewById(R.id.headboxbottom).setVisibility(View.GONE);
		}

		// jump_j3
		JSONArray forum_1 = JSONUtil.getJSONArray(jo, "jump_j3");
		ViewGroup forum_1V = (ViewGroup) headView.findViewById(R.id.forum_1);
		// ff runs on across rows, so the first cell of row 2 takes the entry whose index equals
		// row 1's cell count. Cells without an entry become INVISIBLE, keeping their space in the
		// grid.
		if (forum_1 != null && forum_1.length() != 0) {
			forum_1V.setVisibility(View.VISIBLE);
			int ff = 0;
			// With fewer than 5 entries the second row (child 2) is hidden and the loop below
			// stops after row 1; each row the loop fills is shown.
			if (forum_1.length() < 5) {
				// 不足5个时隐藏第二行
				ViewGroup group = (ViewGroup) forum_1V.getChildAt(2);
				group.setVisibility(View.GONE);
			}
			for (int i = 1; i < 3; i++) {
				ViewGroup group = (ViewGroup) forum_1V.getChildAt(i);// 比如第二行
				if (i == 2 && forum_1.length() < 5) {
					break;
				}
				group.setVisibility(View.VISIBLE);
				for (int j = 0; j < group.getChildCount(); j++) {
					ViewGroup vg = (ViewGroup) group.getChildAt(j);
					JSONObject h = JSONUtil.getJSONObjectAt(forum_1, ff);
					if (h != null) {
						vg.setVisibility(View.VISIBLE);
						ViewUtil.bindView(vg.getChildAt(0), JSONUtil.getString(h, "picurl"), VF.op_write);
						ViewUtil.bindView(vg.getChildAt(1), JSONUtil.getString(h, "name"));
						vg.setTag(h);
						vg.setOnClickListener(click);
					} else {
						vg.setVisibility(View.INVISIBLE);
					}
					ff++;
				}
			}
			// Child 3 appears only above 5 entries; exactly 5 fills the rows and hides it.
			forum_1V.getChildAt(3).setVisibility(forum_1.length() > 5 ? View.VISIBLE : View.GONE);
		} else {
			forum_1V.setVisibility(View.GONE);
		}

		// jump_j4
		JSONArray forum_2 = JSONUtil.getJSONArray(jo, "jump_j4");
		ViewGroup forum_2V = (ViewGroup) headView.findViewById(R.id.forum_2);
		// Rows sit at children 1, 3 and 5, and each one is shown or hidden together with the child
		// after it. Row k is shown when the array is longer than hh = 0, 2, 4. Each shown row
		// fills its cells at children 0 and 2 from consecutive entries. For example, 3 entries
		// show the first two rows and hide the third, and the second row's right cell gets a null
		// entry.
		hh = 0;
		int ff = 0;
		for (int i = 1; i < 6; i += 2) {
			ViewGroup group = (ViewGroup) forum_2V.getChildAt(i);// 比如第二行
			boolean rowVisible = forum_2 != null && forum_2.length() > hh;
			group.setVisibility(rowVisible ? View.VISIBLE : View.GONE);
			forum_2V.getChildAt(i + 1).setVisibility(rowVisible ? View.VISIBLE : View.GONE);
			if (rowVisible) {
				for (int j = 0; j < 3; j += 2) {
					JSONObject h = JSONUtil.getJSONObjectAt(forum_2, ff);
					ViewGroup childgroup = (ViewGroup) group.getChildAt(j);
					TextView titleV = (TextView) childgroup.findViewById(R.id.title);
					ViewUtil.bindView(titleV, JSONUtil.getString(h, "name"));
					// The title colour is changed only when the entry has a "color" key.
					if (h != null && h.has("color")) {
						titleV.setTextColor(Color.parseColor(JSONUtil.getString(h, "color")));
					}
					ViewUtil.bindView(childgroup.findViewById(R.id.des), JSONUtil.getString(h, "note"));
					ViewUtil.bindView(childgroup.findViewById(R.id.icon), JSONUtil.getString(h, "picurl"), VF.op_write);
					ff++;
					childgroup.setTag(h);
					childgroup.setOnClickListener(click);
				}
			}
			hh += 2;
		}

		// jump_j5
		JSONArray forum_3 = JSONUtil.getJSONArray(jo, "jump_j5");
		// Children 6, 7 and 8 of forum_2V are shown or hidden together, depending on whether
		// jump_j5 has entries; child 7 is the grid.
		forum_2V.getChildAt(6).setVisibility(forum_3 == null || forum_3.length() <= 0 ? View.GONE : View.VISIBLE);
		ViewGroup forum_3V = (ViewGroup) forum_2V.getChildAt(7);
		forum_3V.setVisibility(forum_2V.getChildAt(6).getVisibility());
		forum_2V.getChildAt(8).setVisibility(forum_3V.getVisibility());

		ff = 0;
		// Entries go into groups at even indexes, and the separator after each group copies its
		// visibility. For example, with 5 children and 2 entries, groups 0 and 2 and separators 1
		// and 3 show, and group 4 hides.
		for (int i = 0; i < forum_3V.getChildCount(); i += 2) {
			ViewGroup group = (ViewGroup) forum_3V.getChildAt(i);
			JSONObject h = JSONUtil.getJSONObjectAt(forum_3, ff);
			group.setVisibility(h != null ? View.VISIBLE : View.GONE);
			if (group.getVisibility() == View.VISIBLE) {
				ViewUtil.bindView(group.getChildAt(0), JSONUtil.getString(h, "picurl"), VF.op_write);
				ViewUtil.bindView(group.getChildAt(1), JSONUtil.getString(h, "name"));
				group.setTag(h);
			}
			if (i + 1 < forum_3V.getChildCount()) {
				forum_3V.getChildAt(i + 1).setVisibility(group.getVisibility());
			}
			ff++;
			group.setOnClickListener(click);
		}

		// jump_j10
		JSONArray jump_10 = JSONUtil.getJSONArray(jo, "jump_j10");
		ViewGroup adline = (ViewGroup) headView.findViewById(R.id.adline);
		// Only the first jump_j10 entry is used.
		if (jump_10 != null && jump_10.length() > 0) {
			JSONObject ad = JSONUtil.getJSONObjectAt(jump_10, 0);
			adline.setVisibility(View.VISIBLE);
			ViewUtil.bindView(adline.getChildAt(0), JSONUtil.getString(ad, "picurl"));
			ViewUtil.bindView(adline.getChildAt(1), JSONUtil.getString(ad, "name"));
			adline.setTag(ad);
			adline.setOnClickListener(click);
		} else {
			adline.setVisibility(View.GONE);
		}
		JSONArray list = JSONUtil.getJSONArray(jo, "newslist");
		headView.findViewById(R.id.newslistbox).setVisibility(list == null || list.length() <= 0 ? View.GONE : View.VISIBLE);
		if (list != null && list.length() > 0) {
			// Each bind builds a fresh adapter with an empty URL, filled directly from newslist.
			NetJSONAdapter newsadapter = new InfoListAdapter("", getActivity());
			newsadapter.addAll(list);
			newsListV = (LinListView) headView.findViewById(R.id.newslist);
			newsListV.setDivider(getResources().getColor(R.color.list_line), DhUtil.dip2px(getActivity(), 10), DhUtil.dip2px(getActivity(), 10), 1);
			newsListV.setAdapter(newsadapter);
			newsListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Reads the list's current adapter, so the click uses the latest bound items.
					NetJSONAdapter adapter = (NetJSONAdapter) newsListV.getAdapter();
					JSONObject jo = adapter.getTItem(position);
					JumpUtil.jump(getActivity(), jo);
				}
			});
		}
		headView.setVisibility(View.VISIBLE);
		// adbottom stays visible if either the ad line or the first jump_j4 row is visible.
		headView.findViewById(R.id.adbottom).setVisibility( adline.getVisibility() != View.VISIBLE && forum_2V.getChildAt(1).getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	LinListView newsListV;

	/**
	 * Shared by grid cells and the ad line; a view without a tagged entry does nothing.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			JSONObject jo = (JSONObject) v.getTag();
			if (jo != null) {
				JumpUtil.jump(getActivity(), jo);
			}
		}
	};

	/**
	 * Set only on jump_j2 groups, which get their entry as a tag in the same step.
	 */
	View.OnClickListener headclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			JSONObject jo = (JSONObject) v.getTag();
			JumpUtil.jump(getActivity(), jo);
		}
	};

	/**
	 * position indexes the gallery adapter, so the clicked jump_j1 entry is opened.
	 */
	public void toGalleryDetail(AdapterView<?> parent, View view, int position, long id) {
		JSONObject jo = galleryAdapter.getTItem(position);
		JumpUtil.jump(getActivity(), jo);
	}

	/**
	 * Advances the gallery by one and wraps to the start: with 3 items and item 2 selected, po
	 * becomes 3 and then 0.
	 */
	public void refreshGallery() {
		int po = galleryV.getSelectedItemPosition() + 1;
		if (po >= galleryAdapter.getCount()) {
			po = 0;
		}
		galleryV.setSelection(po, true);
	}

	@Override
	public void refresh() {
		// Skips the reload until listV has been set.
		if (listV != null) {
			listV.autoRefresh();
		}
	}

}
