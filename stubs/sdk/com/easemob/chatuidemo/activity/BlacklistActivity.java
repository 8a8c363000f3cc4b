// Stand-in for the Easemob demo's blacklist screen: a tap takes a user off the blacklist.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;

import java.util.List;

public class BlacklistActivity extends Activity {
	List<String> names;
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("黑名单");
		ListView listV = new ListView(this);
		TextView emptyV = new TextView(this);
		emptyV.setText("黑名单为空");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listV.setAdapter(adapter);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EMContactManager.getInstance().deleteUserFromBlackList(names.get(position));
				Toast.makeText(BlacklistActivity.this, "已移出黑名单", Toast.LENGTH_SHORT).show();
				refresh();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(emptyV);
		root.addView(listV);
		listV.setEmptyView(emptyV);
		setContentView(root);
		refresh();
	}

	void refresh() {
		names = EMContactManager.getInstance().getBlackListUsernames();
		adapter.clear();
		for (String name : names) {
			adapter.add(ChatAllHistoryAdapter.nameOf(name));
		}
	}
}
