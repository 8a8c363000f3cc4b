/*
 * Shows a bottom-anchored popup list of actions with a cancel control and reports the tapped row
 * to an OnActionClickListener. The constructor inflates one row per non-empty item. show slides
 * and fades the panel in, and dismiss plays the reverse animation before really closing. Every
 * click, whether on a row, cancel or the top area, ends in dismiss.
 */
package net.duohuo.magapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.uikit.util.IUtil;

public class ActionSheet extends PopupWindow implements View.OnClickListener{

	
	
	public interface  OnActionClickListener{
		public  void onAction(int position,String name);
	}
	
	LinearLayout actionsV;
	Context  mContext;
	public ActionSheet(Context context, CharSequence[] items) {
		super( LayoutInflater.from(context).inflate(R.layout.action_sheet_layout, null),  IUtil.getDisplayWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		mContext=context;
		LayoutInflater inflater = LayoutInflater.from(context);
		
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
	    actionsV=(LinearLayout) getContentView().findViewById(R.id.actions);
	    actionsV.removeAllViews();
		// Row tags hold the index in items, not the row count, so skipped empty items leave gaps:
		// for {"A", "", "B"}, tapping B reports position 2.
		for (int i = 0; i < items.length; i++) {
			ViewGroup v = (ViewGroup) inflater.inflate(R.layout.action_sheet_item, null);
			CharSequence name=items[i];
			if(!TextUtils.isEmpty(name)){
				ViewUtil.bindView(v.findViewById(R.id.name), items[i]);
				v.setOnClickListener(this);
				v.setTag(""+i);
				
		        actionsV.addView(v);
		        // The second child of the last item's row is hidden; if the last item is empty, no
		        // row has it hidden.
		        if(i==items.length-1){
		        	v.getChildAt(1).setVisibility(View.GONE);
		        }
			}
		}
		
		getContentView().findViewById(R.id.cancel).setOnClickListener(this);
		// Taps on the top area act like cancel: they close the sheet without calling the listener.
		getContentView().findViewById(R.id.top).setOnClickListener(this);
	}

	OnActionClickListener onActionClickListener;
	public void show(Activity ac){
		showAtLocation(ac.getWindow().getDecorView(), Gravity.BOTTOM,0,0);
		View v=getContentView().findViewById(R.id.layout);
		 // Both animations run for 200 ms: the layout rises from 150dp below its place while
		 // fading in.
		 ObjectAnimator.ofFloat(v, "translationY", DhUtil.dip2px(mContext, 150),0).setDuration(200).start();
		 ObjectAnimator.ofFloat(v, "alpha", 0,1).setDuration(200).start();
	}
	/**
	 * 关闭窗口  先播放退出动画，动画结束后再关闭
	 */
	@Override
	public void dismiss() {
		View v=getContentView().findViewById(R.id.layout);
		// Only the translation animation carries the listener, so the popup closes once the
		// slide-out ends; the fade runs in parallel with the same duration.
		ObjectAnimator anim=ObjectAnimator.ofFloat(v, "translationY", 0,DhUtil.dip2px(mContext, 150)).setDuration(200);
		ObjectAnimator.ofFloat(v, "alpha", 1,0).setDuration(200).start();
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				superdismiss();
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
	
		anim.start();
	}
	/**
	 * Calls PopupWindow.dismiss, which the overriding dismiss defers, from inside the animation
	 * listener.
	 */
	private void superdismiss(){
	super.dismiss();
	}


	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.cancel||  v.getId()==R.id.top){
			
		}else{
			String tag=(String) v.getTag();
			if(onActionClickListener!=null){
				// The callback gets the row's original index from its tag and the text shown in
				// its name view. It runs before the sheet starts closing.
				onActionClickListener.onAction(Integer.parseInt(tag), ((TextView)v.findViewById(R.id.name)).getText().toString());
			}
		}

		dismiss();
	}
	public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
		this.onActionClickListener = onActionClickListener;
	}
	
}
