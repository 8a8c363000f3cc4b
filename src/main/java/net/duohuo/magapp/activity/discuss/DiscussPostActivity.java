/*
 * Provides the screen for writing and submitting a forum post with a title, content, face icons
 * and uploaded pictures. The target section id fid comes from the launching intent or, when
 * changing it is allowed, from DiscussCatPickActivity through onActivityResult. post() checks that
 * picture uploads are done and that a section is set, then sends everything in one POST. The
 * canPost flag blocks repeat submits while a request is running. finish() asks for confirmation
 * whenever any text or picture has been entered.
 */
package net.duohuo.magapp.activity.discuss;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magapp.util.UIConfig;
import net.duohuo.magapp.view.FaceLayout;
import net.duohuo.magapp.view.LayoutChangeLayout;
import net.duohuo.magapp.view.PicUploadLayout;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.util.KitUtil;

public class DiscussPostActivity extends MagBaseActivity{

	
	@InjectView(id=R.id.title)
	EditText titleV;
	
	@InjectView(id=R.id.content)
	EditText contentV;
	
	@InjectExtra(name="fid")
	String fid;
	@InjectExtra(name="title")
	String title;
	
	@InjectExtra(name="canChange",def="true")
	Boolean canChange;
	
	@InjectView(click="onFace",id=R.id.face)
	ImageView faceV;
	
	@InjectView(id=R.id.facelayout)
	FaceLayout faceLayout;
	@InjectView(id=R.id.picuploadlayout)
	PicUploadLayout picUploadLayout;
	/**
	 * Set to false by post() before the request is sent. Failure and error callbacks set it back
	 * to true; success does not, because the activity closes.
	 */
	boolean canPost = true;
	@InjectView(id=R.id.toollayout)
	LayoutChangeLayout layoutV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discuss_post_activity);
		setSwipeBackEnable(false);
		picUploadLayout.setModelname("BbsContent");
		if(UIConfig.statusbar == 1 && Build.VERSION.SDK_INT>=19){
			findViewById(R.id.blank_for_statue).setVisibility(View.GONE);
			findViewById(R.id.top).setVisibility(View.VISIBLE);
		}
		// With no title extra, the navigation title shows a prompt and gets touch alpha feedback,
		// since tapping it opens the section picker below.
		if(!TextUtils.isEmpty(title)){
			setTitle(title);
		}else{
			setTitle("请选择版块");
			MagIUtil.touchAnimAlpha(findViewById(R.id.navi_title));
		}
		faceLayout.bindContentView(titleV);
		faceLayout.bindContentView(contentV);

		// canChange defaults to true when the extra is absent. When it is false, the arrow is
		// hidden and no click listener is set, so fid stays the value passed in.
		if(!canChange){
			findViewById(R.id.navi_array).setVisibility(View.GONE);
		}else{
			findViewById(R.id.navi_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it= new Intent(getActivity(), DiscussCatPickActivity.class);
					startActivityForResult(it, DiscussCatPickActivity.code_pick);
				}
			});
		}
		this.setNaviAction("提交", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(canPost)
					post();
				
			}
		});
		// Guesses keyboard state from the toolbar's top t. A larger t than last time means the
		// layout moved down, so the toolbar is hidden unless the face panel is open. Otherwise it
		// is shown once its top is more than 60dp above the display bottom, e.g. 1920 − 1000 =
		// 920px > 180px at density 3.
		layoutV.setOnLayoutChangeListener(new LayoutChangeLayout.OnLayoutChangeListener() {
			int lastt = 0;
			@Override
			public void onLayoutChange(boolean changed, int l, int t, int r, int b) {
				if(t>lastt && faceLayout.getVisibility()!= View.VISIBLE){
					//键盘弹下去
					layoutV.setVisibility(View.INVISIBLE);
				}else if( (IUtil.getDisplayHeight()-t) >  DhUtil.dip2px(getActivity(), 60) ){
					//键盘弹上来
					layoutV.setVisibility(View.VISIBLE);
				}
				lastt = t;
			}
		});
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code_pick is the section picker; every other result goes to the picture uploader.
		if(resultCode==RESULT_OK){
			if(requestCode ==DiscussCatPickActivity.code_pick){
				// A RESULT_OK from the picker is expected to carry both fid and title; the new fid
				// replaces the old one for the next post().
				fid = data.getStringExtra("fid");
				String title = data.getStringExtra("title");
				setTitle(title);
			}else{
				picUploadLayout.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public void onFace(View view){
		if(faceLayout.isShow()){
			faceLayout.hide();
		}else{
			faceLayout.show();
			// Hides the soft keyboard when the face panel opens; the panel and the keyboard are
			// not shown together.
			KitUtil.hidenSoftInput(contentV);
		}
	}
	
	public void finish() {
		// Leaves at once only when the title, the content and the picture list are all empty;
		// otherwise the user must confirm with the positive button.
		if(TextUtils.isEmpty(titleV.getText().toString())
				&&TextUtils.isEmpty(contentV.getText().toString())
				&&picUploadLayout.getPics().length()<=0){
			superfinish();
		}else{
			
			dialoger.showDialog(getActivity(), "提示", "你确定返回吗?",new DialogCallBack() {
				@Override
				public void onClick(int what) {
					if(what==Dialog.BUTTON_POSITIVE){
						superfinish();
					}
				}
			});
		}

	}
	
	/**
	 * Gives the callbacks a way to close the activity that skips the confirmation in finish().
	 */
	private void superfinish(){
		super.finish();
	}
	
	public void post(){
		// Returns without sending while pictures are still uploading or no section is chosen,
		// leaving canPost unchanged.
		if(! picUploadLayout.checkPicUpload()){
			showToast("图片上传中请稍后发布");
			return;
		}
		if(TextUtils.isEmpty(fid)){
			showToast("请选择版块");
			return;
		}
		canPost = false;
		DhNet net= new DhNet("http://a.forum.example/mv3_bbs_add");
		net.addParam("forumid", fid);
		net.addParam("title", titleV.getText().toString());
		net.addParam("content", contentV.getText().toString());
		String slidepics = picUploadLayout.getPicParam();
		net.addParam("slidepic", slidepics);
		net.doPostInDialog(new NetTask(getActivity()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A non-empty server message is shown in place of the success toast. Whether the
				// screen closes depends only on isSuccess().
				if(!TextUtils.isEmpty(response.msg)){
					showToast(response.msg);
				}else if(response.isSuccess()){
					showToast("发布成功");
				}
				if(response.isSuccess()){
					superfinish();
				}else{
					canPost = true;
				}
			}
			@Override
			public void onErray(Response response) {
				super.onErray(response);
				canPost = true;
			}
		});
	}
}
