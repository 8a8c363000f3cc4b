/*
 * Shows a full-screen popup of filter options over the activity, keeps one chosen value per option
 * group in a map, and passes that map to the callback when the confirm view is clicked. The
 * constructor inflates the layout and wires dismissal. addClickEvent attaches the shared onpick
 * listener to the options of a group. onpick highlights the tapped option and records it. The map
 * is never cleared, so choices made before one dismissal are still present the next time it is
 * shown.
 */
package net.duohuo.magapp.activity.user.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.forums.haianw.R;

public class NearPopFilterDialog {

	Activity activity;

	OnFilterCallBack onFilterCallBack;

	View view;
	PopupWindow window;
	
	public NearPopFilterDialog(Activity context,OnFilterCallBack onFilterCallBack) {
		super();
		this.activity = context;
		this.onFilterCallBack = onFilterCallBack;
		// Inflated once here; every later findViewById and click handler works on this same view
		// tree.
		view = LayoutInflater.from(context).inflate(R.layout.user_near_pop, null);
		window =new PopupWindow(view, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		// A tap on the dimmed area outside the box reaches the root view and closes the popup.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
			
		});
		
		// An empty listener makes the box clickable, so taps inside it are consumed there and do
		// not reach the root view's dismiss listener.
		view.findViewById(R.id.box).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
			
		});
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
			
		});
		view.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback receives the live map, not a copy, so later picks will change what
				// it holds.
				if(NearPopFilterDialog.this.onFilterCallBack!=null){
					NearPopFilterDialog.this.onFilterCallBack.onFilter(map);
				}
				window.dismiss();
			}
			
		});
		addClickEvent(R.id.sexbox);
		addClickEvent(R.id.typebox);
		addClickEvent(R.id.activetimebox);
	}

	/**
	 * Field initializers run before the constructor body, so this map already exists when the
	 * confirm listener is created.
	 */
	Map<String,Object> map = new HashMap<String,Object>();
	
	View.OnClickListener onpick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewGroup viewGroup = (ViewGroup)v.getParent();
			// Only even-indexed children are options, and each must be a TextView or the cast
			// fails. Example: tapping index 2 in a five-child group highlights child 2 and clears
			// children 0 and 4.
			for(int p = 0 ; p < viewGroup.getChildCount();p+=2){
				TextView childat = (TextView) viewGroup.getChildAt(p);
				childat.setBackgroundColor(viewGroup.indexOfChild(v)== p?Color.parseColor("#EEEEEE"):Color.TRANSPARENT);
			}
			// The key is the group's String tag and the value is the tapped option's tag, so a
			// later pick in the same group replaces the earlier one.
			map.put((String)viewGroup.getTag(), v.getTag());
		}
	};
	
	int id = 0x01008611;
	/**
	 * Requires the id to name a ViewGroup in the inflated layout. Its odd-indexed children get no
	 * listener.
	 */
	public void addClickEvent(int viewid) {

		ViewGroup viewGroup = (ViewGroup) view.findViewById(viewid);
		for (int i = 0; i < viewGroup.getChildCount(); i+=2) {
			View childat = viewGroup.getChildAt(i);
			childat.setOnClickListener(onpick);
		}

	}
	
	public interface OnFilterCallBack{
		public void onFilter(Map<String, Object> params);
	}
	
	public void show() {
		// Anchoring to the decor view centres the full-screen window over the whole activity.
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
}
