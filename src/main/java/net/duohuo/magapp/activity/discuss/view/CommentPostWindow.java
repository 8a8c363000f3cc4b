/*
 * Collects comment text and optional pictures, posts them, and reports the result back to the
 * calling screen. Intent extras and views are filled by the dhroid injection annotations before
 * onCreate uses them. onSend validates the input, then sends the text and picUploadLayout's
 * picture parameter. The posting flag blocks a second request until the response or the error
 * clears it. Picture picker results reach picUploadLayout through onActivityResult. finish is
 * reached by send, by the dimmed background and by any other close, and it always hides the
 * keyboard and fades out.
 */
package net.duohuo.magapp.activity.discuss.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.net.API;
import net.duohuo.magapp.view.FaceLayout;
import net.duohuo.magapp.view.PicUploadLayout;
import net.duohuo.uikit.util.KitUtil;

/**
 * Comment editor over a thread, a news row or a web page. It posts the comment (a reply when
 * commentid is given) to mv3_bbs_commentadd itself and, on success, returns RESULT_OK with the
 * text as "content" and the uploaded pictures' JSON as "pics". A tap on the dimmed area cancels.
 */
public class CommentPostWindow extends MagBaseActivity {

	@InjectExtra(name = "hint")
	String hint;
	@InjectExtra(name = "contentid")
	String contentid;
	@InjectExtra(name = "commentid")
	String commentid;
	@InjectExtra(name = "username")
	String username;
	/** item_type of a news-feed row, sent along so the server knows the content kind. */
	@InjectExtra(name = "type")
	Integer type;

	@InjectView(id = R.id.content)
	EditText contentV;
	@InjectView(id = R.id.facelayout)
	FaceLayout faceLayout;
	@InjectView(id = R.id.picuploadlayout)
	PicUploadLayout picUploadLayout;
	@InjectView(id = R.id.comment_bg, click = "finish")
	View bgV;
	@InjectView(id = R.id.face, click = "onFace")
	View faceV;
	@InjectView(id = R.id.pic, click = "onPic")
	View picV;
	@InjectView(id = R.id.send, click = "onSend")
	View sendV;

	/**
	 * True from the moment a post starts until its response or error arrives; onSend returns early
	 * while it is set, so a double tap sends one comment.
	 */
	boolean posting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stretches the window to the whole screen so the dimmed comment_bg area around the editor
		// is there to catch the tap that closes it.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setSwipeBackEnable(false);
		setContentView(R.layout.comment_post_window);
		// A hint passed by the caller wins; the reply prefix with the username is used only when
		// no hint came and a username did.
		if (TextUtils.isEmpty(hint) && !TextUtils.isEmpty(username)) {
			hint = "回复:" + username + ":";
		}
		contentV.setHint(hint);
		faceLayout.bindContentView(contentV);
		picUploadLayout.setModelname("BbsContent");
	}

	public void onFace(View v) {
		if (faceLayout.isShow()) {
			faceLayout.hide();
		} else {
			faceLayout.show();
			// Opening the face panel hides the soft keyboard so the two don't cover each other;
			// closing the panel leaves the keyboard alone.
			KitUtil.hidenSoftInput(contentV);
		}
	}

	public void onPic(View v) {
		picUploadLayout.setVisibility(View.VISIBLE);
		picUploadLayout.onPickPic(v);
	}

	public void onSend(View v) {
		final String content = contentV.getText().toString();
		// Whitespace-only text counts as empty, but the text that is sent is the untrimmed
		// original.
		if (TextUtils.isEmpty(content.trim())) {
			showToast("内容不能为空");
			return;
		}
		// Sending is refused while checkPicUpload reports that an upload is still running.
		if (!picUploadLayout.checkPicUpload()) {
			showToast("图片上传中请稍后发布");
			return;
		}
		if (posting) {
			return;
		}
		posting = true;
		final String pics = picUploadLayout.getPicParam();
		DhNet net = new DhNet(API.Discuss.commentadd);
		net.addParam("contentid", contentid);
		// commentid is sent only when non-empty and makes the post a reply; type is sent only when
		// the caller passed it.
		if (!TextUtils.isEmpty(commentid)) {
			net.addParam("commentid", commentid);
		}
		if (type != null) {
			net.addParam("type", type);
		}
		net.addParam("content", content);
		net.addParam("slidepic", pics);
		net.doPostInDialog(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// posting is cleared before the success check, so a failed response leaves the
				// editor open and ready for another send.
				posting = false;
				if (response.isSuccess()) {
					Intent it = new Intent();
					it.putExtra("content", content);
					it.putExtra("pics", pics);
					setResult(RESULT_OK, it);
					finish();
				}
			}

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				// Errors must clear the flag too, or the editor would ignore every later send.
				posting = false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards picker results so picUploadLayout receives the chosen pictures; without it the
		// layout never sees them.
		picUploadLayout.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// contentV can still be null when finish runs before the views are injected.
		if (contentV != null) {
			KitUtil.hidenSoftInput(contentV);
		}
		super.finish();
		// The fade transition is set right after super.finish so it replaces the default closing
		// animation.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
