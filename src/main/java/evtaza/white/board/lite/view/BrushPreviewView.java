/*
 * A square view that previews a brush as a centred circle with the stored colour, alpha and stroke
 * width, inside a one-pixel white rim. The constructors turn the drawing cache on so that
 * onTouchEvent can sample the view's own rendered pixels. A tap inside either of two rings, whose
 * radii match the rings ColorSelectorView paints, copies that pixel's colour into the preview.
 * Setters only store values, so callers must invalidate to redraw.
 */
package evtaza.white.board.lite.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import evtaza.white.board.model.PaintModelObject;

public class BrushPreviewView extends View
{
	private int mColor		= Color.GRAY;
	private float mWidth	;
	private int mAlpha		;
	
	public BrushPreviewView(Context context)
	{
		super(context);
		this.setDrawingCacheEnabled(true);
	}
	
	public BrushPreviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setDrawingCacheEnabled(true);
	}
	
	public BrushPreviewView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setDrawingCacheEnabled(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		int widthC = getWidth();
		int heightC= getHeight();
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor(Color.WHITE);
		// The white circle is one pixel wider than the brush circle drawn over it, which leaves a
		// one-pixel rim; width 20 gives radii 11 and 10.
		canvas.drawCircle(widthC / 2, heightC / 2, 1 + mWidth / 2, paint);
		paint.setAlpha(0);
		canvas.drawCircle(widthC / 2, heightC / 2, mWidth / 2, paint);
		paint.setColor(mColor);
		// setColor replaces the whole ARGB value including alpha, so the brush alpha must be
		// applied after it.
		paint.setAlpha(mAlpha);		
		canvas.drawCircle(widthC / 2, heightC / 2, mWidth / 2, paint);	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean eventConsumed = false;
		float x = event.getX();
		float y = event.getY();

		int widthCenter  = this.getWidth() / 2;
		// Ring radii as fractions of the width: for 320 px, the outer ring runs from 110 to 160
		// and the inner ring from 55 to 80.
		int widthLv1	= this.getWidth() * 11 / 32;
		int widthLv2	= this.getWidth() / 4;
		int widthLv3	= this.getWidth() * 11 / 64;		
		
		if (x < 0 || x > this.getWidth() || y < 0 || y > this.getHeight())
		{
			// outside of view
			eventConsumed = false;
		}
		else 
		{
			eventConsumed = true;
			float fDistance = Math.abs(widthCenter - x);
			// The vertical offset is also measured from widthCenter, so the hit test assumes a
			// square view.
			float fHeight = Math.abs(widthCenter - y);
			
			// Squared distances avoid a square root: a tap 120 px from the centre of a 320 px view
			// lies between 110 and 160 and hits the outer ring.
			if((fDistance * fDistance + fHeight * fHeight < widthCenter * widthCenter 
					&& fDistance * fDistance + fHeight * fHeight > widthLv1 * widthLv1) 
					|| (fDistance * fDistance + fHeight * fHeight < widthLv2 * widthLv2 
							&& fDistance * fDistance + fHeight * fHeight > widthLv3 * widthLv3))
			{
				Bitmap bitmap	= this.getDrawingCache();
				int pixel		= bitmap.getPixel((int) x, (int) y);
				// Where this view draws nothing the pixel is transparent, and the colour is kept.
				if (Color.alpha(pixel) != 0)
					mColor		= pixel;
				
				this.invalidate();
			}
		}
		// Taps outside the bounds return false so the event passes on; any tap inside is consumed,
		// even one that misses both rings.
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
	
	public float getStrokeWidth()
	{
		return mWidth;
	}
	
	public void setStrokeWidth(float width)
	{
		mWidth = width;
	}
	
	/**
	 * The stored 0–255 brush alpha. It is not View.getAlpha, which the framework reads as the view's
	 * 0–1 opacity.
	 */
	public float getBrushAlpha()
	{
		return mAlpha;
	}
	
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
	}	
	
	public void setPaintObject(int color, int alpha, float width)
	{
		mColor = color;
		mAlpha = alpha;
		mWidth = width;
	}
	
	public void setPaintObject(PaintModelObject paintObject)
	{
		mColor = paintObject.getColor();
		mAlpha = paintObject.getAlpha();
		mWidth = paintObject.getStrokeWidth();
	}
}
