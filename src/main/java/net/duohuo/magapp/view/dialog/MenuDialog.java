/*
 * Builds a full-width list dialog anchored to the bottom, with one row per string. A row tap
 * dismisses the dialog first and then reports the row position, which is the index into items.
 */
package net.duohuo.magapp.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.duohuo.dhroid.dialog.DialogCallBack;

/**
 * A list of items at the bottom of the screen; a tap closes it and hands the item's index to the
 * callback.
 */
public class MenuDialog extends Dialog {

	public MenuDialog(Activity activity, String[] items, final DialogCallBack callBack) {
		super(activity);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView listV = new ListView(activity);
		listV.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// A null callback is allowed; the tap then only closes the dialog.
				if (callBack != null) {
					callBack.onClick(position);
				}
			}
		});
		setContentView(listV);
		setCanceledOnTouchOutside(true);
		getWindow().setGravity(Gravity.BOTTOM);
		// Width fills the screen and height follows the list, so a short menu sits at the bottom
		// edge.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
