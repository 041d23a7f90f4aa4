/*
 * A timed animation that scales uniformly about a fixed centre and fades alpha at the same time.
 * It goes from the start values to the end ones, or back when direction is false. Timing follows
 * the steep ease-out of MyInterpolator(3).
 */
package evtaza.white.board.lite.view;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ZoomAnimation extends Animation
{
	private float mfScaleFrom;
	private float mfScaleTo;
	private float mfTransFrom;
	private float mfTransTo;
	private int mCenterX;
	private int mCenterY;
	private boolean mbDirection;
	
	public ZoomAnimation( float scaleFrom, float scaleTo, float transFrom, float transTo, int centerX, int centerY, boolean direction, 
			int duration, boolean fillBefore, boolean fillAfter)
	{
		mfScaleFrom	= scaleFrom;
		mfScaleTo	= scaleTo;
		mfTransFrom	= transFrom;
		mfTransTo	= transTo;
		mCenterX	= centerX;
		mCenterY	= centerY;
		mbDirection = direction;
		setDuration( duration );
		setFillAfter( fillAfter );
		setFillBefore( fillBefore );
		setInterpolator(new MyInterpolator(3.0f));
	}
	
	@Override
	protected void applyTransformation( float interpolatedTime, Transformation t )
	{
		if (!mbDirection)
		{
			// Mirroring time plays the animation backwards: for a scale from 1 to 2, time 0.25
			// gives 1.75 instead of 1.25.
			interpolatedTime = 1.0f - interpolatedTime; 
		}
		float sx = mfScaleFrom + ( mfScaleTo - mfScaleFrom ) * interpolatedTime;
		float sy = mfScaleFrom + ( mfScaleTo - mfScaleFrom ) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		// setScale resets the transformation matrix to this scale about the stored centre.
		matrix.setScale(sx, sy, mCenterX, mCenterY);
		t.setAlpha( mfTransFrom + (mfTransTo - mfTransFrom) * interpolatedTime);
	}
}
