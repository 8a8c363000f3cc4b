/*
 * Formats values for the dhroid adapter as its ValueFix, bound as a singleton by MajiaApplication.
 * fix rewrites a bound value by tag: second-based timestamps become relative or formatted dates,
 * money and popularity get labels, and counts become "k" form. imageOptions picks a Universal
 * Image Loader option set by tag. Static helpers crop bitmaps and give weekday and month names.
 */
package net.duohuo.magapp;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.duohuo.dhroid.adapter.ValueFix;
import net.duohuo.forums.haianw.R;

public class VF implements ValueFix {
	/**
	 * Tags are matched by equals in fix and imageOptions. Any tag starting with "op_" is an image
	 * tag, so fix only turns its value into a string.
	 */
	public static String neartime = "neartime";
	public static String text_money = "text_money"; //添加金额单位
	public static String text_click = "text_click"; //添加人气后缀
	public static String text_click_k = "text_click_k"; //千位数显示为k
	public static String time_yymm = "time_yymm"; //显示 yyyy-MM-dd
	public static String time_yymmddhh = "time_yymm_hh";// 显示 yy/MM/dd HH:mm
	public static String op_headround="op_headround";
	public static String op_write="op_write";
	public static String op_round_write="op_round_write";
	/**
	 * RGB_565 uses 2 bytes per pixel and IN_SAMPLE_INT subsamples by powers of two. There is no
	 * placeholder.
	 */
	public static DisplayImageOptions optionsDefault = new DisplayImageOptions.Builder().cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true)
			.build();
	/**
	 * Like the default, but shows the image_def colour while loading and for empty URIs.
	 */
	public static DisplayImageOptions optionsHeadRound = new DisplayImageOptions.Builder().cacheInMemory(true)
			.showImageForEmptyUri(R.color.image_def)
			.showImageOnLoading(R.color.image_def)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true)
			.build();
	/**
	 * Same settings as optionsHeadRound. It is also returned for op_pic_box_one and
	 * op_pic_box_big.
	 */
	public static DisplayImageOptions optionwrite = new DisplayImageOptions.Builder().cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageOnLoading(R.color.image_def)
			.considerExifParams(true)
			.showImageForEmptyUri(R.color.image_def)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true)
			.build();
	public static DisplayImageOptions optionRoundwrite = new DisplayImageOptions.Builder().cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true)
			.build();

	/**
	 * Indexed by month-1 in getMonth and by DAY_OF_WEEK-1 in getWeek, so Sunday comes first.
	 */
	public static String[] timemm = new String[]{"一月","二月","三月","四月","五月","六月","七月","八月","九月","十月","十一月","十二月"};
	public static String[] week = new String[]{"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
	/**
	 * Cuts out a region with the requested aspect ratio, centred horizontally and taken from the
	 * top. If the request is larger than the bitmap, it shrinks while keeping the ratio. Example:
	 * a 1000x600 bitmap with a 1200x400 request has ratio 3, is clamped to 1000x333, and is cut at
	 * x=0, y=0.
	 */
	public static Bitmap zoomTop(Bitmap bitmap, int cropWidth,int cropHeight) {

		Bitmap newbmp = bitmap;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			float ratio = (float) cropWidth / cropHeight;
			if (cropWidth > width) {
				cropWidth = width;
				cropHeight = (int) (cropWidth / ratio);
			}
			if (cropHeight > height) {
				cropHeight = height;
				cropWidth = (int) (cropHeight * ratio);
			}

			// Clamping can truncate a side to 0 for extreme ratios, so the input bitmap is
			// returned as is.
			if ((cropWidth == 0) || (cropHeight == 0))
				return bitmap;

			newbmp = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, 0,cropWidth, cropHeight);
		} catch (OutOfMemoryError | Exception e) {
			System.gc();
		}
		return newbmp;
	}

	/**
	 * Clamps the same way as zoomTop but also centres vertically. Example: an 800x800 bitmap with
	 * a 400x200 request is cut at x=200, y=300.
	 */
	public  static Bitmap zoomCenter(Bitmap bitmap, int cropWidth,int cropHeight) {

		Bitmap newbmp = bitmap;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			float ratio = (float)cropWidth/cropHeight;
			if (cropWidth > width) {
				cropWidth = width;
				cropHeight = (int) (cropWidth / ratio);
			}
			if (cropHeight > height) {
				cropHeight = height;
				cropWidth = (int) (cropHeight * ratio);
			}

			if ((cropWidth == 0) || (cropHeight == 0))
				return bitmap;

			newbmp = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,cropWidth, cropHeight);
		} catch (OutOfMemoryError | Exception e) {
			System.gc();
		}
		return newbmp;
	}
	@Override
	public Object fix(Object value, String tag) {
		// A null value, an empty tag or an unknown tag passes through unchanged.
		if(value==null||TextUtils.isEmpty(tag)){
			return value;
		}
		if(tag.startsWith("op_")){
			value=value.toString();
		}else if(neartime.equals(tag)){
			try {
				// The server sends seconds, so they are multiplied to milliseconds. A parse
				// failure leaves the value untouched, as in the other parsing branches.
				value=converTime(Long.parseLong(value.toString())*1000);
			}catch (Exception e){

			}
		}else if(time_yymm.equals(tag)){
			try {
				value=getStandardTime(Long.parseLong(value.toString())*1000,"yyyy-MM-dd");
			}catch (Exception e){

			}
		}else if(time_yymmddhh.equals(tag)){
			try {
				value=getStandardTime(Long.parseLong(value.toString())*1000,"yy/MM/dd HH:mm");
			}catch (Exception e){

			}
		}else if(text_money.equals(tag)){
			value="¥"+value;
		}else if(text_click.equals(tag)){
			value=value+"人气";
		}else if(text_click_k.equals(tag)){
			try {
				// A non-integer value, such as "1.2", fails to parse and stays as it is.
				value=numToK(Integer.parseInt(value.toString()));
			}catch (Exception e){

			}
		}
		return value;
	}

	/**
	 * Truncates rather than rounds to one decimal of thousands. Example: 1560 gives 1.56, tenths
	 * is 15, and the result is "1.5k". 2000 gives "2.0k". Values below 1000, negatives included,
	 * stay plain digits.
	 */
	public String numToK(int r){
		String text="";
		if(r<1000){
			text = r+"";
		}else{
			float k = r/1000f;
			int tenths = (int) (k * 10);
			k = tenths/10f;
			if(k == 1f){
				k = 1.0f;
			}
			text = k+"";
			text = text+"k";
		}
		return text;
	}

	// 按指定格式将时间戳转为字符串
	@SuppressLint("SimpleDateFormat")
	public static String getStandardTime(long timestamp,String sformat) {
		// Timestamps under 100000 ms, 0 included, give an empty string, so unset times show blank.
		if (timestamp < 100000) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(sformat);
		Date d1 = new Date(timestamp);
		return sdf.format(d1);
	}

	// 将时间戳转为代表"距现在多久之前"的字符串
	public static String converTime(long timestamp) {
		// Measures elapsed seconds and picks a label by threshold. Example: 5400 s gives "1小时前",
		// 700 s gives "11分钟前", and 600 s or less, or a future time, gives "刚刚". Past 4 days, the
		// full date is shown.
		long s = (System.currentTimeMillis() - timestamp) / 1000;

		String timeStr = null;
		if (s > 3600 * 24 * 4) {// 4天以上
			timeStr = getStandardTime(timestamp,"yyyy-MM-dd");
		} else if (s > 3600 * 24 * 3) {
			timeStr = "3天前";
		} else if (s > 3600 * 24 * 2) {
			timeStr = "2天前";
		} else if (s > 3600 * 24) {// 1天以上
			timeStr = "昨天  " + getStandardTime(timestamp,"HH:mm");
		} else if (s > 3600) {// 1小时以上
			timeStr = s / 3600 + "小时前";
		} else if (s > 60 * 10) {// 10分钟以上
			timeStr = s / 60 + "分钟前";
		} else {
			timeStr = "刚刚";
		}
		return timeStr;
	}




	/**
	 * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, which matches the week array after
	 * subtracting 1.
	 */
	public static String getWeek(Date time){

		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		int dayForWeek = cal.get(Calendar.DAY_OF_WEEK);
		return week[dayForWeek-1];
	}

	/**
	 * Expects 1 to 12. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMonth(int month){
		return timemm[month-1];
	}
	@Override
	public DisplayImageOptions imageOptions(String tag) {
		if(op_headround.equals(tag)){
			return  optionsHeadRound;
		}else if(op_write.equals(tag)){
			return optionwrite;
		}else if(op_round_write.equals(tag)){
			return optionRoundwrite;
		}else if("op_pic_box_one".equals(tag)){
			return optionwrite;
		}else if("op_pic_box_big".equals(tag)){
			return optionwrite;
		}
		return optionsDefault;
	}

}
