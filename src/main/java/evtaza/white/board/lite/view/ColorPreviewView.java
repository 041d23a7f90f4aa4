/*
 * Shows the current colour as a centred disc with a one-pixel white rim. The radius comes from the
 * color_preview_size integer resource, and the colour and alpha come from setters that do not
 * redraw.
 */
package evtaza.white.board.lite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import evtaza.white.board.lite.R;
import evtaza.white.board.model.PaintModelObject;

public class ColorPreviewView extends View
{
	private int mColor		= Color.GRAY;
	private int mAlpha		= 255;
	private float mWidth	= 10.0f;

	public ColorPreviewView(Context context)
	{
		super(context);
	}

	public ColorPreviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ColorPreviewView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		int widthC = getWidth();
		int heightC= getHeight();
		
		int width = getResources().getInteger(R.integer.color_preview_size);
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor(Color.WHITE);
		canvas.drawCircle(widthC / 2, heightC / 2, 1 + width, paint);
		
		paint.setAlpha(0);
		canvas.drawCircle(widthC / 2, heightC / 2, width, paint);
		paint.setColor(mColor);
		// Alpha is set after setColor because setColor overwrites it with the colour's own alpha.
		paint.setAlpha(mAlpha);
		canvas.drawCircle(widthC / 2, heightC / 2, width, paint);
	}
	
	public int getColor()
	{
		return mColor;
	}
	
	public void setColor(int color)
	{
		mColor = color;
	}
	
	/**
	 * Returns the stored 0–255 value, 255 by default, in place of View's 0–1 opacity.
	 */
	@Override
	public float getAlpha()
	{
		return mAlpha;
	}
	
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
	}
	
	public float getStrokeWidth()
	{
		return mWidth;
	}
	
	public void setStrokeWidth(float width)
	{
		mWidth = width;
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
