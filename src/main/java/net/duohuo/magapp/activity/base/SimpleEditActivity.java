/*
 * Shows a text editing screen whose title, hint, input type, line count, length limit and initial
 * text come from intent extras. Pressing the action button rejects empty text and text longer than
 * max. If no url extra is given, the text goes back to the caller as the "result" extra. If a url
 * is given, postForm sends the text under the key in name, together with every entry of
 * extraParams. On success the text is returned as the "text" extra instead.
 */
package net.duohuo.magapp.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import java.util.Iterator;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.uikit.util.KitUtil;

import org.json.JSONObject;

/**
 * 用于编辑文本，参数说明：
 * title=活动         ---标题
 *type=text          ---类型，num为数字
 *hint=请输入昵称   ---提示
 *name 参数名        ---如果设置了url，应该设置这个参数的值，为post的key
 *url               ---如果设置了这个参数，代表直接提交这个表单
 *max               ---最多输入字符
 */
public class SimpleEditActivity extends MagBaseActivity {
	
	@InjectExtra(def="编辑",name="title")
	String title;
	@InjectExtra(def="text",name="type")
	String type;
	@InjectExtra(def="请输入内容",name="hint")
	String hint;
	@InjectExtra(def="1",name="minlines")
	Integer minlines;
	@InjectExtra(def="214",name="max")
	Integer max;
	
	@InjectExtra(name="content")
	String content;
	
	@InjectView(id=R.id.content)
	EditText contentV;
	
	@InjectExtra(name="url")
	String url;
	
	@InjectExtra(name="name")
	String name;
	
	@InjectExtra(name="extraParams")
	JSONObject extraParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_simple_edit);
		
		//初始化
		findViewById(R.id.content);
		contentV.setHint(hint);
		contentV.setMinLines(minlines);
		// With the default minlines of "1" the field is single-line; any value above 1 gives a
		// multi-line field capped at 6 visible lines.
		if(minlines > 1){
			contentV.setMaxLines(6);
		}else{
			contentV.setSingleLine(true);
		}
		contentV.setGravity(Gravity.TOP);
		
		setTitle(title);
		
		contentV.setText(content);
		
		// Only the exact value "num" switches to a numeric keyboard; every other type keeps the
		// default text input.
		if(type.equals("num")){
			contentV.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		setNaviAction("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentV.getText().toString();
				if(TextUtils.isEmpty(content)){
					showToast("输入内容不可为空");
				}else if(content.length() > max){
					showToast("输入内容过程,最多输入" + max +"个字符");
				}else{
					// When a url is present the screen does not close here; postForm closes it
					// only after the server reports success.
					if(!TextUtils.isEmpty(url)){
						postForm();
					}else{
						Intent it = getIntent();
						// The launching intent is reused as the result, so the caller gets its own
						// extras back plus "result".
						it.putExtra("result", content);
						setResult(RESULT_OK, it);
						finish();
					}
				}
			}
		});
		KitUtil.addFilter(contentV);
	}
	
	/**
	 * 提交表单
	 */
	private void postForm(){
		DhNet net = new DhNet(url);
		// The edited text is posted under the caller-supplied key name, and each extraParams key
		// is added as a further string parameter.
		net.addParam(name, contentV.getText().toString());
		if(extraParams != null){
			Iterator<String> it = extraParams.keys();
			while(it.hasNext()){
				String key = it.next();
				net.addParam(key, JSONUtil.getString(extraParams, key));
			}
		}
		net.doPostInDialog(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// On failure no result is set and the screen stays open for another try. On
				// success callers must read "text", not the "result" key used on the local path.
				if(response.isSuccess()){
					Intent it = getIntent();
					it.putExtra("text", contentV.getText().toString());
					setResult(RESULT_OK, it);
					finish();
				}
			}
		});
	}
}
