/*
 * Builds a collapsible page of forum groups. Each group gets a tappable header with its icon and
 * name, followed by a padded box that holds its boards two per row. The data comes from one GET
 * that falls back to the cache on network errors, and on success addLayouts builds every view by
 * hand. Each board's JSON object is stored as the tag of its row and its subscribe icon, so the
 * click listeners read and change that same object. Header taps animate the following box between
 * zero and its measured height.
 */
package net.duohuo.magapp.activity.discuss;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ObjectAnimator;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.net.cache.CachePolicy;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ViewUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.magapp.VF;
import net.duohuo.magapp.activity.base.MagBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussManagerActivity extends MagBaseActivity {
    @InjectView(id = R.id.layout)
    LinearLayout layout;
    @Inject
    EventBus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discuss_home_fragment);
        setTitle("版块管理");
        loadCat();

    }

    public void loadCat() {
        DhNet net = new DhNet("http://forum.example/mv3_bbs_groupfollowlist");
        // The cached copy is used only when the network request fails.
        net.useCache(CachePolicy.POLICY_ON_NET_ERROR);
        net.doGet(new NetTask(getActivity()) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                // On failure nothing is built, and the layout stays empty.
                if (response.isSuccess()) {
                    addLayouts(response.jSONArrayFrom("data"));
                }
            }
        });
    }

    public void finish() {
        super.finish();
        // Fires discuss_cat_change each time the screen closes.
        eventbus.fireEvent("discuss_cat_change");
    }

    public void addLayouts(JSONArray array) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Converts a 5dp padding to pixels for this screen's density.
        int pad = DhUtil.dip2px(getActivity(), 5);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jo = array.getJSONObject(i);
                View v = inflater.inflate(R.layout.discuss_index_cat_top_item, null);
                ViewUtil.bindView(v.findViewById(R.id.pic), JSONUtil.getString(jo, "icon"), VF.op_write);
                ViewUtil.bindView(v.findViewById(R.id.title), JSONUtil.getString(jo, "name"));
                // The header's click listener depends on its box being added immediately after it,
                // which the next lines do.
                v.setOnClickListener(clickListener);
                layout.addView(v);
                LinearLayout box = new LinearLayout(getActivity());
                box.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                box.setPadding(pad, pad, pad, pad);
                layout.addView(box, params);
                JSONArray childs = JSONUtil.getJSONArray(jo, "_child");
                // Boards are laid out in pairs. With 3 boards, j=0 makes a row for boards 0 and 1,
                // and j=2 makes a row for board 2 plus a placeholder.
                for (int j = 0; j < childs.length(); j += 2) {
                    JSONObject item = childs.getJSONObject(j);
                    JSONObject item1 = null;
                    if ((j + 1) < childs.length()) {
                        item1 = childs.getJSONObject(j + 1);
                    }

                    View sub1 = inflater.inflate(R.layout.discuss_index_cat_sub_item, null);
                    View sub2 = inflater.inflate(R.layout.discuss_index_cat_sub_item, null);
                    LinearLayout line = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    box.addView(line, params1);
                    // A width of 0 with weight 1 splits each row evenly. The placeholder is
                    // INVISIBLE rather than GONE, so it keeps its half, and a lone board stays the
                    // same width as paired ones.
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.weight = 1;

                    sub1.setOnClickListener(itemclickListener);
                    sub1.setTag(item);
                    sub2.setOnClickListener(itemclickListener);
                    // item1 is null for a placeholder, and itemclickListener ignores null tags.
                    sub2.setTag(item1);
                    line.addView(sub1, params2);
                    line.addView(sub2, params2);
                    if (item1 == null) {
                        sub2.setVisibility(View.INVISIBLE);
                    } else {
                        ViewUtil.bindView(sub2.findViewById(R.id.name), JSONUtil.getString(item1, "name"));
                        ViewUtil.bindView(sub2.findViewById(R.id.des), JSONUtil.getString(item1, "posts"));
                        ImageView checkV = ((ImageView) sub2.findViewById(R.id.checkbox));
                        checkV.setOnClickListener(checkClick);
                        checkV.setTag(item1);
                        // isfollow defaults to 1 when absent. A value of 1 picks the _f icon, and
                        // any other value picks the _n icon.
                        checkV.setImageResource(JSONUtil.getInt(item1, "isfollow", 1) == 1 ? R.drawable.btn_subcribe2_f : R.drawable.btn_subcribe2_n);
                    }
                    ViewUtil.bindView(sub1.findViewById(R.id.name), JSONUtil.getString(item, "name"));
                    ViewUtil.bindView(sub1.findViewById(R.id.des), JSONUtil.getString(item, "posts"));
                    ImageView checkV = ((ImageView) sub1.findViewById(R.id.checkbox));
                    checkV.setOnClickListener(checkClick);
                    checkV.setTag(item);
                    checkV.setImageResource(JSONUtil.getInt(item, "isfollow", 1) == 1 ? R.drawable.btn_subcribe2_f : R.drawable.btn_subcribe2_n);
                }

            } catch (Exception e) {

            }
        }
    }

    View.OnClickListener checkClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // This is the same object that was stored as the tag, so the toggled flag persists for
            // as long as these views exist.
            JSONObject item = (JSONObject) view.getTag();
            try {
                int isfollow = JSONUtil.getInt(item, "isfollow", 1);
                // Toggles between 1 and 2. Any value other than 1 becomes 1.
                if (isfollow == 1) {
                    item.put("isfollow", 2);
                } else {
                    item.put("isfollow", 1);
                }
                follow(item.getLong("id"));//切换关注状态
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ImageView checkV = (ImageView) view;
            // The icon is redrawn from the updated flag right away, without waiting for the
            // request.
            checkV.setImageResource(JSONUtil.getInt(item, "isfollow", 1) == 1 ? R.drawable.btn_subcribe2_f : R.drawable.btn_subcribe2_n);
        }
    };

    /**
     * Posts the board id and ignores the response.
     */
    public void follow(Long fid) {
        DhNet net = new DhNet("http://forum.example/mv3_bbs_follow");
        net.addParam("fid", fid);
        net.doPost(new NetTask(getActivity()) {
            @Override
            public void doInUI(Response response, Integer transfer) {

            }
        });
    }

    View.OnClickListener itemclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject jo = (JSONObject) v.getTag();
            if (jo != null) {
                Intent it = new Intent(getActivity(), DiscussListActivity.class);
                it.putExtra("fid", JSONUtil.getString(jo, "id"));
                it.putExtra("title", JSONUtil.getString(jo, "name"));
                startActivity(it);
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ViewGroup group = (ViewGroup) v.getParent();
            // The box is the sibling right after the header, matching the order in which
            // addLayouts adds them.
            final View boxV = group.getChildAt(group.indexOfChild(v) + 1);
            // The first tap records the box's laid-out height as its full height, and every later
            // tap compares against that value.
            if (boxV.getTag() == null) {
                int height = boxV.getHeight();
                boxV.setTag(height);
            }
            int height = (Integer) boxV.getTag();
            int heightnow = boxV.getHeight();
            // With a full height of 400, a box now at 400 animates to 0. A box at 0, or partway at
            // 150, animates back to 400, so a tap during a collapse expands it again.
            if (heightnow == height) {
                height = 0;
            }
            // ObjectAnimator finds getHeight and setHeight on this object by the name "height".
            // Each step writes the value into the box's layout params, resizing the box over 500
            // ms.
            ObjectAnimator.ofInt(new Object() {
                int height;

                public int getHeight() {
                    return height;
                }

                public void setHeight(int height) {
                    this.height = height;
                    ViewGroup.LayoutParams params = boxV.getLayoutParams();
                    params.height = height;
                    boxV.setLayoutParams(params);
                }

            }, "height", new int[]{heightnow, height}).setDuration(500).start();

        }
    };

}
