/*
 * A scroll view that lets a pinch gesture resize the text of its child EditText with id text.
 * Touches go first to a scale detector, which is created only on API 8 or later, and then on to
 * normal scrolling, because the wrapper reports every event as unhandled. Each scale step
 * multiplies the current text size by the gesture's factor.
 */
package com.zenrolia.secret;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.widget.EditText;
import android.widget.ScrollView;

public class TextScrollView extends ScrollView {
	private ScaleGestureDetector22 scaleGestureDetector;

	private void zoomBy(final float factor) {
		EditText et=this.findViewById(R.id.text);
		// Steps compound: 20 px times 1.1 gives 22 px, and a second step of 1.1 gives 24.2 px.
		float newsize = et.getTextSize() * factor;
		// getTextSize returns pixels, so the new size is set in pixels to keep the multiplication
		// exact.
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, newsize);
		android.util.Log.v("Secret!","Scale: "+factor+" new textsize "+newsize);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public TextScrollView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		Log.v("Secret","TextScrollView constr");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			scaleGestureDetector=new ScaleGestureDetector22(context);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v("Secret","TextScrollView.onTouchEvent");
		if(scaleGestureDetector!=null && scaleGestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Wrapper to avoid errors on < SDK 8 where ScaleGestureDetector does not exist.
	 * The scale gesture detector class is only instantiated on > SDK 7 devices.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private class ScaleGestureDetector22 {
		private final ScaleGestureDetector scaleGestureDetector;
		public ScaleGestureDetector22(Context context) {
			Log.v("Secret","Initializing scale gesture detector");
    		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		}
		public boolean onTouchEvent(MotionEvent e) {
    		scaleGestureDetector.onTouchEvent(e);
    		// Returning false always lets TextScrollView go on to super.onTouchEvent, so scrolling
    		// still works during a pinch.
    		return false;
		}
	};
	
	private class ScaleListener extends SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {

	        android.util.Log.v("Secret!","onScale: "+detector.getScaleFactor());
	    	zoomBy(detector.getScaleFactor());
	        return true;
	    }
	}
}
