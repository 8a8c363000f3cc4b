/*
 * Draws four concentric circles that grow outward, fade as they grow and wrap back to the centre.
 * A background loop bumps runtime every 20 ms and asks the UI thread to redraw.
 */
package net.duohuo.magapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.duohuo.dhroid.thread.Task;
import net.duohuo.dhroid.thread.ThreadWorker;

public class CircleRunView extends View{

	
	public CircleRunView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true); // 抗锯齿
        mPaint.setStrokeWidth(1); // 画笔像素
	}

	int runtime=10;
	
	Paint.Style style=Paint.Style.STROKE;
	public void setStyleAndColor(Paint.Style style,String color) {
		this.style = style;
		// Expects a "#rrggbb" string; the leading character is dropped so onDraw can prefix its
		// own alpha byte.
		this.mColor=color.substring(1);
	}

	String mColor="ffffff";
	Paint mPaint=new Paint();


	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		mPaint.setStyle(style);
		for (int i = 0; i < 4; i++) {
			String color=mColor;
			// Rings are spaced a fifth of the width apart and wrap at half the width. With width
			// 200, runtime 10 and minRadio 0, ring 0 has radius 50, m is 127 and the alpha is 128,
			// which gives #80ffffff.
			int radio=(runtime+getWidth()/5*(i+1))%(getWidth()/2)+minRadio;
			
			int m=(int) ((radio-minRadio)/((float)getWidth()/2)*255);
			color=Integer.toHexString(255-m)+color;
			// An alpha below 16 gives only one hex digit, so a zero is added to keep eight digits.
			if(color.length()<8){
				color= "0"+color;
			}
			color="#"+color;
			mPaint.setColor(Color.parseColor(color));
			canvas.drawCircle(getWidth()/2, getHeight()/2, radio, mPaint);

		
		}
		
		
	}
	int minRadio=0;
	public void setMinRadio(int minRadio){
		this.minRadio=minRadio;
		
	}
	
	
	// Read by the background loop; each start numbers its loop so that a quick stop and start
	// leaves only the new one running.
	volatile boolean isrun=false;
	volatile int runid=0;
	
	public void start(){
		if(!isrun){
			isrun=true;
			final int id=++runid;
		ThreadWorker.execuse(false,new Task(getContext()) {
			
			@Override
			public void doInBackground() {
				super.doInBackground();
				while(isrun&&id==runid){
					runtime++;
					 // Code 1 reaches doInUI, which invalidates the view so onDraw picks up the
					 // new runtime.
					 this.transfer(null, 1);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void doInUI(Object transfer, Integer what) {
				if(what==1){
					
					invalidate();
				}
			}
			
		});
		}
	}
	
	public void stop(){
		isrun=false;
	}
}
