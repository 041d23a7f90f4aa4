package evtaza.white.board.model;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke on the board: its path and the paint it is drawn with. PaintView clears both fields
 * when the stroke is undone.
 */
public class DrawingPathObject {

	public Path path;
	public Paint paint;

	public DrawingPathObject(Path path, Paint paint) {
		this.path = path;
		this.paint = paint;
	}
}
