/*
 * Lists one user's discussion posts in two tabs backed by the two endpoints in apis. With no
 * userid extra it shows the signed-in user's posts. A single NetJSONAdapter starts on the first
 * endpoint. Tapping a tab swaps the adapter's URL by the tab's child index and reloads, keeping
 * the same userid parameter and field mapping.
 */
package net.duohuo.magapp.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.magapp.view.NaviTab;

/**
 * 个人帖子列表
 * 
 * 
 */
public class MyDiscussListActivity extends MagBaseActivity {

    NetJSONAdapter adapter;
    
    @InjectView(id = R.id.listview)
	MagListView listV;
	@Inject
	UserPerference perference;
	@InjectExtra(name = "userid")
	String userid;
	@InjectExtra(name = "title")
	String title;
    @InjectView(id = R.id.filter_line)
	ViewGroup filterLine;
    
    /**
     * The index is the child position of the tab in filterLine, as used by the tab listener below.
     */
    String apis[] = new String[]{"http://a.forum.example/mv3_user_threadslist","http://a.forum.example/mv3_user_postslist"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_mydiscuss_activity);
        // load() runs before the fallback so perference.uid holds the stored value.
        perference.load();
		if (TextUtils.isEmpty(userid)) {
			userid = perference.uid;
		}
        // Comparing with the own uid picks between the "my posts" and "their posts" titles.
        setTitle(userid.equals(perference.uid)?"我的帖子":"TA的帖子");
        listV.setHeaderDividersEnabled(false);
        adapter = new NetJSONAdapter(apis[0], this, R.layout.discuss_item_for_user);
        adapter.addParam("userid", userid);
        adapter.addField("faceurl", R.id.head,VF.op_headround);
        adapter.addField("pubdate", R.id.time,VF.neartime);
        adapter.addField("username", R.id.name);
        adapter.addField("title", R.id.content);
        adapter.addField("click", R.id.click);
        // Rows are read from the "list" key of each response, for both endpoints.
        adapter.fromWhat("list");
        adapter.showProgressOnFrist(false);
        listV.setEmptyView(findViewById(R.id.listview_empty));
        ViewUtil.bindView(findViewById(R.id.list_empty_text), "暂无帖子");
        listV.setAutoLoad();
        listV.setAdapter(adapter);
        listV.autoRefresh();
        JumpUtil.jumpAdapter(getActivity(), listV, adapter);
        new NaviTab(filterLine).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the URL changes. The userid parameter, fields and "list" key stay, so both
				// endpoints are read the same way.
				adapter.dhnet.setUrl(apis[filterLine.indexOfChild(v)]);
				listV.autoRefresh();
			}
		});
    }
}
