package evtaza.white.board.model;

import android.graphics.Color;

/**
 * The brush the person has chosen: colour, alpha (0-255), stroke width and the point picked on the
 * colour spectrum. The defaults are those of BitmapHelper.createPaint().
 */
public class PaintModelObject {

	private int mColor = Color.BLACK;
	private int mAlpha = 255;
	private float mStrokeWidth = 20;
	private int mOffsetX;
	private int mOffsetY;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getAlpha() {
		return mAlpha;
	}

	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	public int getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetX(int offsetX) {
		mOffsetX = offsetX;
	}

	public int getOffsetY() {
		return mOffsetY;
	}

	public void setOffsetY(int offsetY) {
		mOffsetY = offsetY;
	}
}
