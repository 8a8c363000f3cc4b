/*
 * A messages-tab fragment that shows the conversation history under a header of shortcut entries.
 * Taps on rows are routed by the conversation's uid. The list reloads on each "new_msg" bus event
 * and on resume while visible. A one-time guide popup points at the nearby-users header entry. The
 * bus listener is registered in onActivityCreated and removed in onDestroy under the same key.
 */
package net.duohuo.magapp.activity.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.ChatApplication;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.otherlist.KefuChatListActivity;
import net.duohuo.magapp.activity.user.view.SlideMsgListView;
import net.duohuo.magapp.perference.TipPerference;
import net.duohuo.magapp.view.TipTopPopWin;

public class ChatListFragment extends MagBaseFragment{
	private ChatAllHistoryAdapter adapter;
	private SlideMsgListView listView;
	public TextView errorText;
	@Inject
	EventBus bus;
	
	@Inject
	DhDB db;
	
	/**
	 * Filled by injection and added to the list as a header before the adapter is set.
	 */
	@InjectView(layout=R.layout.chat_list_top)
	View headV;
	
	boolean isConflict;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_list_activity, null);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTitle("消息");
		this.findViewById(R.id.navi_back).setVisibility(View.GONE);
		setNaviAction(R.drawable.navi_btn_freinds, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it= new Intent(getActivity(), UserFriendListActivity.class);
				startActivity(it);
			}
		});
		listView = (SlideMsgListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.listview_empty));
		adapter = new ChatAllHistoryAdapter(getActivity());
		listView.setDivider(null);
		listView.addHeaderView(headV);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// List positions count the header, so it is subtracted to get the adapter index.
				// For example, with one header, position 3 maps to adapter item 2, and a tap on
				// the header (position 0) gives -1 and is ignored.
				if((position-listView.getHeaderViewsCount())>=0){
					ChatAllHistoryAdapter.ConversationUser conversationUser = (ChatAllHistoryAdapter.ConversationUser) adapter.getItem(position-listView.getHeaderViewsCount());
					String username = conversationUser.uid;
					// The user's own uid shows a toast, "-1" opens UserSysMsgListAcitivity, and
					// "-2" opens KefuChatListActivity with the name. Any other uid opens
					// ChatActivity.
					if(username.equals(ChatApplication.getInstance().getUserName()))
						showToast("不能和自己聊天");
					else 
					if(username.equals("-1")){
						Intent intent = new Intent(getActivity(), UserSysMsgListAcitivity.class);
			            startActivity(intent);
					}else 
					if(username.equals("-2")){
						Intent intent = new Intent(getActivity(), KefuChatListActivity.class);
						intent.putExtra("name", conversationUser.name);
			            startActivity(intent);
					}else{
						// 进入聊天页面
			            Intent intent = new Intent(getActivity(), ChatActivity.class);
			            intent.putExtra("userId", username);
	                    startActivity(intent);
					}
				}
			}
		});		
		// The class simple name is the listener key, and onDestroy passes the same key to
		// unregister it.
		bus.registerListener("new_msg", getClass().getSimpleName(), new OnEventListener() {
			@Override
			public Boolean doInUI(Event event) {
				refresh();
				return super.doInUI(event);
			}
		});
		
		jump(R.id.userline,UserDtActivity.class);
		jump(R.id.nearuser,NearUserActivity.class);
		jump(R.id.visiter,UserVisitListActivity.class);
		
		showTip();
	}
	
	
 

	 @SuppressLint("HandlerLeak")
	public void showTip() {
		 TipPerference tip = Ioc.get(TipPerference.class);
		 // Runs only while msgindex is false, and the flag is set after the popup shows, so the
		 // guide appears once. If the fragment is hidden when the task ends, the flag stays false
		 // and the guide is tried again the next time.
		 if(!tip.msgindex){
			 ThreadWorker.execuse(false, new Task(getActivity()){
					@Override
					public void doInBackground() {
						super.doInBackground();
						try {
							// Waits 200 ms off the UI thread before doInUI builds the popup.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					public void doInUI(Object obj, Integer what) {
						if(!isHidden()){
							// Scrolls to the top so the header entry being pointed at is on
							// screen.
							listView.scrollTo(0, 0);
							TipTopPopWin pop =new  TipTopPopWin(getActivity());
							TipTopPopWin.Point point =new TipTopPopWin.Point(headV.findViewById(R.id.nearuser));
							pop.addViewRectPoint(point);
							ImageView imageView = new ImageView(getActivity());
							// Id 1 is what the text's BELOW rule refers to, which puts the text
							// under the arrow.
							imageView.setId(1);
							imageView.setImageResource(R.drawable.coverguide_arrow_left);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DhUtil.dip2px(getActivity(), 80), DhUtil.dip2px(getActivity(), 80));
							// The arrow's top edge sits at the bottom of the pointed rectangle.
							// For example, y 300 and h 120 give a top margin of 420.
							params.topMargin=point.y +point.h;
							params.leftMargin=DhUtil.dip2px(getActivity(), 80);
							pop.addView(imageView,params);
							
							
							TextView text=  new TextView(getActivity());
							text.setTextColor(Color.WHITE);
							text.setPadding(DhUtil.dip2px(getActivity(), 20), 0,  DhUtil.dip2px(getActivity(), 20), 0);
							text.setTextSize(17);
							text.setText("交友雷达能为你发现附近的好友,同时你也将出现在附近人的列表中");
							text.setId(R.id.text);
							
							RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
							textparams.addRule(RelativeLayout.BELOW, 1);
							pop.addView(text,textparams);
							pop.show(getActivity());
							
							TipPerference tip = Ioc.get(TipPerference.class);
							tip.msgindex = true;
							tip.commit();
						}
					}
			 });
		 }
	}
	/**
	 * Wires a header child to start the given activity class with an empty intent.
	 */
	public void jump(int id ,final Class clazz){
		headV.findViewById(id).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it= new Intent(getActivity(),clazz);
				startActivity(it);
			}
		});
	}
	
	
	@Override
	public void refresh() {
		super.refresh();
		adapter.refresh();
	}
	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment skips the reload on resume and picks up new messages through the bus
		// listener instead.
		if(isVisible()){
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregisterListener("new_msg", getClass().getSimpleName());
	}
}
