/*
 * Shows an image with a two-stage reveal. open grows a circular clip from the view's centre, then
 * a translate animation slides the image up by its own height and hides the view. onMeasure
 * supplies the centre and the final radius, and onDraw advances the circle each frame by
 * invalidating itself again. An animation listener then moves the status through closing to
 * closed, and the image is drawn only while the status is not closed.
 */
package com.telnoto.puntoevo.signal_detection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class MaskedImageView extends ImageView {

	private Path mMask;
	private float mRadius, mX, mY, mMaxRadius;
	
	private int mAnimDuration = 2000;
	/**
	 * Starts as STATUS_CLOSED in every constructor, so nothing is drawn until open is called.
	 */
	private int mStatus;
	Interpolator lp;
	private long mStartTime;
	
	private static final int STATUS_OPENING = 0;
	private static final int STATUS_CLOSING = 1;
	private static final int STATUS_OPEN = 2;
	private static final int STATUS_CLOSED = 3;

	public MaskedImageView(Context context) {
		super(context);
		mStatus = STATUS_CLOSED;
		init();
	}

	public MaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStatus = STATUS_CLOSED;
		init();
	}

	public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mStatus = STATUS_CLOSED;
		init();
	}
	
	private void init() {
		lp = new LinearInterpolator();
		mMask = new Path();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec),
			h = MeasureSpec.getSize(heightMeasureSpec);
		// For a 480x800 view the centre is (240, 400) and the circle grows to a radius of 400,
		// half the larger side.
		mMaxRadius = Math.max(w, h) / 2f;
		mX = w / 2;
		mY = h / 2;
		mRadius = w / 5;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Clip do círculo ao fazer a entrada
		if(mStatus == STATUS_OPENING) {
			mMask.reset();
			mMask.addCircle(mX, mY, mRadius, Path.Direction.CCW);
			canvas.clipPath(mMask);
		}
		
		// Desenha a imagem
		if(mStatus != STATUS_CLOSED) {
			super.onDraw(canvas);
		}
		
		// Cálc. click radius - sóo na entrada
		if(mStatus == STATUS_OPENING) {
			// open sets mStartTime to -1, so the clock starts on the first drawn frame rather than
			// when open was called.
			if (mStartTime == -1) {
				mStartTime = SystemClock.uptimeMillis();
			}
			
			long delayedTime = SystemClock.uptimeMillis() - mStartTime;
			// Once the opening half has elapsed, the slide-out starts with the same duration. The
			// status is then OPEN until the listener reports the animation start and switches it
			// to CLOSING.
			if (delayedTime >= mAnimDuration) {
				if(mStatus == STATUS_OPENING) {
					close(mAnimDuration);
					mStatus = STATUS_OPEN;
				}
			} else {
				// With open(2000) each half lasts 1000 ms, so at 500 ms a linear interpolator
				// gives a radius of 400 * 0.5 = 200 for the view above. postInvalidate requests
				// the next frame.
				mRadius = mMaxRadius * lp.getInterpolation((float)delayedTime / mAnimDuration);
				postInvalidate();				
			}
		}
	}
	
	public void open(int duration) {
		mStartTime = -1;
		mRadius = 0;
		mStatus = STATUS_OPENING;
		mAnimDuration = duration / 2;
		
		postInvalidate();
	}
	
	public void close(int duration) {
		AnimationSet animationSet = new FastAnimationSet();
		animationSet.setInterpolator(lp);
		animationSet.addAnimation(new FastTranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f));
		animationSet.setDuration(duration);
		animationSet.setAnimationListener(mAnimListener);
	    startAnimation(animationSet);
	}
	
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
		@Override public void onAnimationStart(Animation animation) {
			mStatus = STATUS_CLOSING;
		}
		
		@Override public void onAnimationRepeat(Animation animation) {
		}
		
		@Override public void onAnimationEnd(Animation animation) {
			mStatus = STATUS_CLOSED;
			setVisibility(GONE);
		}
	};
	
	public void setInterpolator (Interpolator interpolator) {
		if(interpolator == null) {
			lp = new LinearInterpolator();	
		}
		else {
			lp = interpolator;
		}
	}
	
	public boolean isOpen() {
		return mStatus == STATUS_OPEN;
	}
	
    /**
     * Both helper classes tell the animation framework that the transformation matrix changes but
     * the view's bounds do not.
     */
    private static class FastTranslateAnimation extends TranslateAnimation {
        
        public FastTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
                int fromYType, float fromYValue, int toYType, float toYValue) {
            super(fromXType, fromXValue, toXType, toXValue,fromYType, fromYValue, toYType, toYValue);
        }
        
        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
        
        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

	private static class FastAnimationSet extends AnimationSet {
		
		FastAnimationSet() {
			super(false);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}
		
		@Override
		public boolean willChangeBounds() {
			return false;
			
		}
	
	}	
}
