/*
 * Keeps the signed-in user's profile, token and settings as public preference fields, filled in by
 * the login flow and shared through Ioc. checkLogin treats a non-empty token as logged in.
 */
package net.duohuo.magapp.perference;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.util.Perference;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.login.LoginActivity;

/**
 * 用户个人数据存储文件
 */
public class UserPerference extends Perference {

    /**
     * Default uid before any login; replaced with the server id on success.
     */
    public String uid = "997";
    public String account;
    public String faceurl;
    public String grouptitle;
    public String credits;
    public String pswd = "";
    public String signature = "";
    public String nickname;
    public String token;
    public int tagvip;
    public String openid;
    /**
     * Chat password from the login reply; used with uid for the chat login.
     */
    public String chartpswd = "";

    public long lastlogintime = 0;//上次登录的时间



    /**位置显示*/
    public boolean tianqi = true;//自动定位是否开启

    /**聊天是否有震动*/
    public boolean chatvibrator = true;

    /**当前help的版本*/
    public String helpveison;
    
    /**
     * When false, login skips the chat sign-in and reports success straight away.
     */
    public boolean chatopen = true;
    
    public int msgcount=0;

    /**
     * 登录状态检测方法
     * @param context 传context或者null
     */
    public static boolean checkLogin(Activity context, LoginActivity.LoginCallBack loginCallBack) {
        // Example: an empty token with an Activity opens LoginActivity and returns false without
        // calling the callback yet; an empty token with a null context calls onLoginFail instead.
        boolean isLogin = true;
        if (TextUtils.isEmpty(Ioc.get(UserPerference.class).token)) {
            isLogin = false;
        }
        if (!isLogin&&null != context) {
            // The callback is handed over through a static field, so a second call before that
            // login finishes replaces it.
            LoginActivity.loginCall = loginCallBack;
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out);
        }else if(loginCallBack!=null){
            if(isLogin){
                loginCallBack.onLoginSuccess(); 
            }else{
                loginCallBack.onLoginFail();   
            }
        }
        return isLogin;
    }


}
