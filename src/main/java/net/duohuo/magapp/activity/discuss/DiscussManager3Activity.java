/*
 * Shows forum groups in a left list and all of their boards in a right list, and keeps the two in
 * step. The left adapter loads the group list. Its load callback copies every group's children
 * into the right adapter, records each group's start index, and tags each group's first board with
 * the group's name and id. Scrolling the right list moves the highlighted group, which is held in
 * catid. Tapping a group scrolls the right list to that group. Follow buttons toggle a board's
 * isfollow flag and post the board id to the server, and closing the screen fires a
 * category-change event.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.duohuo.dhroid.adapter.BeanAdapter;
import net.duohuo.dhroid.adapter.INetAdapter;
import net.duohuo.dhroid.adapter.NetJSONAdapter;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.activity.base.MagBaseActivity;
import net.duohuo.magapp.activity.login.LoginActivity;
import net.duohuo.magapp.perference.UserPerference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussManager3Activity extends MagBaseActivity {

    @InjectView(id = R.id.listleft, itemClick = "onLeftClick")
    ListView leftListV;
    @InjectView(id = R.id.listright, itemClick = "toList")
    ListView rightListV;
    NetJSONAdapter adapterleft;
    /**
     * Built with an empty URL and never refreshed itself. The left adapter's load callback fills
     * it.
     */
    NetJSONAdapter adapterright;
    /**
     * Added as a header above the right list. Its first child is shown only when the first group
     * has no boards.
     */
    @InjectView(layout = R.layout.discuss_group_top)
    ViewGroup headV;
    @Inject
    EventBus bus;
    JSONArray datas;
    /**
     * Id of the group highlighted on the left. The left bindView compares each row's id with it,
     * and the scroll listener and left taps rewrite it before notifying the left adapter.
     */
    String catid = "9999";
    /**
     * Repeat factor for the right list. Its reported count is the real count times this, so 5
     * boards yield 500 rows that cycle through the same data.
     */
    int xuhuan = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discuss_index_style3);
        setTitle("版块管理");

        adapterleft = new NetJSONAdapter("http://forum.example/mv3_bbs_grouplist", getActivity(), R.layout.discuss_index_style3_left_item) {
            int colorlink = getResources().getColor(R.color.link);
            int colordark = getResources().getColor(R.color.grey_dark);

            // The row whose id equals catid gets the focus line, a white background and the link
            // color. Every other row is explicitly reset, because rows are recycled.
            public void bindView(View itemV, int position, JSONObject item) {
                super.bindView(itemV, position, item);
                String id = JSONUtil.getString(item, "id");
                TextView textV = (TextView) ViewHolder.getHolder(itemV).getView(R.id.text);
                ViewHolder.getHolder(itemV).getView(R.id.focusline).setVisibility(id.equals(catid) ? View.VISIBLE : View.INVISIBLE);
                textV.setBackgroundResource(id.equals(catid) ? R.color.white : android.R.color.transparent);
                textV.setTextColor(id.equals(catid) ? colorlink : colordark);
            }
        };
        adapterleft.setOnLoadSuccess(new INetAdapter.LoadSuccessCallBack() {
            @Override
            public void callBack(Response response) {
                // Cleared first so that a reload does not append the boards a second time.
                adapterright.clear();
                int po = 0;
                for (int i = 0; i < adapterleft.getCount(); i++) {
                    JSONObject jo = adapterleft.getTItem(i);
                    try {
                        jo.put("position", po);//记录该栏目在右侧列表中的起始位置，点击左侧栏目时跳转用
                        JSONArray array = jo.getJSONArray("_child");

                        // Groups with 3 and 2 boards get start positions 0 and 3. po advances
                        // before the first child is read, so a group with no boards leaves the
                        // running start correct even though getJSONObject(0) then throws and skips
                        // its addAll.
                        po = po + array.length();
                        // Only the first board of each group carries catname and catid. The right
                        // bindView shows the category line just for those boards, and the scroll
                        // listener changes the highlight only when such a board reaches the top.
                        JSONObject item = array.getJSONObject(0);
                        item.put("catname", jo.getString("name"));
                        item.put("catid", JSONUtil.getString(jo, "id"));
                        adapterright.addAll(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The header's first child appears only when the first group has no boards.
                    // Any exception, such as an empty group list, leaves its visibility as it was.
                    JSONArray array = adapterleft.getTItem(0).getJSONArray("_child");
                    if (array.length() == 0) {
                        headV.getChildAt(0).setVisibility(View.VISIBLE);
                    } else {
                        headV.getChildAt(0).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        });
        adapterleft.addField("name", R.id.text);
        adapterleft.fromWhat("data");
        // Hidden until the load callback decides, based on the first group.
        headV.getChildAt(0).setVisibility(View.GONE);
        leftListV.setAdapter(adapterleft);

        // Because the header is added, every list position is one greater than its adapter
        // position. toList, onScroll and onLeftClick all account for this offset.
        rightListV.addHeaderView(headV);
        adapterright = new NetJSONAdapter("", getActivity(), R.layout.discuss_index_style_right_item) {
            int colorlink = getResources().getColor(R.color.link);
            int colorgrey = getResources().getColor(R.color.grey_light);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each position is folded onto the real data with modulo, so position 7 with 5
                // real items shows item 2. getItem and getTItem fold the same way, so taps and
                // scroll lookups agree with what is drawn.
                return super.getView(position % super.getCount(), convertView, parent);
            }

            @Override
            public Object getItem(int position) {
                return super.getItem(position % super.getCount());
            }

            @Override
            public JSONObject getTItem(int position) {
                return (JSONObject) super.getItem(position % super.getCount());
            }

            @Override
            public void bindView(View itemV, int position, JSONObject item) {
                super.bindView(itemV, position, item);
                ViewHolder holder = ViewHolder.getHolder(itemV);
                TextView checkV = (TextView) holder.getView(R.id.fav);
                // isfollow defaults to 1 when absent. A value of 1 gets the disabled border, grey
                // text and one label; any other value gets the link border, link color and the
                // other label.
                checkV.setBackgroundResource(JSONUtil.getInt(item, "isfollow", 1) != 1 ? R.drawable.btn_round_link_border : R.drawable.btn_round_disable_border);
                checkV.setTextColor(JSONUtil.getInt(item, "isfollow", 1) != 1 ? colorlink : colorgrey);
                checkV.setText(JSONUtil.getInt(item, "isfollow", 1) != 1 ? "关注" : "取消");
                try {
                    String catname = JSONUtil.getString(item, "catname");
                    // Hides the category line for every board without a catname, which is every
                    // board except the first in each group.
                    holder.getView(R.id.catline).setVisibility(TextUtils.isEmpty(catname) ? View.GONE : View.VISIBLE);
                    ((TextView) holder.getView(R.id.catname)).setText(catname);
                } catch (Exception e) {
                }
            }

            @Override
            public int getCount() {
                return super.getCount() * xuhuan;
            }
        };
        adapterright.addField("name", R.id.title);
        adapterright.addField("icon", R.id.head);
        adapterright.addField("threads", R.id.threads);
        adapterright.addField("posts", R.id.posts);
        adapterright.setOnInViewClickListener(R.id.dingyue, new BeanAdapter.InViewClickListener() {
            @Override
            public void OnClickListener(View view, View parentView, Integer position, Object data) {
                // The login callbacks are empty, so a tap made while logged out only starts the
                // login check and changes nothing.
                boolean islogin = UserPerference.checkLogin(getActivity(), new LoginActivity.LoginCallBack() {
                    @Override
                    public void onLoginSuccess() {

                    }

                    @Override
                    public void onLoginFail() {

                    }
                });
                if (islogin) {
                    JSONObject item = (JSONObject) data;
                    try {
                        int isfollow = JSONUtil.getInt(item, "isfollow", 1);
                        // Toggles between 1 and 2. Any value other than 1 becomes 1.
                        if (isfollow == 1) {
                            item.put("isfollow", 2);
                        } else {
                            item.put("isfollow", 1);
                        }
                        follow(item);
                        // Copies the new flag to every real entry with the same id. Dividing by
                        // xuhuan limits the loop to the underlying items, since higher positions
                        // wrap onto the same objects.
                        for (int i = 0; i < adapterright.getCount() / xuhuan; i++) {
                            JSONObject child = adapterright.getTItem(i);
                            if (child.getString("id").equals(item.getString("id"))) {
                                child.put("isfollow", item.getInt("isfollow"));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapterright.notifyDataSetChanged();
                }
            }
        });
        rightListV.setDivider(null);
        rightListV.setAdapter(adapterright);
        rightListV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView paramAbsListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                //判断左侧的栏目滚动
                if (firstVisibleItem == 0) {
                    try {
                        catid = adapterleft.getTItem(0).getString("id");
                        adapterleft.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
                // firstVisibleItem counts the header, so the header count is subtracted to get the
                // adapter position. Only a board carrying catid changes the highlight, so a group
                // stays highlighted while its other boards scroll past.
                if (totalItemCount != 0 && firstVisibleItem - rightListV.getHeaderViewsCount() >= 0) {
                    String tcatid = JSONUtil.getString(adapterright.getTItem(firstVisibleItem - rightListV.getHeaderViewsCount()), "catid");
                    if (!TextUtils.isEmpty(tcatid)) {
                        catid = tcatid;
                        adapterleft.notifyDataSetChanged();
                    }
                }
            }
        });

        // Starts the only network load. The right list is populated through the success callback
        // above.
        adapterleft.refresh();

    }

    public void toList(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header view, so it is subtracted before the lookup; a tap on
        // the header itself opens nothing.
        if (position < rightListV.getHeaderViewsCount()) {
            return;
        }
        JSONObject jo = adapterright.getTItem(position - rightListV.getHeaderViewsCount());
        Intent it = new Intent(getActivity(), DiscussListActivity.class);
        it.putExtra("fid", JSONUtil.getString(jo, "id"));
        it.putExtra("title", JSONUtil.getString(jo, "name"));
        startActivity(it);
    }

    public void follow(JSONObject item) {
        String fid = JSONUtil.getString(item, "id");
        // Posts just the board id and ignores the response. The caller has already flipped the
        // local flag.
        DhNet net = new DhNet("http://forum.example/mv3_bbs_follow");
        net.addParam("fid", fid);
        net.doPost(new NetTask(getActivity()) {
            @Override
            public void doInUI(Response response, Integer transfer) {

            }
        });
    }

    public void onLeftClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 returns to the top of the list, showing the header. The scroll listener then
        // highlights the first group.
        if (position == 0) {
            rightListV.setSelection(0);
        } else {
            JSONObject jo = adapterleft.getTItem(position);
            catid = JSONUtil.getString(jo, "id");
            adapterleft.notifyDataSetChanged();
            int po = JSONUtil.getInt(jo, "position");
            // Adds 1 to the stored start because of the header. For example, a stored start of 3
            // selects list row 4.
            rightListV.setSelection(po + 1);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Notifies event-bus subscribers of discuss_cat_change every time the screen closes.
        bus.fireEvent("discuss_cat_change");
    }

}
