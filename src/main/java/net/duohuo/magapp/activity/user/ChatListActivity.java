package net.duohuo.magapp.activity.user;

import android.os.Bundle;
import android.view.View;

import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;

/**
 * The conversation list as a screen of its own: it shows ChatListFragment and brings back the
 * back button that the fragment hides for the tab bar.
 */
public class ChatListActivity extends MagBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatListFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		View backV = findViewById(R.id.navi_back);
		if (backV != null) {
			backV.setVisibility(View.VISIBLE);
			backV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}
