// Stand-in for SwipeBackLayout's activity: a support FragmentActivity, without the swipe gesture.
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;

public class SwipeBackActivity extends FragmentActivity {
	public void setSwipeBackEnable(boolean enable) {
	}
}
