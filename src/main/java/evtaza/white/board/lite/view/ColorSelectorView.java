/*
 * Draws a colour wheel in layers: a hue sweep over the whole bounds, then a black disc at 11/32 of
 * the width that leaves only an outer hue ring. Over that come a white-to-black sweep on the
 * central three-fifths, a black disc at 11/64 that leaves an inner grey ring, and a disc of the
 * current colour. A tap inside either ring reads the rendered pixel from the drawing cache, which
 * the constructors enable, and makes it the current colour.
 */
package evtaza.white.board.lite.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSelectorView extends View
{

	private int mColor		= Color.GRAY;
	private float mSize		;
	private int mAlpha		;

	public ColorSelectorView(Context context)
	{
		super(context);
		this.setDrawingCacheEnabled(true);
	}

	public ColorSelectorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setDrawingCacheEnabled(true);
	}
	
	public ColorSelectorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setDrawingCacheEnabled(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int widthC = getWidth();
		int heightC= getHeight();
		Rect colorRect = new Rect(0, 0 , widthC, heightC);
		
	    /* create gradient picture here. */
	    Paint paint = new Paint();
	    paint.setAntiAlias( true );

	    /* set color gradient */
	    GradientDrawable colorGradientDrawable = new GradientDrawable(
	    		GradientDrawable.Orientation.TR_BL,
	    		new int[]{0xFFFFFF77, Color.YELLOW, Color.GREEN,
	    		Color.CYAN, 0xFF0077FF, Color.BLUE,
	    		Color.MAGENTA, Color.RED, 0xFFFFFF77});
	    colorGradientDrawable.setBounds( colorRect );
	    colorGradientDrawable.setShape( GradientDrawable.OVAL );
	    colorGradientDrawable.setGradientRadius( (float) (120 * Math.sqrt(2.0)));
	    colorGradientDrawable.setGradientType( GradientDrawable.SWEEP_GRADIENT );
	    setCornerRadii(colorGradientDrawable, 0, widthC/2, heightC/2, 0);
	    colorGradientDrawable.draw(canvas);

	    /* draw circle for border */
	    canvas.drawCircle(widthC / 2, heightC / 2, widthC * 11 / 32, paint);
	    
	    // The grey gradient spans from a fifth to four fifths of each side, a radius of 0.3 of the
	    // width, so its visible ring runs from 11/64 out to 0.3; the touch test accepts only 11/64
	    // to 1/4 of it.
	    Rect colorRect1 = new Rect(widthC/5, heightC/5 , widthC*4/5, heightC*4/5);
	    /* set white to black gradient */
	    GradientDrawable whiteBlackGradientDrawable = new GradientDrawable(
	    		GradientDrawable.Orientation.TR_BL,
	    		new int[]{Color.WHITE, Color.BLACK,
	    		Color.BLACK, Color.WHITE,Color.WHITE});
	    whiteBlackGradientDrawable.setBounds( colorRect1 );
	    whiteBlackGradientDrawable.setShape( GradientDrawable.OVAL );
	    whiteBlackGradientDrawable.setGradientRadius( (float) (120 * Math.sqrt(2.0)));
	    whiteBlackGradientDrawable.setGradientType( GradientDrawable.SWEEP_GRADIENT );
	    setCornerRadii( whiteBlackGradientDrawable, 0, widthC/4, heightC/4, 0);
	    whiteBlackGradientDrawable.draw( canvas );
	    
	    canvas.drawCircle(widthC / 2, heightC / 2, widthC * 11 / 64, paint);
		paint.setColor(mColor);
		paint.setAlpha(mAlpha);
		// mSize holds the radius, which is half the size passed to setSize.
		canvas.drawCircle(widthC / 2, heightC / 2, mSize, paint);
	}
	/**
	 * Expands four corner radii into the eight x/y values GradientDrawable expects, giving each
	 * corner equal x and y radii, in the order top-left, top-right, bottom-right, bottom-left.
	 */
	private void setCornerRadii(GradientDrawable drawable, float r1, float r2, float r3, float r4)
	{
		drawable.setCornerRadii(new float[] { r1, r1, r2, r2, r3, r3, r4, r4 });
	}
	//handle touchEvent of the chart
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean eventConsumed = false;
		float x = event.getX();
		float y = event.getY();
		//get the center and the radius of the chart
		int widthCenter  = this.getWidth() / 2;
		int widthLv1	= this.getWidth() * 11 / 32;
		int widthLv2	= this.getWidth() / 4;
		int widthLv3	= this.getWidth() * 11 / 64;
		if (x < 0 || x > this.getWidth() || y < 0 || y > this.getHeight())
		{
			// outside of view
			eventConsumed = false;
		}
		else {
			eventConsumed = true;
			float fDistance = Math.abs(widthCenter - x);
			// Both offsets are measured from widthCenter, so the hit test assumes a square view.
			float fHeight = Math.abs(widthCenter - y);
			//if touched at the gradient ring or small circle
			if((fDistance * fDistance + fHeight * fHeight < widthCenter * widthCenter 
					&& fDistance * fDistance + fHeight * fHeight > widthLv1 * widthLv1) 
					|| (fDistance * fDistance + fHeight * fHeight < widthLv2 * widthLv2 
							&& fDistance * fDistance + fHeight * fHeight > widthLv3 * widthLv3))
			{
				//return a bitmap of the view
				Bitmap bitmap	= this.getDrawingCache();
				mColor			= bitmap.getPixel((int) x, (int) y);
				//draw the view immediately
				this.invalidate();
			}
		}
		return eventConsumed;
	}
	
	public int getColor()
	{
		return mColor;
	}
	
	public void setColor(int color)
	{
		mColor = color;
	}
	
	public float getSize()
	{
		return (2 * mSize);
	}
	
	public void setSize(float size)
	{
		// Stores half the size as the disc radius: setSize(20) draws a disc of radius 10, and
		// getSize then returns 20.
		mSize = 1.0f*size/2;
	}
	
	/**
	 * The stored 0–255 alpha. It is not View.getAlpha, which the framework reads as the view's 0–1
	 * opacity.
	 */
	public float getColorAlpha()
	{
		return mAlpha;
	}
	
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
	}
}
