/*
 * Base fragment that screens extend for shared title-bar, progress-dialog and toast helpers. The
 * constructor retains the instance across configuration changes and fetches the event bus.
 * onActivityCreated runs view injection and fetches the IDialog that showProgressDialog,
 * hidenProgressDialog and showToast use, so those helpers must not be called before it. Progress
 * dialogs are counted through dialogcount, so nested show and hide pairs share one dialog that
 * closes only when the last caller hides it.
 */
package net.duohuo.magapp.activity.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.util.MagIUtil;

public class MagBaseFragment extends Fragment
{
    public IDialog dialoger;
    public Dialog progressdialog;
    public MagBaseFragment()
    {
        super();
        // A retained fragment keeps this object when the activity is recreated, so dialogcount and
        // progressdialog outlive a rotation while the view is rebuilt.
        setRetainInstance(true);
        eventbus=Ioc.get(EventBus.class);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    public void refresh(){
        
    }
    /**
     * Number of showProgressDialog calls not yet matched by hidenProgressDialog; each show must be
     * paired with exactly one hide.
     */
    Integer dialogcount=0;
    protected boolean isAutoInject=true;  //是否自动注入

    public void setTitle(String title)
    {
        ViewUtil.bindView(findViewById(R.id.navi_title), title);
    }
    public void setNaviAction(String text,View.OnClickListener onClick)
    {
        View v=findViewById(R.id.navi_action_text);
        v.setVisibility(View.VISIBLE);
        ViewUtil.bindView(v, text);
        MagIUtil.touchAnimAlpha(v);
        v.setOnClickListener(onClick); 
    }
    @SuppressWarnings("deprecation")
    public void setNaviAction(int id,View.OnClickListener onClick)
    {
        ImageView v=(ImageView) findViewById(R.id.navi_action);
        v.setVisibility(View.VISIBLE);
        v.setImageResource(id);
        
        MagIUtil.touchAnimAlpha(v);
        v.setOnClickListener(onClick); 
    }
    /**
     * Resolves against the fragment's root view, so this and the setTitle and setNaviAction
     * helpers work only once getView() returns a view.
     */
    public View findViewById(int id)
    {
        return getView().findViewById(id);
    }
    public EventBus eventbus;
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // This can run more than once for a retained instance, so earlier view bindings are undone
        // before injecting against the new hierarchy.
        InjectUtil.unInjectView(this);
        InjectUtil.inject(this);
        dialoger=IocContainer.getShare().get(IDialog.class);
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        // Every activity started from this fragment slides in from the right while the current
        // screen fades out.
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.alpha_out);
    }
    public Dialog showProgressDialog(String msg){
    	if(TextUtils.isEmpty(msg)){
    		msg="加载中...";
    	}
    	synchronized (dialogcount) {
			dialogcount++;
		}
    	// Example: two nested shows raise the count to 2 and the second reuses the dialog already
    	// showing; the first hide drops it to 1 and leaves the dialog up, and the second reaches 0
    	// and dismisses it.
    	if(progressdialog==null||!progressdialog.isShowing()){
    		progressdialog = dialoger.showProgressDialog(getActivity(), msg);
		}
		return progressdialog;
    }
    public void hidenProgressDialog(){
    	dialogcount--;
    	if(dialogcount==0){
    		progressdialog.dismiss();
    	}
		
    }
    public void showToast(String msg){
    	dialoger.showToastShort(getActivity(), msg);
    }

}
