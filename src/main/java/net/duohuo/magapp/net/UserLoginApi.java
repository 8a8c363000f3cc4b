/*
 * Signs a user in by posting the name, password, device id and, when a location is known, its
 * coordinates to the login endpoint. On success it copies the reply into the injected
 * UserPerference and commits it. It then registers the user with statistics, refreshes the stored
 * MagUser row, starts push alias registration, and logs out of the chat SDK. When chatopen is set,
 * it logs back into chat and loads groups, conversations and contacts before calling the success
 * callback on the UI thread. The dialog, isback flag and callback are shared fields, so isback and
 * the callback must be set before login runs.
 */
package net.duohuo.magapp.net;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.ChatApplication;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;
import com.easemob.util.EMLog;
import com.easemob.util.HanziToPinyin;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.magapp.db.MagUser;
import net.duohuo.magapp.perference.UserPerference;
import net.duohuo.magapp.util.MagIUtil;
import net.duohuo.magstatistics.MagStatistics;
import net.duohuo.uikit.util.LocationCmp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登入相关的api
 */
public class UserLoginApi {
    /**
     * Holds the logged-in user's data; login writes to it, and the chat steps read uid, chartpswd,
     * nickname and chatopen back from it.
     */
    @Inject
    UserPerference perference;
    @Inject
    DhDB db;

    /**
     * Owning Activity for dialogs, toasts and background tasks, and for hopping back to the UI
     * thread via runOnUiThread.
     */
    Activity context;
    /**
     * Progress dialog, created only when isback is false; every place that closes it checks it for
     * null first.
     */
    Dialog dia;

    /**
     * When true the login runs quietly: no progress dialog and none of the toasts guarded by this
     * flag.
     */
    boolean isback = false;

    @Inject
    LocationCmp locationCmp;

    /**
     * Injection must happen here, before any other method, because login and the chat steps
     * dereference locationCmp, perference and db.
     */
    public UserLoginApi(Activity context) {
        this.context = context;
        InjectUtil.inject(this);
    }

    /**
     * Returns this so calls chain, e.g. new UserLoginApi(a).setIsback(true).login(n, p, cb); it
     * must be called before login to affect the dialog.
     */
    public UserLoginApi setIsback(boolean isback) {
        this.isback = isback;
        return this;
    }

    /**
     * 登入方法
     */
    public void login(final String name, final String pswd, LoginScuuessCallBack loginScuuessCallBack) {
        // Kept in the shared field because success is reported later, from loginWithoutChat or
        // tologinChat, not from this method.
        this.loginScuuessCallBack = loginScuuessCallBack;
        DhNet net = new DhNet("http://app.example/mv3_user_login");
        net.addParam("name", name);
        net.addParam("pswd", pswd);
        net.addParam("device", MagIUtil.getDeviceId());

        // Latitude and longitude are sent only together, and only when a location is available;
        // otherwise both are left out.
        if (locationCmp.getLocation() != null) {
            net.addParam("ulat", locationCmp.getLocation().getLatitude());
            net.addParam("ulng", locationCmp.getLocation().getLongitude());
        }
        // In quiet mode dia stays null, so the null checks in the handlers below simply skip
        // dismissing.
        if (!isback) {
            dia = Ioc.get(IDialog.class).showProgressDialog(context, "登录中...");
        }
        net.doPost(new NetTask(context) {
            @Override
            public void onErray(Response response) {
                super.onErray(response);
                if (dia != null) {
                    dia.dismiss();
                }
                if (!isback) {
                    Ioc.get(IDialog.class).showToastShort(context, "登录失败,网络异常");
                }

            }

            @Override
            public void doInBackground(Response response) {
                super.doInBackground(response);
            }

            @Override
            public void doInUI(Response response, Integer transfer) {
                // response.success means the server accepted the credentials; the dialog is closed
                // now, and the chat steps may try to close it again.
                if (response.success) {
                    if (dia != null) {
                        dia.dismiss();
                    }
                    JSONObject jo = response.jSON();
                    // Each profile field is overwritten from the reply; account and pswd come from
                    // the caller's arguments, not from the server.
                    perference.uid = JSONUtil.getString(jo, "id");
                    perference.faceurl = JSONUtil.getString(jo, "faceurl");
                    perference.account = name;
                    perference.grouptitle = JSONUtil.getString(jo, "grouptitle");
                    perference.credits = JSONUtil.getString(jo, "credits");
                    perference.signature = JSONUtil.getString(jo, "signature");
                    perference.pswd = pswd;
                    perference.nickname = JSONUtil.getString(jo, "name");
                    perference.token = JSONUtil.getString(jo, "token");
                    perference.tagvip = JSONUtil.getInt(jo, "vip_icon");
                    perference.openid = JSONUtil.getString(jo, "openid");
                    perference.chartpswd = JSONUtil.getString(jo, "easemobpswd");
                    // commit persists the fields set above; the later steps read uid, nickname and
                    // chartpswd from this same object.
                    perference.commit();
                    //注册统计系统的登录
                    MagStatistics.get().registUser(perference.uid, perference.nickname, perference.faceurl);

                    // Reuses the stored row for this uid if there is one, otherwise creates a new
                    // record; either way its fields are refreshed from perference before saving.
                    MagUser magUser = db.queryFrist(MagUser.class, "userid=?", perference.uid);
                    if (magUser == null) {
                        magUser = new MagUser();
                    }
                    magUser.setFaceurl(perference.faceurl);
                    magUser.setUserid(perference.uid);
                    magUser.setAccount(perference.account);
                    magUser.setNickname(perference.nickname);
                    magUser.setPswd(perference.pswd);
                    magUser.setToken(perference.token);
                    // Alias registration runs on a worker thread and is not awaited, so the save
                    // and chat login continue at once.
                    setAlias();
                    db.save(magUser);
                    // The success callback fires only from the chat steps, so success is reported
                    // after the chat login finishes or fails.
                    loginChat();
                } else { // 登录失败处理
                    // Server rejected the login: close the dialog and, unless quiet, show the
                    // server's message; the callback is not called.
                    if (dia != null) {
                        dia.dismiss();
                    }
                    if (!isback) {
                        Ioc.get(IDialog.class).showToastShort(context, response.msg);
                    }
                }
            }
        });
    }

    /**
     * Registers an alias built from "userid_" plus the uid with the push agent on a background
     * thread; any exception is printed and swallowed so login is unaffected.
     */
    private void setAlias() {
        ThreadWorker.execuse(false, new Task(context) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                try {
                    PushAgent mPushAgent = PushAgent.getInstance(context);
                    mPushAgent.addAlias("userid_" + perference.uid, "MAGAPP");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void doInUI(Object out, Integer transfer) {
            }
        });
    }

    /**
     * Logs out first so an earlier chat session does not stay bound; onSuccess and onError
     * continue the same way, so a failed logout does not block login, and the branch depends only
     * on perference.chatopen.
     */
    public void loginChat() {
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                if (perference.chatopen) {
                    tologinChat();
                } else {
                    loginWithoutChat();
                }
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                if (perference.chatopen) {
                    tologinChat();
                } else {
                    loginWithoutChat();
                }
            }
        });
    }

    /**
     * Finishes a login with chat turned off. If no callback is set, nothing happens at all,
     * including no dismiss and no toast.
     */
    private void loginWithoutChat() {
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (loginScuuessCallBack != null) {
                    if (dia != null) {
                        dia.dismiss();
                    }
                    if (!isback) {
                        Ioc.get(IDialog.class).showToastShort(context, "登录成功");
                    }
                    loginScuuessCallBack.onSuccess();
                }
            }
        });
    }

    /**
     * Chat logout on its own, with success, progress and failure all ignored.
     */
    public void loginoutChat() {
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Logs into chat with the server-issued uid and chartpswd taken from perference.
     */
    private void tologinChat() {
        final long start = System.currentTimeMillis();

        EMChatManager.getInstance().login(perference.uid, perference.chartpswd, new EMCallBack() {

            @Override
            public void onSuccess() {

                // Stores the chat credentials in the application object only after the chat login
                // succeeds.
                ChatApplication.getInstance().setUserName(perference.uid);
                ChatApplication.getInstance().setPassword(perference.chartpswd);
                // ** 加载所有本地群和会话
                try {
                    // Any failure while loading groups, conversations or contacts is printed and
                    // skipped, so the nickname update and success callback still run.
                    EMGroupManager.getInstance().loadAllGroups();
                    EMChatManager.getInstance().loadAllConversations();
                    List<String> usernames = EMContactManager.getInstance()
                            .getContactUserNames();
                    EMLog.d("roster", "contacts size: " + usernames.size());

                    // Maps each contact name to a User with a section header from setUserHearder;
                    // a repeated name would collapse into one entry.
                    Map<String, User> userlist = new HashMap<>();
                    for (String username : usernames) {
                        User user = new User();
                        user.setUsername(username);
                        setUserHearder(username, user);
                        userlist.put(username, user);
                    }
                    ChatApplication.getInstance().setContactList(userlist);


                    // The same contacts are also saved to the local database, as a list of the
                    // map's values.
                    UserDao dao = new UserDao(context);
                    List<User> users = new ArrayList<User>(userlist.values());
                    dao.saveContactList(users);
                    // 获取群聊列表
                    EMGroupManager.getInstance().getGroupsFromServer();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 更新当前用户的nickname
                boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(
                        perference.nickname);

                // A failed nickname update is only logged; the login still counts as successful.
                if (!updatenick) {
                    Log.e("LoginActivity", "update current user nick fail");
                }

                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // Sound and vibration notices are switched off on each successful chat
                        // login, replacing whatever options were set before.
                        EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
                        chatOptions.setNoticeBySound(false);
                        chatOptions.setNoticedByVibrate(false);
                        EMChatManager.getInstance().setChatOptions(chatOptions);
                        // Same completion as loginWithoutChat: close the dialog, toast unless
                        // quiet, then invoke the callback.
                        if (loginScuuessCallBack != null) {
                            if (dia != null) {
                                dia.dismiss();
                            }
                            if (!isback) {
                                Ioc.get(IDialog.class).showToastShort(context, "登录成功");
                            }
                            loginScuuessCallBack.onSuccess();
                        }
                    }
                });
            }

            @Override
            public void onError(final int code, final String message) {


                context.runOnUiThread(new Runnable() {
                    public void run() {
                        // A chat login failure still counts as a successful login, because the app
                        // account was already accepted: a toast says chat is not connected and the
                        // callback runs.
                        Ioc.get(IDialog.class).showToastShort(context, "登录成功,及时聊天未连线");
                        if (loginScuuessCallBack != null) {
                            loginScuuessCallBack.onSuccess();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Lets a caller set the callback; login later overwrites it with its own argument.
     */
    public void setLoginScuuessCallBack(LoginScuuessCallBack loginScuuessCallBack) {
        this.loginScuuessCallBack = loginScuuessCallBack;
    }

    /**
     * When null, no one is told of success, and both success paths then skip their dismiss and
     * toast too.
     */
    LoginScuuessCallBack loginScuuessCallBack;

    /**
     * Only success is reported; network errors and rejected logins are shown as toasts and never
     * reach the caller.
     */
    public interface LoginScuuessCallBack {
        public void onSuccess();
    }

    /**
     * 设置hearder属性
     */
    private void setUserHearder(String username, User user) {
        // Picks the letter a contact is grouped under. For example, a name starting with '3' gets
        // "#", and the "item_new_friends" entry gets an empty header. Otherwise the first
        // character is converted to pinyin and the first letter is uppercased, and anything
        // outside a to z falls back to "#". Nick is used when set, else the username.
        String headerName = null;
        if (!TextUtils.isEmpty(user.getNick())) {
            headerName = user.getNick();
        } else {
            headerName = user.getUsername();
        }
        if (username.equals("item_new_friends")) {
            user.setHeader("");
        } else if (Character.isDigit(headerName.charAt(0))) {
            user.setHeader("#");
        } else {
            user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target
                    .substring(0, 1).toUpperCase());
            char header = user.getHeader().toLowerCase().charAt(0);
            if (header < 'a' || header > 'z') {
                user.setHeader("#");
            }
        }
    }
}
