/*
 * Shows an AlertDialog with a custom layout holding an optional title, HTML-formatted content, and
 * cancel and confirm buttons. The constructor only stores title, content and callback, and
 * onCreate binds them when the dialog is first created. Either button dismisses the dialog and
 * then passes BUTTON_NEGATIVE or BUTTON_POSITIVE to the callback. With no callback, only the
 * confirm button stays visible.
 */
package net.duohuo.uikit.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;

public class MsgDialog extends AlertDialog {

	String title;
	String content;
	TextView contentV;
	
	View cancelV;
	View confimV;
	
	DialogCallBack dialogCallBack;
	
	
	public MsgDialog(Context context,String title,String content,DialogCallBack dialogCallBack){
		super(context);
		this.mContext = context;
		this.content = content;
		this.title = title;
		this.dialogCallBack = dialogCallBack;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_dialog_msg);
		contentV=  (TextView) findViewById(R.id.content);
		// An empty title leaves the title view as the layout defines it.
		if(!TextUtils.isEmpty(title)){
			ViewUtil.bindView(findViewById(R.id.title), title);
		}
		cancelV = findViewById(R.id.cancel);
		confimV = findViewById(R.id.confim);
		
		if(!TextUtils.isEmpty(content)){
			// Content is parsed as HTML, so a literal < or & has to be escaped by the caller.
			contentV.setText(Html.fromHtml(this.content));
		}
		
		cancelV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissal comes first, so the callback runs while the dialog is already closing.
				dismiss();
				if(dialogCallBack!=null){
					dialogCallBack.onClick(Dialog.BUTTON_NEGATIVE);
				}
			}
		});
		
		confimV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(dialogCallBack!=null){
					dialogCallBack.onClick(Dialog.BUTTON_POSITIVE);
				}
			}
		});
		
		if(dialogCallBack==null){
			cancelV.setVisibility(View.GONE);
		}
	}

	@Override
	public void show() {
		// Any Exception or Error thrown while showing is caught and not rethrown, so the caller
		// cannot tell whether the dialog appeared; only a garbage collection is requested.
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
	 * Only stores the text; it reaches the view only if it is set before onCreate runs on first
	 * show.
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
}
