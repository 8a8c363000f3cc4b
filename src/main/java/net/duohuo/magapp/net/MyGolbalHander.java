/*
 * Runs in the UI for every network response after the base handler. A failed or cached response
 * only shows its message and stops. Otherwise the JSON is checked for a message count to store and
 * broadcast, a code that shows the message, and a reward to show in a custom toast.
 */
package net.duohuo.magapp.net;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.FieldsInjectable;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.net.GlobalHandler;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.perference.UserPerference;

import org.json.JSONObject;

public class MyGolbalHander extends GlobalHandler implements FieldsInjectable {
	
	/**
	 * Filled by the injection container before use; injected() adds no further setup.
	 */
	@Inject IDialog dialoger;
	@Inject UserPerference perference;
	@Inject EventBus bus;

	@Override
	public void injected() {

	}
	
	@Override
	public void doInUI(Context c, Response r, Integer transfer) {
		super.doInUI(c, r, transfer);
		// Cached responses are treated like failures, so stored counts and rewards are never
		// updated from cached data.
		if(!r.isSuccess()||r.isCache){
			dialoger.showToastShort(c, r.getMsg());
			return;
		}
		try {
			JSONObject jo = r.jSON();
			if(jo.has("msgcount")){
				int msgcount = JSONUtil.getInt(jo, "msgcount");
				// The count is saved and new_msg is fired only on a change, so repeated equal
				// counts raise no event.
				if(msgcount!=perference.msgcount){
					perference.msgcount = msgcount;
					perference.commit();
					bus.fireEvent(API.Event.new_msg);//全局通知
				}
			}
			if(jo.has("code")){
				String code = JSONUtil.getString(jo, "code");
				// Code "100" shows the server message even though the response succeeded.
				if("100".equals(code)){
					dialoger.showToastShort(c, r.getMsg());
				}
			}
			
			if(jo.has("reward")){
				
				Toast toast = new Toast(c);
				toast.setDuration(Toast.LENGTH_SHORT);
				View toastview = toast.getView();
				TextView cointv = null;
				// Both branches need a TextView with id content in the toast's view; a toast with
				// no view gets the coin layout.
				if(toastview==null){
					toastview = LayoutInflater.from(c).inflate(R.layout.coin_pop_win, null);
					cointv = (TextView) toastview.findViewById(R.id.content);
					toast.setView(toastview);
					
				}else{
					cointv = (TextView) toastview.findViewById(R.id.content);
				}
				String reward = jo.getString("reward");
				cointv.setText(reward);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			
		} catch (Exception e) {
		}
	}
}
