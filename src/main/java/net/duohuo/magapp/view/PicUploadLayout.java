/*
 * Lets the user add pictures from the camera or an album picker, shows each one as a square cell
 * in a grid, and uploads the pictures one at a time through a queue. New cells always go in just
 * before the grid's last child, so that child stays at the end. The host activity must pass its
 * onActivityResult calls to this view, because both pickers are started on that activity with this
 * view's request codes. Each cell's tag holds its state: "uploading" while it is queued or
 * sending, then the server's id, src and picurl once it succeeds; getPics and checkPicUpload read
 * these tags. A failed upload removes its cell, and the queue moves on.
 */
package net.duohuo.magapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.dialog.DialogCallBack;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.FileUtil;
import net.duohuo.dhroid.util.PhotoUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.uikit.picpick.LocalPhotoPageWindow;
import net.duohuo.uikit.picpick.PicPickAlbumActivity;
import net.duohuo.uikit.util.IUtil;
import net.duohuo.uikit.util.KitUtil;
import net.duohuo.uikit.view.FixedGridLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicUploadLayout extends LinearLayout{

    Activity mContext; 
    FixedGridLayout fixedGridLayout;
    ImageView pickV;
    TextView textV;
    /**
     * The host must pass requestCode through unchanged, or onActivityResult matches neither branch
     * and ignores the result.
     */
    private static final int code_image_came = 4097;
    private static final int code_image_pick = code_image_came + 1;
    /**
     * Absolute path of the newest camera target file; the album loop also overwrites it on the
     * background thread.
     */
    String pictemp;
    ActionSheet actionSheet;
    
    /**
     * Read when an upload is queued and sent as the "modelname" parameter, so setModelname changes
     * only uploads queued after the call.
     */
    String modelname = "Wshare";
    
    
    
    public PicUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor has no Activity to cast to, so inflation and setup are skipped there.
        if(!this.isInEditMode()){ 
        mContext = (Activity) context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_pic_upload, null);
        LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        addView(view,params);
        pickV = (ImageView) view.findViewById(R.id.pic_upload_pick_pic);
        textV =   (TextView) view.findViewById(R.id.text);
        textV.setVisibility(View.INVISIBLE);
        fixedGridLayout = (FixedGridLayout) view.findViewById(R.id.pic_upload_fixlayout);
        // The 10dp subtracted matches the 5dp padding on each side set below, leaving room for
        // five cells per row; for example, 1080px at density 3 gives (1080-30)/5 = 210px.
        int itemsize = (IUtil.getDisplayWidth()-DhUtil.dip2px(context, 10))/5;
        int pad = DhUtil.dip2px(context, 5);
        this.setPadding(pad, pad, pad, pad);
        fixedGridLayout.setCellWidth(itemsize);
        fixedGridLayout.setCellHeight(itemsize);
        pickV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickPic(v);
            }
            
        });
        }
    }
    
    
    

    public String getModelname() {
        return modelname;
    }




    public void setModelname(String modelname) {
        this.modelname = modelname;
    }




    public void onPickPic(View view){
        IUtil.hidenSoftInput(view);
        // Index 0 of this array starts the camera; any other index opens the album picker.
        String[] items = new String[]{"拍照", "从手机相册选取"};
        actionSheet = new ActionSheet(mContext, items);
        actionSheet.setOnActionClickListener(new ActionSheet.OnActionClickListener() {
            @Override
            public void onAction(int index, String action) {
               if(index == 0){
                   getPicfromCamera();
               }else{
                   getPicFromPhoto();
               }
            }
        });
        actionSheet.show(mContext);
    }




    public void getPicfromCamera() {
        // EXTRA_OUTPUT makes the camera write the full image to this file; the result handler
        // finds it again through pictemp.
        File pic = new File(FileUtil.getCacheDir(), System.currentTimeMillis() + ".jpg");
        pictemp = pic.getAbsolutePath();
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pic));
        mContext.startActivityForResult(getImageByCamera, code_image_came);
    }




    public void getPicFromPhoto() {
        Intent it = new Intent(mContext, PicPickAlbumActivity.class);
        mContext.startActivityForResult(it, code_image_pick);
    }
    /**
     * Same picker with "iscamera" set to 1; its results come back under code_image_pick, so they
     * are handled like album picks.
     */
    public void getPicFromPhotoCamera() {
        Intent it = new Intent(mContext, PicPickAlbumActivity.class);
        it.putExtra("iscamera", 1);
        mContext.startActivityForResult(it, code_image_pick);
    }
    
    
    private void showToast(String msg) {
        Ioc.get(IDialog.class).showToastShort(mContext, msg);
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data){
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == code_image_came) {
                if (StringUtils.isEmpty(pictemp)) {
                    showToast("文件不存在");
                } else {
                    try {
                        // The image is decoded at no more than 1000x1000, turned upright by its
                        // EXIF angle, and saved again at quality 30 before it is shown and
                        // uploaded.
                        Bitmap btp = PhotoUtil.getLocalImage(new File(pictemp), 1000,1000);
                        int angle = KitUtil.getExifOrientation(pictemp);
                        btp = KitUtil.rotaingImageView(angle, btp);
                        // The compressed copy sits beside the original with "temp.jpg" appended,
                        // e.g. ".../123.jpg" becomes ".../123.jpgtemp.jpg".
                        File file = new File(pictemp+"temp.jpg");
                        PhotoUtil.compressImage(btp, file, 30);
                        // The count includes the grid's last, fixed child.
                        if (fixedGridLayout.getChildCount() > 9) {
                            showToast("最多上传9张图片");
                        } else {
                            addImage(file);
                        }
                        
                    } catch (Exception e) {
                        // Any exception from decoding, rotating, compressing or adding the cell
                        // ends up here; no cell is kept for that shot.
                        showToast("拍照出现异常");
                        return;
                    }
                }
            } else if (requestCode == code_image_pick) {
                // The picker returns a JSON array string of file paths; if it cannot be parsed,
                // the outer catch below drops the whole batch silently.
                final String result = data.getStringExtra("result");

                // Decoding and compressing run off the UI thread; each transfer hands one result
                // to doInUI, which is where views are touched.
                ThreadWorker.execuse(false, new Task(mContext) {
                   
                    @Override
                    public void doInBackground() {
                        super.doInBackground();
                        try {
                            JSONArray array = new JSONArray(result);
                            for (int i = 0; i < array.length(); i++) {
                                // A picture that cannot be read is reported and the rest go on.
                                try {
                                    File picfile = new File(array.getString(i));
                                    Bitmap btp = PhotoUtil.getLocalImage(picfile, 1500,1500);
                                    File pic = new File(FileUtil.getCacheDir(), System.currentTimeMillis() + ".jpg");
                                    pictemp = pic.getAbsolutePath();
                                    File file = new File(pictemp+"temp.jpg");
                                     // Files over 300 KB (307200 bytes) are saved again at quality
                                     // 30 into the cache; for example, a 500 KB photo is
                                     // compressed, while a 200 KB one is uploaded as picked.
                                     if(picfile.length() > 300*1024){
                                         PhotoUtil.compressImage(btp, file, 30);
                                     }else{
                                         file = picfile;
                                     }
                                   transfer(file, 100);   
                                } catch (Exception e) {
                                    transfer(null, 101);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void doInUI(Object obj, Integer what) {
                        // Only the what = 100 transfers carry a File; 101 tells of a picture that
                        // could not be read.
                        if(what == 100){
                        File file = (File) obj;
                            // The limit is checked again for each picture, so every picture past
                            // it shows its own toast.
                            if (fixedGridLayout.getChildCount() > 9) {
                                showToast("最多上传9张图片");
                            } else {
                                addImage(file);
                            }
                        }else if(what == 101){
                            showToast("一张图片读取失败");
                        }
                    }
                });
               
            }
        }
    }




    @SuppressWarnings("deprecation")
    private void addImage(final File f) {
        int margin = DhUtil.dip2px(mContext, 5);
        Bitmap bitmap = PhotoUtil.getLocalImage(f, 1000, 1000);
        RelativeLayout layout = new RelativeLayout(mContext);
        int width = (IUtil.getDisplayWidth()-DhUtil.dip2px(mContext, 10))/5;
        ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(width,width);
        layout.setLayoutParams(itemParams);
        // Inserting at childCount-1 keeps the last child at the end; the grid must already hold
        // that child.
        fixedGridLayout.addView(layout, fixedGridLayout.getChildCount() - 1);
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams picparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        image.setImageBitmap(bitmap);
        picparams.leftMargin = margin;
        picparams.topMargin = margin;
        picparams.rightMargin = margin;
        picparams.bottomMargin = margin;
        layout.addView(image, picparams);
        ImageView progressV = new ImageView(mContext);
        // The upload callback finds this spinner again by the same id in order to stop it.
        progressV.setId(0x111111);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(width /4,width/ 4);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressV, progressParams);
        progressV.setImageResource(R.drawable.voice_icon_loading);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);
        progressV.startAnimation(anim);
        // This tags the cell "uploading" at once, so checkPicUpload and getPics see it as
        // unfinished.
        uploadPic(f, layout);
        layout.setOnLongClickListener(new OnLongClickListener() {
            
            @Override
            public boolean onLongClick(final View v) {
                Ioc.get(IDialog.class).showDialog(mContext, "提示", "确定删除选中图片吗", new DialogCallBack() {
                    
                    @Override
                    public void onClick(int what) {
                        // Only the positive button deletes. After removal, the progress text is
                        // hidden once no remaining cell is still "uploading".
                        if(what == DialogInterface.BUTTON_POSITIVE){
                            fixedGridLayout.removeView(v);
                            fixedGridLayout.invalidate();
                            ViewGroup parent = (ViewGroup) fixedGridLayout.getParent();
                            parent.invalidate();
                            if(checkPicUpload()){
                                textV.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                return true;
            }
        });
        // The preview reads this path back as child 0 of each cell.
        image.setTag(f.getAbsolutePath());
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "";
                // Joins the paths of every cell except the last grid child, each followed by a
                // comma, e.g. "/a.jpg,/b.jpg,"; the tapped cell's index selects the first page
                // shown.
                for(int i = 0; i < fixedGridLayout.getChildCount()-1; i++ ){
                    ViewGroup layout = (ViewGroup) fixedGridLayout.getChildAt(i);
                    path = path + layout.getChildAt(0).getTag() + ",";
                }
                final LocalPhotoPageWindow window = new LocalPhotoPageWindow(getContext(), path,fixedGridLayout.indexOfChild(v));
                window.showAtLocation(((Activity)getContext()).getWindow().getDecorView(), Gravity.TOP, 0, 0); 
                window.setOnPreviewDismiss(new LocalPhotoPageWindow.OnPreviewDismiss() {
                    
                    @Override
                    public void onDismiss(int close) {
                        // The status entries line up with the cell indexes; a 1 marks a cell to
                        // drop. The views are collected first, because removing inside the index
                        // loop would shift the later indexes.
                        int[] status = window.getStatus();
                        List<View> views = new ArrayList<View>();
                        for(int i =0; i < status.length; i++){
                            if(status[i] ==1){
                                views.add(fixedGridLayout.getChildAt(i));
                            }
                        }
                        for(View view : views){
                            fixedGridLayout.removeView(view);
                        }
                    }
                });
            }
        });
    }
    
    
    /**
     * 上传图片
     * @param file
     */
    private void uploadPic(final File file,final View v){
        v.setTag("uploading");
        // Multipart request with the user's uid, modelname and the image under "Filedata"; it is
        // only queued here, and beginTask sends it.
        final DhNet net = new DhNet("http://a.forum.example/mv3_attachment_uploadpictrue");
        net.addParam("userid", Ioc.get(UserPerference.class).uid);
        net.addParam("modelname", modelname);
        net.addFile("Filedata", file);
        final UploadTask task = new UploadTask();
        task.net = net;
        task.v = v;
        tasks.add(task);
        beginTask();
    }
    
    /**
     * FIFO queue of requests not yet sent; the head is taken by beginTask.
     */
    List<UploadTask> tasks = new ArrayList<PicUploadLayout.UploadTask>();
    
    /**
     * True while one request is in flight, which keeps uploads strictly one at a time.
     */
    boolean isupload = false;
   

    /**
     * Called after every enqueue and after every finish, success or failure, so each end of an
     * upload starts the next one.
     */
    public void beginTask(){
        // Refreshed before the empty check, so the counter also updates after the last upload
        // ends.
        textV.setText("图片上传中"+taskindex+"/"+(fixedGridLayout.getChildCount()-1));
        if(tasks.size() == 0){
            // Only a finished upload gets here with the queue empty (uploadPic queues first), so
            // nothing is uploading any more; every finish path hides the text here.
            textV.setVisibility(View.INVISIBLE);
            return ;
        }
        if(isupload){
            //队列中的任务正在上传 无需处理
            
            return ;
        }
        isupload = true;
        UploadTask task = tasks.get(0);
        tasks.remove(0);
        final View v  = task.v;
        textV.setVisibility(View.VISIBLE);
        // Position counts from 1 and the total excludes the last grid child; for example, the
        // third of four image cells shows "3/4".
        taskindex = fixedGridLayout.indexOfChild(v)+1;
        textV.setText("图片上传中"+taskindex+"/"+(fixedGridLayout.getChildCount()-1));
        task.net.upload(new NetTask(mContext) {
            // doInUI can run more than once for one request; this flag lets the success handling
            // run only once.
            boolean uploadok = false;
            
            
            @Override
            public void onErray(Response response) {
                super.onErray(response);
                // The failed cell is removed and the next queued upload starts before the toast
                // appears.
                fixedGridLayout.removeView(v);
                isupload = false;
                beginTask();
                Ioc.get(IDialog.class).showToastLong(mContext, "一张图片上传失败");
            }

            @Override
            public void doInUI(Response response, Integer transfer) {
               
                if(response.isSuccess()){
                    // Callbacks with the "uploading" bundle flag set to true are skipped; only a
                    // false flag finishes the cell.
                    Boolean uploading = (Boolean)response.getBundle("uploading");
                    if(!uploading){
                        if(!uploadok){
                            uploadok = true ; 
                            // The server's "path" is stored as "src". A JSONException is only
                            // logged, so a partly filled object is still stored.
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("id", JSONUtil.getString(response.jSON(), "id"));
                                jo.put("src", JSONUtil.getString(response.jSON(), "path"));
                                jo.put("picurl", JSONUtil.getString(response.jSON(), "picurl"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            View progressV = v.findViewById(0x111111);
                            progressV.clearAnimation();
                            progressV.setVisibility(View.GONE);
                            //view 上保存数据相关信息
                            v.setTag(jo);
                            isupload = false;
                            beginTask();
                        }
                    }
                }else{
                    // A response that is not a success drops the cell without a toast and moves
                    // the queue on.
                    fixedGridLayout.removeView(v);
                    isupload = false;
                    beginTask();
                }
                
            }
        });
    }
    
    /**
     * Position from 1 of the cell being uploaded, shown in the progress text; it is 0 before the
     * first upload.
     */
    int taskindex = 0;
    
    
    /**
     * Pairs a prepared request with the cell it updates.
     */
    public class UploadTask {
       
        public View v;
        public DhNet net;
        
    }


    /**
     * JSON text of getPics, e.g. [{"id":..,"src":..,"picurl":..}], or "[]" when nothing has
     * finished uploading.
     */
    public String getPicParam(){
        return getPics().toString();
    }
    
    
    /**
     * Collects the stored {id, src, picurl} objects in grid order and skips cells with no tag or still uploading.
     */
    public JSONArray getPics(){
        JSONArray array = new JSONArray();
        for (int i = 0; i < fixedGridLayout.getChildCount(); i++) {
            View view = fixedGridLayout.getChildAt(i);
            JSONObject jo = view.getTag() instanceof JSONObject ? (JSONObject) view.getTag() : null;
            if(jo != null){
                array.put(jo);
            }
        }
        return array;
    }
    
    /**
     * True when no cell is tagged "uploading", including when the grid is empty; callers can use
     * it to wait until every upload has finished.
     */
    public boolean checkPicUpload(){
        boolean check = true;
        for (int i = 0; i < fixedGridLayout.getChildCount(); i++) {
            View view = fixedGridLayout.getChildAt(i);
            Object obj = view.getTag();
            if(obj != null && obj.equals("uploading")){
               check = false;
               break;
            }
        }
        return check;
    }
    
}
