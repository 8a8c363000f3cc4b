/*
 * Lets the user drill down through a tree of forum categories in a grid and hands the chosen
 * leaf's fid and title back to the caller. With no parent category it loads the top level over the
 * network; with one, it shows that parent's "_child" array directly. Picking a node with children
 * opens another copy of this activity for result. Picking a leaf sets the result and finishes, and
 * each parent passes a RESULT_OK from its child upward, so the whole chain closes at once.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussCatPickActivity extends MagBaseActivity {

	/**
	 * Request code for the nested copy of this activity; onActivityResult passes on only results
	 * tagged with it.
	 */
	public static final int code_pick = 10087;

	@InjectView(id = R.id.gridview, itemClick = "onItemPick")
	GridView gridV;
	NetJSONAdapter adapter;

	/**
	 * Parent category whose children are shown; onCreate treats null as the top level.
	 */
	@InjectExtra(name = "type")
	JSONObject catParent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_grid_ac);
		setTitle("选择版块");
		adapter = new NetJSONAdapter("http://api.forum.example/mv3_bbs_foruminfo", getActivity(),
				R.layout.discuss_cat_item);
		adapter.addField("name", R.id.name);
		adapter.fromWhat("data");
		// With a parent, the children come from JSON already in hand, so no request is made, and
		// the title becomes the parent's name.
		if (catParent != null) {
			try {
				setTitle(JSONUtil.getString(catParent, "name"));
				JSONArray array = catParent.getJSONArray("_child");
				adapter.addAll(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			adapter.refresh();
		}
		gridV.setAdapter(adapter);

	}

	public void onItemPick(AdapterView<?> parent, View view, int position, long id) {
		final JSONObject jo = adapter.getTItem(position);
		JSONArray children = JSONUtil.getJSONArray(jo, "_child");
		// A missing or empty "_child" array marks a leaf.
		if (children == null || children.length() == 0) {
			// 末级分类
			Intent it = getIntent();
			try {
				it.putExtra("fid", jo.getString("fid"));
				it.putExtra("title", jo.getString("name"));
				setResult(RESULT_OK, it);
				finish();
			} catch (Exception e) {
				;
			}
		} else {
			catParent = jo;
			// Example: top level, then section, then subforum. Picking the section opens a second
			// copy, picking the subforum there returns RESULT_OK, and this copy passes it on.
			Intent it = new Intent(getActivity(), DiscussCatPickActivity.class);
			it.putExtra("type", jo.toString());
			startActivityForResult(it, code_pick);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A back press in the child returns RESULT_CANCELED, so this level stays open for another
		// pick.
		if (resultCode == RESULT_OK && requestCode == code_pick) {
			Intent it = getIntent();
			it.putExtra("fid", data.getStringExtra("fid"));
			it.putExtra("title", data.getStringExtra("title"));
			setResult(RESULT_OK, it);
			finish();
		}
	}
}
