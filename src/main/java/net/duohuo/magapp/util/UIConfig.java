/*
 * Loads UI style switches from a JSON config into public static fields that other code reads after
 * init has run. init prefers the string cached under cachekey and falls back to the bundled
 * config_style.json asset. It then copies each style number out of the parsed object and builds
 * the tabs map from index_tab. Before init runs, or for fields it never reaches, the fields keep
 * their initial values.
 */
package net.duohuo.magapp.util;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.cache.CacheManager;

import org.json.JSONObject;

public class UIConfig {

    public static JSONObject configjo;
    /**
     * 不同的UI风格
     */
    
    public static int statusbar=1;
    public static int  cms_list=1;
    public static int  bbs_list=1;
    
    public static int indexstyle;
    
    /**
     * Maps a tab slot from 0 to 4 to the 0-based tab chosen for it in index_tab; only init fills
     * tabs.
     */
    public static int indexTab(int i){
    	return tabs.get(i);
    }
    public static int  bbs_index=1;
    public static int  wshare_list=2;
    public static int  wshare_index=1;
    public static int bbs_follow=1;

    public static int  user_home=1;
    
    public static int  activity_list=1;
    
    public static int  register_phone=1;
    
    public static int  qq_login=1;
    
    public static int  wx_login=1;
    
    public static int  isdebug=1;
    public static String cachekey="/cache/"+"config_style"+".json";
    public static Map<Integer,Integer> tabs=new HashMap<Integer, Integer>();
 
    
    /**
     * 加载数据，初始化
     */
    public static void init(){
    	// Any failure ends init silently. Fields set before it keep their new values and the rest
    	// keep their earlier ones; tabs left empty take the default order.
    	try {
            CacheManager cache = Ioc.get(CacheManager.class);
            String config=cache.get(cachekey, null);
            if(TextUtils.isEmpty(config)){
            	// An empty or missing cache entry means the bundled asset is read instead; its
            	// lines are concatenated with no newline between them.
            	InputStream in= Ioc.getApplicationContext().getAssets().open(
                        "config_style.json");
                if(in!=null){
                	 Scanner scanner = new Scanner(in);
                	 StringBuffer sb=new StringBuffer();
                	 while(scanner.hasNext()){
                		 sb.append(scanner.nextLine());
                	 }
                	 in.close();
                	 scanner.close();
                     config = sb.toString();
                }
            }
            configjo=new JSONObject(config);
            indexstyle=JSONUtil.getInt(configjo, "index_bbs");
            cms_list=JSONUtil.getInt(configjo, "cms_list");
            bbs_index=JSONUtil.getInt(configjo, "bbs_index");
            bbs_follow=JSONUtil.getInt(configjo, "bbs_follow");
            bbs_list=JSONUtil.getInt(configjo, "bbs_list");
            wshare_list=JSONUtil.getInt(configjo, "wshare_list");
            wshare_index=JSONUtil.getInt(configjo, "wshare_index");
            user_home=JSONUtil.getInt(configjo, "user_home");
            activity_list=JSONUtil.getInt(configjo, "activity_list");
            register_phone=JSONUtil.getInt(configjo, "register_phone");
            // Only statusbar, qq_login and wx_login pass 1 as a fallback value; the other keys use
            // JSONUtil's two-argument form.
            statusbar=JSONUtil.getInt(configjo, "statusbar",1);

            qq_login=JSONUtil.getInt(configjo, "qq_login",1);
            wx_login=JSONUtil.getInt(configjo, "wx_login",1);
            isdebug=JSONUtil.getInt(configjo, "isdebug");


			// index_tab lists five 1-based tab numbers. "2,1,3,4,5" is stored as slot 0 to 1 and
			// slot 1 to 0, with the rest unchanged. A missing key reads as the identity order.
			String[] tabNumbers=JSONUtil.getString(configjo, "index_tab","1,2,3,4,5").split(",");

				boolean parsed=false;
			// Any count other than five, or a non-numeric entry, sends control to the fallback
			// below, which overwrites any entries put before a parse failure.
			if(tabNumbers.length==5){

				try {
					for (int i=0;i<tabNumbers.length;i++){
						tabs.put(i, Integer.parseInt(tabNumbers[i])-1);
					}
					parsed=true;
				}catch (Exception e){

				}
			}

			if(!parsed){
				tabNumbers="1,2,3,4,5".split(",");
				for (int i=0;i<tabNumbers.length;i++){
					tabs.put(i, Integer.parseInt(tabNumbers[i])-1);
				}
				// Besides restoring the identity order, the fallback shows a long toast through
				// the dialog service.
				Ioc.get(IDialog.class).showToastLong(Ioc.getApplicationContext(),"配置tab错误");
			}

        } catch (Exception e) {
        	// Fills the identity order only when tabs is still empty, so tabs from an earlier init
        	// or from the steps above are kept.
        	if (tabs.isEmpty()) {
        		for (int i = 0; i < 5; i++) {
        			tabs.put(i, i);
        		}
        	}
        }
    }
}
