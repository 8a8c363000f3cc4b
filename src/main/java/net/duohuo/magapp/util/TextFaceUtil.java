/*
 * Turns emoticon markers of the form {:name:} in text into image spans. A static block runs once
 * when the class loads. For each facenames entry it looks up a drawable named face_NNN by the
 * entry's 1-based position, decodes and scales it, and fills facesKeyString (name to drawable id)
 * and facesBitmapString (name to bitmap) in facenames order. getFace scans text with a regex and
 * lays an image span over each marker whose name has a bitmap. addTextFace, addTextFaceLink and
 * spanText wrap it for TextViews or plain use.
 */
package net.duohuo.magapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.util.DhUtil;
import net.duohuo.dhroid.util.ImageUtil;
import net.duohuo.forums.haianw.R;

public class TextFaceUtil {

	public static  long lastSpanClickTime=0;
	
	public static final HashMap<String,Integer> facesKeyString;
	
	public static final HashMap<String, Bitmap> facesBitmapString;

	public static final int nameLink;

	public static final int colorlink;

	public static final Bitmap iconLike;

    public static final List<String> keystrs;
    
    /**
     * Returns the drawable id stored for the name at this position; the last two names of
     * facenames (加精 and 置顶), and any position past them, give 0.
     */
    public static int getFaceAt(int position) {
        if(position>=facenames.length-2){
        	return 0;
        }
        return facesKeyString.get(facenames[position]);
    }
    
    public static String getFaceName(int position){
        return facenames[position];
    }

    public static void getFace(SpannableString ss,CharSequence text) {
        Context context=IocContainer.getShare().getApplicationContext();

		// The group captures the name between {: and :} and excludes colons and square brackets.
		// For "{:微笑:}" the key is 微笑, and the span covers all six characters, so the image hides
		// the marker text. Markers with no loaded bitmap stay as plain text.
		Pattern pattern = Pattern.compile("\\{:([^:\\[\\]]+):\\}");
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()){
			//用正则表达式换脸
			String key=matcher.group(1);
			Bitmap face=facesBitmapString.get(key);

			if(face!=null){
				ImageSpan imageSpan=new ImageSpan(context,face);
				ss.setSpan(imageSpan,matcher.start(),matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}

	}

    public static void addTextFace(TextView textV,CharSequence text) {
		// Empty or null text clears the view, unlike addTextFaceLink, which leaves the view
		// unchanged.
		if(TextUtils.isEmpty(text)){
			textV.setText("");
		}else{
			SpannableString ss = new SpannableString(text);
			getFace(ss,text);
			textV.setText(ss);
		}
	}
    
    
	
	  /**
     * 全角空格为12288，半角空格为32 其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
     *  将字符全角转换为半角
     */
    public static String ToDBC(String input) {
        // Works on a copy of the characters. The full-width space 12288 becomes 32, and each char
        // from 65281 to 65374 drops by 65248, so 65281 (！) becomes 33 (!); every other char is
        // kept.
        char[] c = input.toCharArray();
        for (int i = 0; i< c.length; i++) {
                if (c[i] == 12288) {
                                c[i] = (char) 32;
                                continue;
                }if (c[i]> 65280&& c[i]< 65375)
                                c[i] = (char) (c[i] - 65248);
                }
        return new String(c);
    }
	public static void addTextFaceLink(TextView textV,String text) {
		if(!TextUtils.isEmpty(text)){
			// Converting first lets markers typed with full-width braces and colons, such as
			// ｛：微笑：｝, match the regex in getFace.
			String s=ToDBC(text);
			SpannableString ss = new SpannableString(s);
			getFace(ss, s);
			textV.setText(ss);
		}
	}

    public static SpannableString spanText(CharSequence text) {
        SpannableString ss = new SpannableString(text);
        getFace(ss, text);
        return ss;
    }

    public static SpannableString spanDiscussTop(CharSequence text) {
        // The three placeholder characters "top" are covered by the like icon, so the result shows
        // the icon followed by the text.
        SpannableString ss = new SpannableString("top"+text);
        ImageSpan imageSpan=new ImageSpan(Ioc.getApplicationContext(),iconLike, ImageSpan.ALIGN_BASELINE);
        ss.setSpan(imageSpan,0,3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

	public static final String[] facenames={ 
        "爱你","奸笑","鼓掌","沮丧","拜拜","悲伤","调皮","鄙视","闭嘴","恶心","馋嘴","抱抱",
        "吃惊","打哈欠","打脸","惊讶","打头","憨笑","害羞", "汗","口罩","微笑","糗","哼","色","挤眼",
        "可爱","可怜","得意","困","懒得理你","大哭","暴怒","怒骂",
        "钱","亲亲","傻眼","生病","失望","糗大了","睡着了","思考","太开心","偷笑","吐","抠鼻孔",
        "委屈","笑哭","大笑","嘘","阴险","疑问","右哼哼","左哼哼","晕","抓狂","男孩儿","女孩儿",
        "围观","奥特曼","狗狗","喵","神兽","兔子","熊猫","猪头","不要","赞","哈哈","来啊",
        "OK","弱","握手","耶","赞","作揖","防毒面具","肥皂","旅行","炸弹","玫瑰","礼品",
        "蛋糕","给力","囧","萌","神马","V5","双喜","毛线","飞机","蜡烛","干杯","加精",  "置顶"
	};

	static {

		facesKeyString= new LinkedHashMap<String, Integer>();

		facesBitmapString= new LinkedHashMap<String, Bitmap>();

		keystrs = new ArrayList<String>();
		Context context=IocContainer.getShare().getApplicationContext();
		for (int i = 0; i < facenames.length; i++) {
			String name="";
			// Builds a three-digit suffix from the 1-based index: index 0 gives face_001, and
			// index 9 gives face_010.
			if(i+1<10){
				name="face_00";
			}else{
				name="face_0";
			}

			try { 
				// Looks the name up on the generated R.drawable class by reflection. A missing
				// field throws, the exception is caught below, and that face name is left out of
				// both maps.
				Integer value= R.drawable.class.getDeclaredField(name+(i+1)).getInt(null);

				if(value!=null){
					facesKeyString.put(facenames[i], value);
					Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), value);
					// Each face bitmap goes through zoomBitmap with 22dp for both sides, the same
					// size used for iconLike below.
					bitmap= ImageUtil.zoomBitmap(bitmap, DhUtil.dip2px(context, 22), DhUtil.dip2px(context, 22));
					facesBitmapString.put(facenames[i], bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// colorlink and nameLink both take the same link colour resource.
		colorlink = IocContainer.getShare().getApplication().getResources().getColor(R.color.link);
		nameLink=IocContainer.getShare().getApplication().getResources().getColor(R.color.link);
		Bitmap bit=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_like_n);
		iconLike= ImageUtil.zoomBitmap(bit, DhUtil.dip2px(context, 22), DhUtil.dip2px(context, 22));
	}

}
