/*
 * Shows a translucent, untitled AlertDialog with a progress layout and an optional HTML message.
 * The message view is hidden when the text is empty, and failures in show and dismiss are caught.
 */
package net.duohuo.uikit.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.duohuo.forums.haianw.R;

public class UIProgressDialog extends AlertDialog {

	String content;
	TextView contentV;
	
	public UIProgressDialog(Context context,String content){
		// The style decides the window look here; the layout is set later in onCreate.
		super(context,R.style.Translucent_NoTitle);
		this.mContext = context;
		this.content = content;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_dialog_progress);
		contentV=  (TextView) findViewById(R.id.content);
		// Visibility is set in both branches, so the layout's default never decides it.
		if(!TextUtils.isEmpty(content)){
			contentV.setVisibility(View.VISIBLE);
			contentV.setText(Html.fromHtml(this.content));
		}else{
			contentV.setVisibility(View.GONE);
		}
	}

	@Override
	public void show() {
		try{
			super.show();
		}catch(Exception|Error e){
			System.gc();
		}
	}

	@Override
	public void dismiss() {
		try{
			super.dismiss();
		}catch(Exception|Error e){
			System.gc();
		}
	}

	Context mContext;
	
	/**
	 * Stored only; onCreate reads it once, so a change after the first show leaves the shown text
	 * as it was.
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
}
