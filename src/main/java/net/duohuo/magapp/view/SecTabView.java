/*
 * Shows a row of tabs built from a JSON array whose objects carry a "name". The selected tab is
 * highlighted in the link color with its underline shown, and the row scrolls toward it. bindPage
 * links the row to a ViewPager in both directions: a tab click moves the pager, and the pager's
 * page change calls setCurrent. When no pager is bound, a click highlights the tab directly.
 */
package net.duohuo.magapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.forums.haianw.R;
import net.duohuo.uikit.util.IUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecTabView extends LinearLayout{
    private LinearLayout tabsLine;
    
    private LayoutInflater inflater;
    
    ViewPager pageV;
    
    int color_link;
    int color_normal;
    
    HorizontalScrollView scrollView;
    
    public SecTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // In the layout editor nothing is inflated and tabsLine stays null.
        if(!isInEditMode()){
            View v = inflater.inflate(R.layout.view_sec_tab, null);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.addView(v,params);
            tabsLine = (LinearLayout) findViewById(R.id.view_sec_tabs);
            scrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
            color_link = getResources().getColor(R.color.link);
            color_normal = getResources().getColor(R.color.grey_light);
        }
    }
    
    public void clear() {
        tabsLine.removeAllViews();
    }
    
    /**
     * Each tab must hold its text as child 0 and its underline as child 1, and index must name an
     * existing tab.
     */
    public void setCurrent(int index){
        for(int j=0;j<tabsLine.getChildCount();j++){
            ViewGroup itemV = (ViewGroup)tabsLine.getChildAt(j);
            TextView textV =  (TextView) itemV.getChildAt(0);
            View lineV = itemV.getChildAt(1);
            textV.setTextColor(index==j?color_link:color_normal);
            lineV.setVisibility(index==j?VISIBLE:INVISIBLE);
        }
        View v = tabsLine.getChildAt(index);
        // Scrolls to one tab width left of the target so the tab before it stays in view; for
        // example, left 600 and width 200 gives 400.
        scrollView.smoothScrollTo(v.getLeft()-(v.getWidth()), 0);
    }
    
    /**
     * Width 0 with weight 1 gives every tab an equal share; a malformed entry is logged and
     * skipped, and the first entry starts highlighted.
     */
    public void addTabs(JSONArray array) {
        clear();
        for(int i=0;i<array.length();i++){
            try {
                JSONObject jo = array.getJSONObject(i);
                ViewGroup item =  (ViewGroup) inflater.inflate(R.layout.view_sec_tab_item, null);
                TextView text = (TextView) item.getChildAt(0);
                text.setText(JSONUtil.getString(jo, "name"));
                item.setTag(jo);
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                params.weight=1;
                tabsLine.addView(item,params);
                if(i==0){
                    text.setTextColor(getResources().getColor(R.color.link));
                    item.getChildAt(1).setVisibility(VISIBLE);
                }
                item.setOnClickListener(onTabClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // With two tabs, a 1080px screen gets 180px margins on each side and a 720px row; three
        // tabs get 135px and 810px; zero, one or four tabs fill the screen. Five or more allow
        // about 1/4.3 of the screen per tab, e.g. six tabs make a 1506px row that scrolls.
        LayoutParams params = (LayoutParams) tabsLine.getLayoutParams();
        if(array.length()==2){
            params.leftMargin = IUtil.getDisplayWidth()/6;
            params.rightMargin = params.leftMargin;
            params.width = IUtil.getDisplayWidth()-params.leftMargin*2;
        }else if(array.length()==3){
            params.leftMargin = IUtil.getDisplayWidth()/8;
            params.rightMargin = params.leftMargin;
            params.width = IUtil.getDisplayWidth()-params.leftMargin*2;
        }else if(array.length()<5){
            params.width = IUtil.getDisplayWidth();
        }else{
            params.width = (int)(IUtil.getDisplayWidth()/4.3f*array.length());
        }
        tabsLine.setLayoutParams(params);
    }

    View.OnClickListener onTabClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // With a pager bound, the highlight comes back through onPageSelected rather than
            // being set here.
            if(pageV!=null){
                pageV.setCurrentItem(tabsLine.indexOfChild(v));
            }else{
                setCurrent(tabsLine.indexOfChild(v));
            }
        }
    };
    
    public void bindPage(ViewPager page){
       this.pageV =page;
       // This setter replaces any page-change listener already on the pager.
       page.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int po) {
            setCurrent(po);
        }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            
        }
        
        @Override
        public void onPageScrollStateChanged(int arg0) {
            
        }
    });
       
    }
    
    
}
