package net.duohuo.magapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import net.duohuo.forums.haianw.R;

public class ClockView extends View{

	
	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true); // 抗锯齿
        mPaint.setStrokeWidth(1); // 画笔像素
        colorBg=getResources().getColor(R.color.link);
		colorPinter=Color.parseColor("#FFFFFF");
	}

	
	int colorBg=0;
	int colorPinter=0;
	
	int currMinDegree;
	int currHourDegree;
	
	int hourDegree;
	int minDegree;
	Paint mPaint=new Paint();


	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		float h=getHeight()-getPaddingTop()-getPaddingBottom();
		mPaint.setColor(colorBg);

		RectF oval = new RectF(getPaddingLeft(),getPaddingTop(), getPaddingLeft()+h, getPaddingTop()+h);// 设置个新的长方形

		mPaint.setStyle(Paint.Style.FILL);//实心

		canvas.drawOval(oval, mPaint);
		
		mPaint.setColor(colorPinter);
		mPaint.setStrokeWidth(2);
		
		// Angle 0 points to 3 o'clock and grows clockwise because y points down. The minute hand
		// is 80% of the radius and the hour hand 65%. Both start at the face's centre (cx, cy).
		float cx=getPaddingLeft()+h/2, cy=getPaddingTop()+h/2;
		canvas.drawLine(cx, cy, (float) (cx+h/2*0.8*Math.cos(currMinDegree*Math.PI/180)), (float) (cy+h/2*0.8*Math.sin(currMinDegree*Math.PI/180)), mPaint);
		
		canvas.drawLine(cx, cy, (float) (cx+h/2*0.65*Math.cos(currHourDegree*Math.PI/180)), (float) (cy+h/2*0.65*Math.sin(currHourDegree*Math.PI/180)), mPaint);
		
	}

	Timer timer;
	Handler handler=new Handler();
		public void setTime(int h,int m){
		
			 // Minute 0 gives -90, wrapped to 270, which points straight up. 9:30 gives an hour
			 // angle of 180+15=195.
			 minDegree=(m-15)*6<0?(m-15)*6+360:(m-15)*6;
			 hourDegree=((h%12)-3)*30+m/2<0?((h%12)-3)*30+m/2+360:((h%12)-3)*30+m/2;
			 //从0开始到指定区域
			if(minDegree<currMinDegree) minDegree+=360;
			if(hourDegree<currHourDegree) hourDegree+=360;
			
			
			// Only one timer runs at a time; calling again while it runs only changes the targets.
			if(timer==null){
				timer=new Timer();
				// Starts after 1 s, then every 10 ms posts to the main thread, where the hands
				// step 6 and 3 degrees.
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								currMinDegree=currMinDegree+6;
								currHourDegree=currHourDegree+3;
								// The minute target is checked only once the hour hand has passed
								// its own; the hour hand waits on its target, and both wrap below
								// 360 when the minute hand is there too.
								if(currHourDegree>hourDegree){
									currHourDegree=hourDegree;
									if(currMinDegree>minDegree){
										currMinDegree=minDegree%360;
										currHourDegree=hourDegree%360;
										if(timer!=null){
										timer.cancel();
										timer=null;
										}
									}
								}
								invalidate();
							}
						});
						
					}
				}, 1000, 10);
			}
		
		
	}
	
}
