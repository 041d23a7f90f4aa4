/*
 * A picker over a colour spectrum image stretched to display width by view height, with a marker
 * disc at (mX, mY) filled with the picked colour. A tap inside the bounds reads that pixel from
 * the drawing cache and moves the marker there. When the context is a PaintActivity, the tap also
 * reports the position and then the colour to it. setPaintObject restores the marker and colour
 * from a saved model.
 */
package evtaza.white.board.lite.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import evtaza.white.board.lite.PaintActivity;
import evtaza.white.board.lite.R;
import evtaza.white.board.model.PaintModelObject;

public class ColorSpectrumView extends View
{
	private int mnColor = Color.GRAY;
	private int mnViewWidth = 0;	
	private int mnViewHeight = 0;
	private int mX;
	private int mY;
	private Context mContext;

	public ColorSpectrumView(Context context)
	{
		super(context);
		this.setDrawingCacheEnabled(true);
		mContext 	= context;
		// The context must be an Activity or the cast throws. getHeight is still 0 during
		// construction, so the marker starts at half the display width and at y 0.
		mnViewWidth	= ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		mnViewHeight= this.getHeight();
		mX			= mnViewWidth/2;
		mY			= mnViewHeight/2;
	}

	public ColorSpectrumView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setDrawingCacheEnabled(true);
		mContext 	= context;
		mnViewWidth	= ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		mnViewHeight= this.getHeight();
		mX			= mnViewWidth/2;
		mY			= mnViewHeight/2;
	}
	
	public ColorSpectrumView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setDrawingCacheEnabled(true);	
		mContext 	= context;
		mnViewWidth	= ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		mnViewHeight= this.getHeight();
		mX			= mnViewWidth/2;
		mY			= mnViewHeight/2;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Resources res			= getResources();
		Bitmap bitmap			= BitmapFactory.decodeResource(res, R.drawable.color_spectrum);
		// The image is decoded and scaled on every draw, to display width by current view height.
		// The source is recycled once drawn: at its own size the scaled copy is the source itself.
		Bitmap drawingBitmap	= Bitmap.createScaledBitmap(bitmap, mnViewWidth,this.getHeight(),false);
		canvas.drawBitmap(drawingBitmap, 0, 0, null);
		bitmap.recycle();
		
		int width = res.getInteger(R.integer.color_preview_size);
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setColor(Color.WHITE);
		canvas.drawCircle(mX, mY, 1 + width, paint);
		paint.setAlpha(0);
		canvas.drawCircle(mX, mY, width, paint);
		paint.setColor(mnColor);
		// No alpha is set after setColor, so the marker takes the picked colour's own alpha.
		canvas.drawCircle(mX, mY, width, paint);
	}
	//handle touchEvent of the chart
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean eventConsumed = false;
		setDrawingCacheEnabled(true);
		float x = event.getX();
		float y = event.getY();
		// Unlike the other pickers, this one also rejects touches on the edge itself, which keeps
		// x and y strictly inside the view.
		if (x <= 0 || x >= this.getWidth() || y <= 0 || y >= this.getHeight())
		{
			// outside of view
			eventConsumed = false;
		}
		else 
		{
			eventConsumed = true;
						
			//return a bitmap of the view
			Bitmap bitmap	= this.getDrawingCache();
			mnColor			= bitmap.getPixel((int) x, (int) y);
			mX = (int) x;
			mY = (int) y;
			//draw the view immediately
			this.invalidate();
			
			// Position is sent before colour; a context that is not a PaintActivity gets no
			// callback.
			if (mContext instanceof PaintActivity)
			{
				((PaintActivity) mContext).updateOffsetXY(mX, mY);
				((PaintActivity) mContext).updateCurrentColor(mnColor);
			}
			
		}
		return eventConsumed;
	}	

	/**
	 * Only the marker position and colour are restored, and nothing is redrawn until the next
	 * invalidate.
	 */
	public void setPaintObject(PaintModelObject paintObject)
	{
		mX	  	= paintObject.getOffsetX();
		mY		= paintObject.getOffsetY();
		mnColor	= paintObject.getColor();
	}
}
