/*
 * Hosts the app's main screen: a row of bottom tabs that swap fragments into a shared content
 * frame, and a left drawer that scales the content as it slides and can swap its menu for an
 * account switcher. onCreate wires things in order: cached drawer background, injection, drawer
 * sizing and listener, tab click handlers, drawer menu, event-bus and chat listeners, tab titles,
 * then the first tab, an update check and any intent-driven jump. setTabStateChange recolors the
 * tabs, lazily creates the selected tab's fragment and hands it to switchContent, which records
 * the visible fragment in currentfra; bindMsgCount reads currentfra to pick the message badge.
 * onResume starts a gallery timer that onPause cancels, and onDestroy releases what onCreate
 * registered.
 */
package net.duohuo.magapp.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.ChatApplication;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.duohuo.dhroid.activity.ActivityStack;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CacheManager;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.base.MagBaseFragment;
import net.duohuo.magapp.activity.discuss.DiscussHomeFragment;
import net.duohuo.magapp.activity.discuss.DiscussIndexFragment;
import net.duohuo.magapp.activity.discuss.DiscussIndexFragment2;
import net.duohuo.magapp.activity.discuss.DiscussIndexFragment3;
import net.duohuo.magapp.activity.house.HouseIndexFragment;
import net.duohuo.magapp.activity.information.InfoIndexFragment;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.activity.showself.ShowShelfIndexFragment2;
import net.duohuo.magapp.activity.showself.ShowselfIndexFragment;
import net.duohuo.magapp.activity.user.ChatListFragment;
import net.duohuo.magapp.activity.user.UserIndexFragment;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.receiver.MagAckMessageReceiver;
import net.duohuo.magapp.receiver.MagNewMessageBroadcastReceiver;
import net.duohuo.magapp.util.JumpUtil;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class IndexTabActivity extends MagBaseActivity {

	/**
	 * Its direct children are the tab views, and a child's index is the tab position passed to
	 * setTabStateChange.
	 */
	@InjectView(id = R.id.tabs)
	LinearLayout tabsLayout;
	@Inject
	UserPerference perference;
	/**
	 * Default drawer content; accountFra replaces it while accounts are being switched, and
	 * hideAccountChange puts it back.
	 */
	MenuLeftFragment menuFra;
	AccountChangeFragment accountFra;
	@Inject
	EventBus bus;

	/**
	 * Tab views in layout order, filled in onCreate; each holds its icon at child 0 and its title
	 * at child 1.
	 */
	LinearLayout[] tabs;

	@InjectView(id = R.id.left_drawer)
	View leftV;

	@InjectView(id = R.id.id_drawerLayout)
	private DrawerLayout mDrawerLayout;

	@InjectView(id = R.id.slide_bar_userhead)
	ImageView userhead;

	@InjectView(id = R.id.layoutbg)
	ImageView layoutbg;

	/**
	 * Created eagerly so the first tab can be shown in onCreate; the other tab fragments are built
	 * on first selection.
	 */
	InfoIndexFragment indexPageFragment = new InfoIndexFragment();
	MagBaseFragment showselfPageFragment;
	MagBaseFragment discuzzPageFragment;
	FindWebFragment findmoreFragment;
	HouseIndexFragment houseIndexFragment;
	MagBaseFragment userIndexFragment;
	/**
	 * Fragment currently shown in the content frame; switchContent updates it and bindMsgCount
	 * compares it with userIndexFragment.
	 */
	MagBaseFragment currentfra;

	/**
	 * Unselected icons indexed by the content slot from UIConfig.indexTab, not by tab position;
	 * slot 4 is the message tab.
	 */
	int[] pic_n = new int[] { R.drawable.tab_icon_index_n,
			R.drawable.tab_icon_picshare_n, R.drawable.tab_icon_find_n,
			R.drawable.tab_icon_discuzz_n, R.drawable.tab_icon_message_n,
			R.drawable.tab_icon_house_n };

	/**
	 * Selected icons, in the same slot order as pic_n.
	 */
	int[] pic_f = new int[] { R.drawable.tab_icon_index_f,
			R.drawable.tab_icon_picshare_f, R.drawable.tab_icon_find_f,
			R.drawable.tab_icon_discuzz_f, R.drawable.tab_icon_message_f,
			R.drawable.tab_icon_house_f };

	/**
	 * Time of the last back press that only showed the exit toast; see onKeyDown.
	 */
	long lastbacktime = 0;

	public View slidev;

	@Inject
	CacheManager cacheManager;
	/**
	 * Icon of whichever tab maps to slot 4, found in onCreate; stays null when no tab maps there.
	 */
	ImageView msgV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_tab_main);
		IUtil.init(this);
		// 启动时直接读取缓存图片
		try {
			// Reads the index config from the local cache only, so the drawer background can
			// appear without waiting for the network; the empty outer catch leaves the layout's
			// background in place if anything throws.
			DhNet net = new DhNet("http://a.forum.example/mv3_index_config");
			net.useCache(CachePolicy.POLICY_CACHE_ONLY);
			net.doGetInDialog(new NetTask(getActivity()) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					if (response.isSuccess()) {
						try {
							String pic = response.jSON().getString(
									"left_backimg");
							ViewUtil.bindView(layoutbg, pic);
							// Displaying again through ImageLoader with disk caching on stores the
							// image on disk for later launches.
							DisplayImageOptions option = new DisplayImageOptions.Builder() 
									.cacheOnDisk(true)
									.build();
							ImageLoader.getInstance().displayImage(pic,
									layoutbg, option);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {

		}
		setSwipeBackEnable(false);
		// Fills the annotated view and service fields; mDrawerLayout, leftV, tabsLayout and bus
		// below depend on it.
		InjectUtil.inject(this);
		// A fully transparent scrim leaves the content undarkened, so only the scale and shift
		// from initEvents mark the open drawer.
		mDrawerLayout.setScrimColor(Color.parseColor("#00000000"));

		ViewGroup.LayoutParams params = leftV.getLayoutParams();
		// Drawer takes four fifths of the screen width with the division done first: 1080 px gives
		// 1080/5*4 = 864, and 1081 also gives 216*4 = 864 because the remainder is dropped.
		params.width = IUtil.getDisplayWidth() / 5 * 4;
		leftV.setLayoutParams(params);

		initEvents();

		// Shows the first fragment before tabs exist; if position 0 maps to slot 0,
		// setTabStateChange(0) below finds it already current and calls its refresh.
		switchContent(indexPageFragment);
		// Tab clicks resolve their position from the child index, so tabs must keep the order of
		// tabsLayout's children.
		tabs = new LinearLayout[tabsLayout.getChildCount()];
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			LinearLayout tab = (LinearLayout) tabsLayout.getChildAt(i);
			tabs[i] = tab;
			tab.setOnClickListener(tabclick);
		}
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		menuFra = new MenuLeftFragment();

		// The menu goes into the drawer now; accountFra is only constructed here and enters the
		// drawer later via showAccountChange.
		transaction.add(R.id.left_drawer, menuFra).commit();

		accountFra = new AccountChangeFragment();

		// A new_msg event refreshes the tab badge; the key is the class's simple name, which
		// onDestroy uses to unregister.
		bus.registerListener("new_msg", getClass().getSimpleName(),
				new OnEventListener() {
					@Override
					public Boolean doInUI(Event event) {
						bindMsgCount();
						return super.doInUI(event);
					}
				});

		msgReceiver = new MagNewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		// When these chat broadcasts are delivered in order, priority 3 sets where these receivers
		// run relative to other receivers of the same action.
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		ackMessageReceiver = new MagAckMessageReceiver();
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// 注册一个连接监听
		EMChatManager.getInstance().addConnectionListener(
				connectionListener);

		// Tells the chat SDK the app is set up, after the receivers and connection listener are in
		// place.
		EMChat.getInstance().setAppInited();

		slidev = findViewById(R.id.slide_bar);
		slidev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		MagIUtil.touchAnimAlpha(slidev);
		// A logout event sends the screen back to tab position 0.
		eventbus.registerListener("logout_out", getClass().getSimpleName(),
				new OnEventListener() {
					@Override
					public Boolean doInUI(Event event) {
						setTabStateChange(0);
						return super.doInUI(event);
					}
				});
		// Titles are in slot order; each tab position looks up its slot through UIConfig.indexTab,
		// and the tab mapped to slot 4 also supplies msgV.
		String[] titles = { getResources().getString(R.string.tab_info_title),
				getResources().getString(R.string.tab_show_title),
				getResources().getString(R.string.tab_find_title),
				getResources().getString(R.string.tab_discuss_title),
				getResources().getString(R.string.tab_me_title),
				getResources().getString(R.string.tab_house_title) };
		for (int i = 0; i < tabs.length; i++) {
			LinearLayout tab = tabs[i];
			TextView text = (TextView) tab.getChildAt(1);
			text.setText(titles[UIConfig.indexTab(i)]);
			if (UIConfig.indexTab(i) == 4) {
				msgV = (ImageView) tab.getChildAt(0);
			}
		}
		// Colors every tab, shows position 0 and runs the badge check, so it has to follow the
		// loop that finds msgV.
		setTabStateChange(0);
		// Silent check: no loading indicator and no toast when the installed version is current.
		checkForUpdate(false);
		// 处理更多操作的跳转
		onTo(getIntent());
	}

	@Override
	public void finish() {
		super.finish();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the first tab's fragment gets activity results forwarded from here.
		if (indexPageFragment != null) {
			indexPageFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses less than 1000 ms apart finish this screen and exit the activity
			// stack; a slower press just records its time and shows a toast. Presses at 0 and 800
			// ms exit, while 0 and 1200 ms only restart the window. Back is always consumed here.
			if (System.currentTimeMillis() - lastbacktime < 1000) {
				finish();
				ActivityStack.getInstanse().exit(getActivity());
			} else {
				lastbacktime = System.currentTimeMillis();
				IocContainer
						.getShare()
						.get(IDialog.class)
						.showToastShort(this, "再按一次退出应用");
			}
			exit = true;
		} else {
			exit = super.onKeyDown(keyCode, event);
		}
		return exit;
	}

	Timer timer;

	/**
	 * Refreshes the first tab's gallery every 5000 ms after a first 5000 ms delay, on the UI
	 * thread and only while that fragment is visible. Each call creates a new Timer, so onPause
	 * has to cancel the previous one before onResume calls this again.
	 */
	public void time() {
		timer = new Timer();// 实例化Timer类
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (indexPageFragment != null
								&& indexPageFragment.isVisible()) {
							indexPageFragment.refreshGallery();
						}
					}
				});
			}
		}, 5000, 5000);// 每5秒
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling ends the Timer, so onResume has to create a fresh one rather than reuse it.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the badge, restarts the gallery timer, and shows the round avatar when a token
		// is stored or the default head otherwise.
		bindMsgCount();
		time();
		if (!TextUtils.isEmpty(perference.token)) {
			ViewUtil.bindView(userhead, perference.faceurl,
					VF.op_headround);
		} else {
			userhead.setImageResource(R.drawable.navi_defaut_head);
		}
	}

	/**
	 * Picks one of four message icons: with or without the unread tip, and selected or not
	 * depending on whether the user fragment is current. The total adds the stored
	 * perference.msgcount to the chat SDK's unread count, so 0 stored plus 2 chat messages shows
	 * the tip.
	 */
	void bindMsgCount() {
		// A tab order without the message tab has no badge to show.
		if (msgV == null) {
			return;
		}
		// 未读消息数
		int unreadMsgCountTotal = EMChatManager.getInstance()
				.getUnreadMsgsCount();
		if (perference.msgcount + unreadMsgCountTotal > 0) {
			if (currentfra == userIndexFragment) {
				msgV.setImageResource(R.drawable.tab_icon_message_tip_f);
			} else {
				msgV.setImageResource(R.drawable.tab_icon_message_tip_n);
			}
		} else {
			if (currentfra == userIndexFragment) {
				msgV.setImageResource(R.drawable.tab_icon_message_f);
			} else {
				msgV.setImageResource(R.drawable.tab_icon_message_n);
			}
		}
	}

	private void initEvents() {
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				// layoutbg is hidden only once the drawer has settled closed; while dragging or
				// open it stays visible behind the scaled content.
				if (newState == DrawerLayout.STATE_IDLE
						&& !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					layoutbg.setVisibility(View.GONE);
				} else {
					layoutbg.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				View mContent = mDrawerLayout.getChildAt(0);
				View mMenu = drawerView;
				// slideOffset runs from 0 closed to 1 open, so scale runs from 1 down to 0. At
				// 0.5: scale 0.5, content scale 0.8+0.1 = 0.9, menu scale 1-0.15 = 0.85, menu
				// alpha 0.6+0.2 = 0.8, slide button alpha 0.5.
				float scale = 1 - slideOffset;
				float rightScale = 0.8f + scale * 0.2f;
				// These effects run only for a drawer view whose tag is the string LEFT.
				if (drawerView.getTag().equals("LEFT")) {
					float leftScale = 1 - 0.3f * scale;
					ViewHelper.setScaleX(mMenu, leftScale);
					ViewHelper.setScaleY(mMenu, leftScale);
					ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
					// Content moves right by the menu width times the open fraction and shrinks
					// around its left-middle point, so it stays beside the menu.
					ViewHelper.setTranslationX(mContent,
							mMenu.getMeasuredWidth() * (1 - scale));
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent,
							mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
					ViewHelper.setAlpha(slidev, scale);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Closing the drawer restores the normal menu if the account switcher was showing.
				hideAccountChange();
			}
		});

	}

	View.OnClickListener tabclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int n = tabsLayout.indexOfChild(v);
			setTabStateChange(n);
		}
	};

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		ViewUtil.bindView(findViewById(R.id.navi_title), title);
	}

	/**
	 * Takes a tab position, not a slot: every tab is recolored with its slot's icon, then the
	 * position is mapped through UIConfig.indexTab to pick the fragment. Fragments are cached in
	 * fields, so the variant chosen from UIConfig is fixed when the tab is first selected.
	 */
	public void setTabStateChange(int n) {
		int grey_light = getResources().getColor(R.color.grey_light);
		for (int i = 0; i < tabs.length; i++) {
			if (i != n) {
				LinearLayout tab = tabs[i];
				ImageView imageView = (ImageView) tab.getChildAt(0);
				imageView.setImageResource(pic_n[UIConfig.indexTab(i)]);
				TextView textView = (TextView) tab.getChildAt(1);
				textView.setTextColor(grey_light);
			} else {
				ImageView imageView = (ImageView) tabs[n].getChildAt(0);
				imageView.setImageResource(pic_f[UIConfig.indexTab(n)]);
				TextView textView = (TextView) tabs[n].getChildAt(1);
				textView.setTextColor(getResources().getColor(R.color.link));
			}
		}
		MagBaseFragment fragment = null;
		switch (UIConfig.indexTab(n)) {
		case 0:
			if (indexPageFragment == null) {
				indexPageFragment = new InfoIndexFragment();
			}
			fragment = indexPageFragment;
			break;
		case 1:
			if (showselfPageFragment == null) {
				// wshare_index 2 picks ShowselfIndexFragment; any other value picks
				// ShowShelfIndexFragment2.
				showselfPageFragment = UIConfig.wshare_index == 2 ? new ShowselfIndexFragment()
						: new ShowShelfIndexFragment2();
			}
			fragment = showselfPageFragment;
			break;
		case 2:
			if (findmoreFragment == null) {
				findmoreFragment = new FindWebFragment();
			}
			fragment = findmoreFragment;
			break;
		case 3:
			if (discuzzPageFragment == null) {
				// bbs_index 2, 3 and 4 pick the three named variants; any other value falls back
				// to DiscussIndexFragment2.
				discuzzPageFragment = UIConfig.bbs_index == 2 ? new DiscussIndexFragment3()
						: UIConfig.bbs_index == 3 ? new DiscussHomeFragment()
						: UIConfig.bbs_index == 4 ? new DiscussIndexFragment()
						: new DiscussIndexFragment2();
			}
			fragment = discuzzPageFragment;
			break;
		case 4:
			// The user tab needs a login, so fragment stays null here and the switch happens in
			// the callback; a failed login goes back to position 0. The tab is already highlighted
			// before the outcome is known.
			UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
				@Override
				public void onLoginSuccess() {
					if (userIndexFragment == null) {
						userIndexFragment = UIConfig.user_home == 2 ? new UserIndexFragment()
								: new ChatListFragment();
					}
					switchContent(userIndexFragment);
				}

				@Override
				public void onLoginFail() {
					setTabStateChange(0);
				}
			});
			break;
		case 5:
			if (houseIndexFragment == null) {
				houseIndexFragment = new HouseIndexFragment(false);
			}
			fragment = houseIndexFragment;
			break;
		}
		if (fragment != null) {
			switchContent(fragment);
		}
		// Re-picks the badge icon, because the loop above gave slot 4 a plain icon without the
		// unread tip.
		bindMsgCount();

		System.gc();
	}

	/**
	 * Hides the current fragment and adds the target on first use or shows it otherwise, so hidden
	 * tab fragments keep their state. Choosing the fragment already shown calls its refresh
	 * instead. commitAllowingStateLoss lets a switch go through after the activity state is saved,
	 * though that transaction is then not restored.
	 */
	public void switchContent(MagBaseFragment to) {
		if (currentfra != to) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (currentfra != null) {
				transaction.hide(currentfra);
			}
			if (!to.isAdded()) {
				transaction.add(R.id.content_frame, to).commitAllowingStateLoss();
			} else {
				transaction.show(to).commitAllowingStateLoss();
			}

			currentfra = to;
		} else {
			// 重复点击刷新
			to.refresh();
		}
	}

	/**
	 * Set true when the account switcher replaces the drawer menu.
	 */
	boolean showaccount = false;

	/**
	 * With an empty stored user list, asks for a login instead; otherwise it slides accountFra
	 * into the drawer and passes it the stored users.
	 */
	public void showAccountChange() {
		List<MagUser> users = Ioc.get(DhDB.class).queryAll(MagUser.class);
		if (users != null && users.size() <= 0) {
			UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
				@Override
				public void onLoginSuccess() {

				}

				@Override
				public void onLoginFail() {

				}
			});
		} else {
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.push_bottom_in,
					R.anim.slide_out_to_left);
			transaction.replace(R.id.left_drawer, accountFra)
					.commitAllowingStateLoss();
			showaccount = true;
			accountFra.loadUsers(users);
		}
	}

	/**
	 * Holds the drawer open and blocks swiping it shut until unlock is called.
	 */
	public void lock() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
	}

	public void unlock() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void hideAccountChange() {
		// 如果在切换用户就删除
		if (accountFra.isVisible()) {
			// Swaps the menu back with the reverse animation pair; nothing happens when the
			// switcher isn't visible.
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_from_left,
					R.anim.push_bottom_out);
			transaction.replace(R.id.left_drawer, menuFra).commit();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onTo(intent);
	}

	public void onTo(Intent intent) {
		ActivityStack.getInstanse().popUntilActivity(IndexTabActivity.class);
		String jumpurl = intent.getStringExtra("jumpurl");
		if (!TextUtils.isEmpty(jumpurl)) {
			JumpUtil.jumpIn(this, jumpurl);
		}

		try {
			String to = intent.getStringExtra("to");
			setTabStateChange(Integer.parseInt(to) - 1);
		} catch (Exception e) {
			// ignore
		}
		// 对web页面传递过来的数据处理
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			showToast(uri.toString());
			String url = uri.toString().replace("magapp://", "");
			JumpUtil.jumpIn(getActivity(), url);
		}
	}

	/**
	 * Logs out of chat first, then shows a non-cancelable notice whose positive button finishes
	 * this screen and opens login; no dialog appears while the activity is finishing.
	 */
	private void showAccountRemovedDialog() {
		ChatApplication.getInstance().logout(null);
		if (!IndexTabActivity.this.isFinishing()) {
			try {
				dialoger.showDialog(getActivity(), "移除通知",
						getResources().getString(R.string.em_user_remove),
						new DialogCallBack() {
							@Override
							public void onClick(int what) {
								if (what == DialogInterface.BUTTON_POSITIVE) {
									IndexTabActivity.this.finish();
									startActivity(new Intent(
											IndexTabActivity.this,
											LoginActivity.class));
								}
							}
						}).setCancelable(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same flow as showAccountRemovedDialog but with the connection-conflict message.
	 */
	private void showConflictDialog() {
		ChatApplication.getInstance().logout(null);
		if (!IndexTabActivity.this.isFinishing()) {
			try {
				dialoger.showDialog(getActivity(), "下线通知",
						getResources().getString(R.string.connect_conflict),
						new DialogCallBack() {
							@Override
							public void onClick(int what) {
								if (what == DialogInterface.BUTTON_POSITIVE) {
									IndexTabActivity.this.finish();
									startActivity(new Intent(
											IndexTabActivity.this,
											LoginActivity.class));
								}
							}
						}).setCancelable(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each callback posts its work to the UI thread because the dialogs touch views; only the
	 * user-removed and connection-conflict errors lead to a dialog.
	 */
	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (error == EMError.USER_REMOVED) {
						// 显示帐号已经被移除
						showAccountRemovedDialog();
					} else if (error == EMError.CONNECTION_CONFLICT) {
						// 显示帐号在其他设备登陆
						showConflictDialog();
					}
				}
			});
		}
	}

	MagNewMessageBroadcastReceiver msgReceiver;
	MagAckMessageReceiver ackMessageReceiver;
	MyConnectionListener connectionListener = new MyConnectionListener();

	@Override
	protected void onDestroy() {
		// Undoes each registration made in onCreate: both bus listeners by their key, both
		// receivers and the connection listener.
		super.onDestroy();
		bus.unregisterListener("new_msg", getClass().getSimpleName());
		bus.unregisterListener("logout_out", getClass().getSimpleName());
		unregisterReceiver(ackMessageReceiver);
		unregisterReceiver(msgReceiver);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
	}

	/**
	 * 检查更新
	 */
	public void checkForUpdate(final boolean showloading) {
		// Compares the server's android_versioncode with the installed versionCode: server 12
		// against installed 11 prompts, 11 against 11 does not. The non-cancelable dialog's
		// positive button opens android_url in a viewer and finishes; any other button exits the
		// app when android_radio is 1. With showloading true the request shows progress and an
		// up-to-date result is toasted.
		DhNet net = new DhNet("http://a.forum.example/mv3_index_updateconfig");
		net.doGet(showloading, new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (response.isSuccess()) {
					JSONObject jo = response.jSONFromData();
					if (jo != null) {
						int banben = JSONUtil.getInt(jo,
								"android_versioncode");
						final String url = JSONUtil.getString(jo, "android_url");
						final Integer radio = JSONUtil.getInt(jo,
								"android_radio");
						String android_notes = JSONUtil.getString(jo,
								"android_notes");
						PackageManager packageManager = getPackageManager();

						PackageInfo packInfo = null;
						try {
							packInfo = packageManager.getPackageInfo(
									getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						int version = packInfo.versionCode;
						if (banben > version) {
							IocContainer
									.getShare()
									.get(IDialog.class)
									.showDialog(IndexTabActivity.this.getActivity(), "更新提示",
											android_notes, new DialogCallBack() {
												@Override
												public void onClick(int what) {
													if (what == DialogInterface.BUTTON_POSITIVE) {
														Intent intent = new Intent();
														intent.setAction(Intent.ACTION_VIEW);
														Uri content_url = Uri
																.parse(url);
														intent.setData(content_url);
														startActivity(intent);
														finish();
													} else if (radio == 1) {
														ActivityStack
																.getInstanse()
																.exit(IndexTabActivity.this.getActivity());
													}
												}
											}).setCancelable(false);
						}else {
							if(showloading){
								showToast("当前是最新版本");
							}
						}
					}
				}
			}
		});
	}
}
