/*
 * Applies one typeface to a TextView, removes its font padding, and for a wrap_content height adds
 * padding and line spacing in its place. The typeface is loaded once from the app assets and kept
 * in a static field.
 */
package net.duohuo.uikit.view;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import net.duohuo.dhroid.ioc.Ioc;

public class TextfaceHelper {
     public static Typeface typeface ;
	 private TextfaceHelper(){
		 
	 }
	 @SuppressLint("NewApi")
	 public static void setFontFace(TextView view,AttributeSet attrs){
		
		 // Layout preview keeps the default font; every other call needs a non-null attrs.
		 if(view.isInEditMode()){
			 return;
		 }
		 if(typeface==null){
			 typeface= Typeface.createFromAsset(Ioc.getApplicationContext().getAssets(), "font/Flyme-Normal.ttf");
		 }
		 view.setIncludeFontPadding(false);
		 view.setTypeface(typeface);
		 // getAttributeResourceValue returns an id only for a resource reference; otherwise the
		 // default -2, equal to WRAP_CONTENT, comes back and the branch below runs.
		 int height = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "layout_height", -2);
		 if(height== ViewGroup.LayoutParams.WRAP_CONTENT){
			 // 去掉字体内边距后补一点上下边距
			 int pt = view.getPaddingTop();
			 int pb = view.getPaddingBottom();
			 // Only zero sides get 3 px; padding set in the layout is kept.
			 if(pt==0){
				 pt=3;
			 }
			 if(pb==0){
				 pb=3; 
			 }
			 view.setPadding(view.getPaddingLeft(), pt, view.getPaddingRight(), pb);
			 if (Build.VERSION.SDK_INT >= 17) {		
				 // setLineSpacing also resets extra spacing to 0; a multiplier above 1 taken from
				 // the layout is left alone.
				 if(view.getLineSpacingMultiplier()<=1f){
					 view.setLineSpacing(0, 1.2f);
				 }	 
			 }
		 }
	 }
	 
}
