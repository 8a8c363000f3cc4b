/*
 * A chat screen with customer service. KefuMsgAdapter pages the message history from the chat list
 * endpoint, and the same adapter also takes outgoing messages. A load callback keeps the scroll
 * position right for the first page and for later pages. An emoji panel and the soft keyboard
 * share the input area, and showing one hides the other.
 */
package net.duohuo.magapp.activity.otherlist;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.otherlist.adapter.KefuMsgAdapter;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.FaceLayout;
import net.duohuo.magapp.view.MagListView;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.util.KitUtil;

public class KefuChatListActivity extends MagBaseActivity {
	@InjectView(id = R.id.listview)
	MagListView listView;
	KefuMsgAdapter adapter;
	@InjectView(id = R.id.facelayout)
	FaceLayout faceLayout;
	@InjectView(id = R.id.content)
	EditText contentV;
	@InjectView(id = R.id.face, click = "onFace")
	ImageView faceV;
	@InjectView(id = R.id.post, click = "onPost")
	View postV;
	
	/**
	 * Used as the screen title; it falls back to a default name when no "name" extra is given.
	 */
	@InjectExtra(name = "name", def = "客服妹妹")
	String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_kefu_list_activity);
		if(UIConfig.statusbar == 1 && Build.VERSION.SDK_INT >= 19){
			findViewById(R.id.blank_for_statue).setVisibility(View.GONE);
			findViewById(R.id.top).setVisibility(View.VISIBLE);
		}
		
		setTitle(name);
		listView.setDivider(null);
		adapter = new KefuMsgAdapter("http://a.forum.example/mv3_user_chatlist", this);
		adapter.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
			@Override
			public void callBack(Response response) {
				adapter.showProgressOnFrist(false);
				// Later pages disable transcript mode so the list does not jump to the bottom,
				// then select the row whose index equals the number of rows returned; for example,
				// 20 returned rows select row 20. The first page keeps the list always scrolled to
				// the newest row.
				if (adapter.getPageNo() > 1) {

					listView.setTranscriptMode(
							AbsListView.TRANSCRIPT_MODE_DISABLED);
					int length = response.jSONArrayFrom("list").length();
					listView.setSelection(length);
				} else {
					listView.setTranscriptMode(
							AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
			}
		});
		adapter.refresh();
		listView.setAdapter(adapter);
		listView.hideTopBottom();
		// Ties the emoji panel to the input field so picked faces go into contentV.
		faceLayout.bindContentView(contentV);
		MagIUtil.touchAnimAlpha(faceV);
		MagIUtil.touchAnimAlpha(postV);
	}
	
	public void onFace(View view){
		// Toggles the panel; opening it also hides the soft keyboard so the two do not overlap.
		if(faceLayout.isShow()){
			faceLayout.hide();
		}else{
			faceLayout.show();
			KitUtil.hidenSoftInput(contentV);
		}
	}
	
	/**
	 * The keyboard and the panel are closed before the check. Non-empty text is handed to the
	 * adapter and the field is cleared; empty text only shows a toast.
	 */
	public void onPost(){ 
		IUtil.hidenSoftInput(this.contentV);
		faceLayout.hide();
		if (!TextUtils.isEmpty(this.contentV.getText().toString())) { 
			adapter.addMsg(this.contentV.getText().toString());
			this.contentV.setText("");
		}else{
			showToast("消息不能为空");
		}
	}
}
