/*
 * A hint overlay that dims the view with translucent black and writes the tap_here_to_draw string.
 * The text uses a font loaded from the app assets by each constructor and is drawn white over a
 * black copy offset by two pixels.
 */
package evtaza.white.board.lite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import evtaza.white.board.lite.R;

public class CustomizedTextView extends View
{
	private Typeface mFace;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public CustomizedTextView(Context context)
	{
		super(context);
		mFace	= Typeface.createFromAsset(getContext().getAssets(), "fonts/marker_felt.ttc");
		mPaint.setTextSize(getResources().getDimension(R.dimen.tap_here_to_draw_size));
	}

	public CustomizedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mFace	= Typeface.createFromAsset(getContext().getAssets(), "fonts/marker_felt.ttc");
		mPaint.setTextSize(getResources().getDimension(R.dimen.tap_here_to_draw_size));
	}

	public CustomizedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mFace	= Typeface.createFromAsset(getContext().getAssets(), "fonts/marker_felt.ttc");
		mPaint.setTextSize(getResources().getDimension(R.dimen.tap_here_to_draw_size));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int widthC = getWidth();
		int heightC= getHeight();
		
		Paint p = new Paint();		
		p.setColor(Color.BLACK);
		p.setAlpha(85);
		// A point with a stroke ten times the view width covers the view in a dark layer at alpha
		// 85 of 255, about one third opacity.
		p.setStrokeWidth(widthC * 10);
		canvas.drawPoint(widthC / 2, heightC / 2, p);
		
		mPaint.setTypeface(mFace);		
		mPaint.setColor(Color.BLACK);
		
		String text = getResources().getString(R.string.tap_here_to_draw);
		
		Rect textBounds = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), textBounds);
		int textLeft = (widthC - textBounds.width()) / 2;
		// textTop is the text baseline, placed two thirds of the way down the spare height: a 300
		// by 200 view with 100 by 30 text bounds puts the text at left 100, baseline 113.
		int textTop	 = (heightC - textBounds.height()) * 2 / 3;
		
		// The shadow copy is drawn first so that the white text lands on top of it.
		canvas.drawText(text, textLeft + 2, textTop + 2, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawText(text, textLeft, textTop, mPaint);
	}
}
