/*
 * An ease-out curve 1 - (1 - t)^(2 * factor); with factor 3 this is 1 - (1 - t)^6, so t = 0.5 maps
 * to about 0.984.
 */
package evtaza.white.board.lite.view;

import android.view.animation.Interpolator;

class MyInterpolator implements Interpolator
{
	private float mFactor = 1;
	
	public MyInterpolator( float factor )
	{
		mFactor = factor;
	}
	
	@Override
	public float getInterpolation( float input )
	{
		return ( float )( 1 - Math.pow( 1 - input, 2 * mFactor ));
	}
}
