/*
 * Implements a whiteboard view. Touches become smoothed strokes, each a Path with its own Paint,
 * kept in an undo list that onDraw paints over a base bitmap. A finished stroke is also drawn into
 * a second bitmap, which getBitmap and save return. Once the list holds more than UNDO_LIMITATION
 * strokes, the oldest is painted into the base bitmap and leaves the list, and undo rebuilds the
 * second bitmap from the base and the strokes left. onTouchEvent drives startDraw, draw and
 * endDraw, and when the host is a PaintActivity in mode 1 each step is also sent as a text
 * message, while addReceivedPaintObject parses such messages and runs the same start, extend and
 * commit steps for the peer's strokes in the same list. mnLocalPosition and mnRemotePosition mark
 * the stroke each side is drawing, so both can grow at once and must be moved down whenever an
 * earlier entry is removed.
 */
package evtaza.white.board.lite.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import evtaza.white.board.lite.PaintActivity;
import evtaza.white.board.lite.R;
import evtaza.white.board.lite.util.BitmapHelper;
import evtaza.white.board.model.DrawingPathObject;
import evtaza.white.board.model.PaintModelObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PaintView extends View{

    private final static String TAG = "PaintView";
    
    /**
     * Must be an Activity, since the constructors and the resolution helpers cast it; when it is a
     * PaintActivity it also supplies the mode and sends outgoing strokes.
     */
    private Context mContext = null;
    private final int UNDO_LIMITATION = 10;            //Limit how many steps can go back thus save memory resource.
    /**
     * 0, 1 and 2 are also the state numbers written into outgoing messages and read back from
     * incoming ones, so both ends must use the same values.
     */
    private final int START_STATE = 0;
    private final int DRAW_STATE = 1;
    private final int END_STATE = 2;                                
    /**
     * A local move must travel at least this many pixels along x or along y from the last accepted
     * point to extend the stroke.
     */
    private final float TOUCH_TOLERANCE = 4;          
    /**
     * Last accepted local touch point: it is the control point of the next curve segment and the
     * end point sent with the stroke's end.
     */
    private float mX, mY;                                 
    /**
     * Strokes pushed out of the undo list are painted here too, so they stay visible after leaving
     * the list.
     */
    private Bitmap mBaseBitmap;                        //Including Empty bitmap or loaded image bitmap     
    private Bitmap mDrawingBitmap;                     //Store everything that been drawn      
    private Canvas mBaseCanvas;                        //Draws onto mBaseBitmap        
    private Canvas mDrawingCanvas;                    //Draws onto mDrawingBitmap   
    private Paint mPaint;                              
    /**
     * Strokes that can still be undone, oldest first; local and remote strokes share this one
     * list.
     */
    private CustomedStack<DrawingPathObject> mPaintObjectList;
    
    /**
     * State of the last remote message applied; starting at END_STATE makes a DRAW that arrives
     * first begin a new stroke.
     */
    private int mnCurrentRemoteState = END_STATE;
    /**
     * Index of the local stroke under way; the eviction and undo code lowers it when an entry at
     * or before it is removed, and retrieveLastLocal clamps it into range.
     */
    private int mnLocalPosition = 0;
    /**
     * Index of the remote stroke under way, read through retrieveLastRemote and kept in step the
     * same way.
     */
    private int mnRemotePosition = 0;
    /**
     * Last remote point, used as the control point of the next remote curve segment.
     */
    private float mRemoteX;
    private float mRemoteY;
    
    /**
     * onTouchEvent ignores touches while this is false; it starts false and only setActive changes
     * it.
     */
    private boolean mbIsActive = false;
    private boolean mbIsDone = false;
    private boolean mbIsDrawing = false;                //A local stroke of the current touch is under way
    /**
     * Board size, taken from the display; the blank layers made by initializePaintView have this
     * size.
     */
    private int mnWhiteboardWidth = 0;
    private int mnWhiteboardHeight = 0;
    
    /**
     * Each constructor needs an Activity context for the display size and builds a blank board
     * with a new default Paint.
     */
    public PaintView(Context context) {
        super(context);
        mContext = context;
        mnWhiteboardWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        mnWhiteboardHeight = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
        mbIsActive = false;
        initializePaintView(true);
    }        
    
    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mnWhiteboardWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        mnWhiteboardHeight = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
        mbIsActive = false;
        initializePaintView(true);
    }       
    
    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mnWhiteboardWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        mnWhiteboardHeight = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
        mbIsActive = false;
        initializePaintView(true);
    }       
    
    /**
     * Gives a blank board with no strokes or image while keeping the current colour, width and
     * alpha, because mPaint is not rebuilt.
     */
    public void startOver() {       
        initializePaintView(false); 
    }   
    
    /**
     * The returned canvas is replaced by startOver, setImage and undo, so a reference kept across
     * those calls no longer draws into the current drawing layer.
     */
    public Canvas getCanvas() { 
        return mDrawingCanvas;  
    }   
    
    public Paint getPaint() {   
        return mPaint;  
    }   
    
    public boolean isActive() { 
        return mbIsActive;  
    }   
    
    public void setActive(boolean b) {  
        mbIsActive = b; 
    }   
    
    public void setDone(boolean b) {    
        mbIsDone = b;    
    }           
    
    public float getBrushStrokeWidth() {    
        return mPaint.getStrokeWidth(); 
    }                
    
    /**
     * Overrides View.getAlpha with the brush alpha, 0 to 255, not the view's own opacity.
     */
    @Override
    public float getAlpha() {           
        return mPaint.getAlpha();               
    }   
    
    public void setColor(int color) {   
        mPaint.setColor(color); 
    }   
    
    public int getColor() { 
        return mPaint.getColor();   
    }   
    
    public void setStrokeWidth(float w) {   
        mPaint.setStrokeWidth(w);   
    }   
    
    public void setAlpha(int a) {   
        mPaint.setAlpha(a); 
    }               
    
    /**
     * Returns the live list, not a copy, so changes made through it change what onDraw paints and
     * what undo removes.
     */
    public CustomedStack<DrawingPathObject> getPaintObjectList() {
        return mPaintObjectList;
    }
    
    //Called from methods above with boolean value which indicate whether need to initialize mPaint which
    //stores the current color, stroke width and opacity info. There's no need to reinitialize mPaint if the method
    //is called from startOver()    
    private void initializePaintView(boolean isUsedForBrandNew) {
        try {
            // The list must exist before resetPaintView, which calls isEmpty on it; a new list
            // also drops every old stroke.
            mPaintObjectList = new CustomedStack<DrawingPathObject>();
            resetPaintView();
            // A blank display-sized bitmap is copied into both layers so they start identical, and
            // the temporary is then recycled.
            Bitmap bitmap = Bitmap.createBitmap(mnWhiteboardWidth, mnWhiteboardHeight, Bitmap.Config.ARGB_8888);                                                               
            mBaseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            mDrawingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            mBaseCanvas = new Canvas(mBaseBitmap);              
            mDrawingCanvas = new Canvas(mDrawingBitmap);        
            // A white point with a stroke width of five board widths, placed at the centre, paints
            // both layers white around it.
            Paint p = BitmapHelper.createPaint(Color.WHITE, mnWhiteboardWidth * 5, 255);
            mBaseCanvas.drawPoint(mnWhiteboardWidth / 2, mnWhiteboardHeight / 2, p);            
            mDrawingCanvas.drawPoint(mnWhiteboardWidth / 2, mnWhiteboardHeight / 2, p); 

            if(isUsedForBrandNew)
                mPaint = BitmapHelper.createPaint();                        
        } 
        catch (Exception e) {

        }
    }   
    
    // Loads an image from a file, scaled down to fit the configured view size.
    public void setImage(String filename) {     
        try {
            if (filename != "") {
                Resources res = getResources();
                // The view size comes from resources, not the display, so a loaded picture can be
                // smaller than the board; strokes are then kept inside the picture by the bounds
                // checks in startDraw and draw, which use the base layer's size.
                int viewWidth = res.getInteger(R.integer.paint_view_width);
                int viewHeight = res.getInteger(R.integer.paint_view_height);
                BitmapHelper.setImageSize(viewWidth, viewHeight);
                Bitmap bitmapToLoad = BitmapHelper.decodeImage(filename);
                // A picture that does not decode is null: getWidth throws before the board is reset.
                int bitmapWidth = bitmapToLoad.getWidth();               
                int bitmapHeight = bitmapToLoad.getHeight();             
                int targetWidth;
                int targetHeight;
                // A picture smaller than the view on both sides keeps its size; otherwise it is
                // scaled by the smaller ratio, keeping its shape, with the other side truncated.
                // For a 480x800 view, 960x1200 gives ratios 0.5 and 0.667, so 480x600, and
                // 300x1600 gives 1.6 and 0.5, so 150x800.
                if(bitmapWidth < viewWidth && bitmapHeight < viewHeight) {
                    targetWidth = bitmapWidth;
                    targetHeight = bitmapHeight;
                }
                else {
                    //widthRatio < heightRatio, choose widthRatio
                    float widthRatio = viewWidth * 1f / bitmapWidth;
                    float heightRatio = viewHeight * 1f / bitmapHeight;
                    if(widthRatio < heightRatio) {
                        targetWidth = viewWidth;
                        targetHeight = (int)(bitmapHeight * widthRatio);
                    }                
                    //heightRatio < widthRatio, choose heightRatio   
                    else {
                        targetHeight = viewHeight;
                        targetWidth = (int)(bitmapWidth * heightRatio);  
                    }
                }

                // Resetting drops every stroke and recycles both old layers; the two new layers
                // are copies of the scaled picture.
                resetPaintView();
                // A mutable copy: a picture kept at its size comes back as the decoded bitmap itself,
                // which is recycled below and cannot back a Canvas.
                mBaseBitmap = Bitmap.createScaledBitmap(bitmapToLoad, targetWidth, targetHeight, false)
                        .copy(Bitmap.Config.ARGB_8888, true);
                mDrawingBitmap = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmapToLoad.recycle();
                mBaseCanvas = new Canvas(mBaseBitmap);        
                mDrawingCanvas = new Canvas(mDrawingBitmap);
            }
        } 
        catch (Exception e) {

        }
        // Runs even when nothing was loaded, so the view just redraws its current state.
        invalidate();  
    }                                   
    
    /**
     * Takes over the given bitmap: it is copied into both layers and then recycled, so the caller
     * must not use it afterwards. Every stroke is dropped.
     */
    public void setImage(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                resetPaintView();
                mBaseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true); 
                mDrawingBitmap = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);  
                bitmap.recycle(); 
                mBaseCanvas = new Canvas(mBaseBitmap); 
                mDrawingCanvas = new Canvas(mDrawingBitmap); 
            } 
            catch (Exception e) {           
                
            }
        }
        invalidate();
    }         
    
    /**
     * Only recycles and clears, leaving the positions as they are; callers must set new bitmaps
     * and canvases before the view draws again, as each caller in this class does.
     */
    public void resetPaintView() {    
        if (mBaseBitmap != null) {
            mBaseBitmap.recycle();                                                             
        }
        if (mDrawingBitmap != null) {
            mDrawingBitmap.recycle();                                                             
        }
        if (!mPaintObjectList.isEmpty()) {
            mPaintObjectList.clear();        
        }       
        if (mBaseCanvas != null) {
            mBaseCanvas = null;
        } 
        if (mDrawingCanvas != null) {
            mDrawingCanvas = null;
        }         
    }      
        
    /**
     * Paints the base layer, then every listed stroke in list order so newer strokes lie over
     * older ones; mDrawingBitmap itself is not shown here.
     */
    @Override    
    protected synchronized void onDraw(Canvas canvas) {         
        canvas.drawBitmap(mBaseBitmap, 0, 0, null); 
        for (int i = 0; i < mPaintObjectList.size(); i++) {    
            DrawingPathObject pathObject = mPaintObjectList.get(i);   
            Path p = pathObject.path;
            Paint paint = pathObject.paint;
            canvas.drawPath(p, paint);      
        }          
    }
    
    /**
     * Base layer plus every committed stroke; undo, setImage and startOver recycle it and put a
     * new bitmap in its place, so callers should fetch it again after those calls.
     */
    public Bitmap getBitmap() { 
        return mDrawingBitmap;  
    }               
    
    /**
     * Builds one message: the sender's display size, a bar, then state, x, y, colour, alpha and
     * stroke width, each followed by a plus, for example 480x800|1+12.5+30.0+-16777216+255+4.0+.
     * The trailing plus matters because the parser reads each value up to the next plus and would
     * not find the end of the last one. Coordinates are in the sender's own pixels.
     */
    private String prepareToSendPaintObjectwithResolution(Context context, int nState, 
            float x, float y, Paint paintObject) {    
        String dataToSend = "";     
        int nWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        int nHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight(); 
        dataToSend += nWidth;
        dataToSend += "x";
        dataToSend += nHeight;
        dataToSend += "|";
        dataToSend += nState;
        dataToSend += "+";
        dataToSend += x;
        dataToSend += "+";
        dataToSend += y;    
        dataToSend += "+";    
        dataToSend += paintObject.getColor();   
        dataToSend += "+";    
        dataToSend += paintObject.getAlpha();   
        dataToSend += "+";    
        dataToSend += paintObject.getStrokeWidth();   
        dataToSend += "+";    
        return dataToSend; 
    }
    
    /**
     * Applies one message built by prepareToSendPaintObjectwithResolution as a remote stroke step.
     * x, y and stroke width are multiplied by the ratio from getRatioFromResolution, without the
     * centring that convertX and convertY do. A missing bar or plus or a bad number throws before
     * any stroke changes and is only logged.
     */
    public void addReceivedPaintObject(String paintObjectInfo) {         
        try {            
            StringTokenizer token = new StringTokenizer(paintObjectInfo, "|");  
            String resolutionInfo = token.nextToken();
            float ratio = getRatioFromResolution(mContext, resolutionInfo);
            String strValues = token.nextToken();
            int deli = strValues.indexOf("+", 0);
            int nState = Integer.valueOf(strValues.substring(0, deli));
            int strlast = deli;
            deli = strValues.indexOf("+", deli + 1);    
            float x = Float.valueOf(strValues.substring(strlast + 1, deli)) * ratio;
            strlast = deli;
            deli = strValues.indexOf("+", deli+1);   
            float y = Float.valueOf(strValues.substring(strlast + 1, deli)) * ratio;
            strlast = deli;
            deli = strValues.indexOf("+", deli+1);
            int color = Integer.valueOf(strValues.substring(strlast + 1, deli));
            strlast = deli;
            deli = strValues.indexOf("+", deli+1);
            int alpha = Integer.valueOf(strValues.substring(strlast + 1, deli));
            strlast = deli;
            deli = strValues.indexOf("+", deli+1);
            float strokeWidth = Float.valueOf(strValues.substring(strlast + 1, deli)) * ratio;
            // START first closes a remote stroke still open because its END never arrived, ending
            // it at the new start point, and then begins the new stroke.
            switch(nState) {                  //START_STATE LOGIC
                case START_STATE:
                    if(mnCurrentRemoteState != END_STATE) {
                        if(mPaintObjectList != null &&
                                !mPaintObjectList.isEmpty()) {
                            performEndRemoteDraw(x, y);                         
                        }
                    }
                    performStartRemoteDraw(x, y, color, strokeWidth, alpha);
                    break;
                // DRAW with no stroke listed is dropped; after an END it first begins a new stroke
                // at this point, so a lost START still gives a stroke.
                case DRAW_STATE:
                    if(mPaintObjectList != null &&
                            mPaintObjectList.isEmpty()) {
                        return;
                    }
                    else {
                        if(mnCurrentRemoteState == END_STATE) {       
                            performStartRemoteDraw(x, y, color, strokeWidth, alpha);            
                        }            
                        performDrawingRemoteDraw(x, y);  
                    }                        
                    break;
                // END is dropped when no stroke is listed; a dropped DRAW or END returns before
                // the state below is recorded.
                case END_STATE:
                    if(mPaintObjectList != null &&
                        mPaintObjectList.isEmpty()) {
                        return;
                    }
                    performEndRemoteDraw(x, y);    
                    break;
            }   
            // Any other state number changes no stroke but is still recorded, so a following START
            // treats the previous stroke as open.
            mnCurrentRemoteState = nState;                            
        }        
        catch(StringIndexOutOfBoundsException e) {
        	Log.e(TAG, "Error on Connection"); 
        } 
        catch(NumberFormatException e) {
        	Log.e(TAG, "Error on Data");
        }  
       catch(Exception e) {
    	   Log.e(TAG, "Other Errors: " + e.getMessage());
       } 
    }
    
    //Called when a start state been received
    private void performStartRemoteDraw(float x, float y, int color, float width, int alpha) {        
        // Adds the remote stroke at the end of the list and points mnRemotePosition at it; nothing
        // is invalidated, since a path holding only a moveTo draws nothing.
        Path path = new Path(); 
        path.moveTo(x, y);                                        
        mRemoteX = x;
        mRemoteY = y;
        Paint paint = BitmapHelper.createPaint(color, width, alpha);
        DrawingPathObject paintObject = new DrawingPathObject(path, paint);
        mPaintObjectList.add(paintObject);   
        
        //Everytime that a draw has been started, commit the last painting information
        mnRemotePosition = mPaintObjectList.size() - 1;    
        
        //After committing, check the size of paintObjectLIst to see if it exceeds the limit
        if(mPaintObjectList.reusable()) {
            //If so, retrieve the first PaintObject, draw it
            DrawingPathObject pPaintObject = mPaintObjectList.retrieveFirst();                    
            if(pPaintObject != null) {
                // With more than UNDO_LIMITATION entries the oldest is painted into the base layer
                // and removed, and both positions move down one so they still name the same
                // strokes; with a limit of 10, the 11th stroke pushes out the first.
                mBaseCanvas.drawPath(pPaintObject.path, pPaintObject.paint);           
                mPaintObjectList.popFirst();
                mnLocalPosition = mnLocalPosition - 1;
                mnRemotePosition = mnRemotePosition - 1;                                                
            }             
        }                                        
    }   
    
    /**
     * Extends the remote stroke with the same smoothing as draw: the last point is the control
     * point and the curve ends halfway to the new one, so from (10,10) a point (20,30) adds
     * quadTo(10,10,15,20). No TOUCH_TOLERANCE is applied, because draw only sends points that
     * passed it.
     */
    private void performDrawingRemoteDraw(float x, float y) {
        DrawingPathObject currentDrawingPaintObject = mPaintObjectList.retrieveLastRemote();
        if(currentDrawingPaintObject != null) {
            Path drawingPath = currentDrawingPaintObject.path;
            drawingPath.quadTo(mRemoteX, mRemoteY, (mRemoteX + x)/2, (mRemoteY + y)/2);
            mRemoteX = x;
            mRemoteY = y; 
            invalidate();
        }
    }   
    
    /**
     * Finishes the remote stroke with a straight line to the end point and commits it into the
     * drawing layer, as endDraw does for local strokes; it stays listed for undo.
     */
    private void performEndRemoteDraw(float x, float y) { 
        DrawingPathObject currentEndPaintObject = mPaintObjectList.retrieveLastRemote();                     
        if(currentEndPaintObject != null) {
            Path endPath = currentEndPaintObject.path;
            endPath.lineTo(x, y);   
            mDrawingCanvas.drawPath(endPath, currentEndPaintObject.paint);      
            invalidate();
        }
    }       
    
    /**
     * The smaller ratio is used, so that the sender's whole screen fits on this one. For example,
     * local 480x800 from remote 320x480 gives 1.5 and 1.667, so 1.5. From remote 600x600 it gives
     * 0.8 and 1.333, so 0.8. A resolution string that fails to parse gives 1.
     */
    public float getRatioFromResolution(Context context, String resolutionInfo) {
        float ratio = 0;
        try {
            int nDeli = resolutionInfo.indexOf("x", 0);
            int nRemoteWidth = Integer.valueOf(resolutionInfo.substring(0, nDeli));
            int nRemoteHeight = Integer.valueOf(resolutionInfo.substring(nDeli + 1, resolutionInfo.length()));
            int nLocalWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            int nLocalHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();  
            // Float division: a zero remote width gives an infinite width ratio, so the height
            // ratio is chosen.
            float fRatioWidth = (float)nLocalWidth / (float)nRemoteWidth;
            float fRatioHeight = (float)nLocalHeight / (float)nRemoteHeight;
            if(fRatioWidth >= 1 && fRatioHeight >= 1) {
                ratio = (fRatioWidth < fRatioHeight) ? fRatioWidth : fRatioHeight;
            }
            else {
                ratio = (fRatioWidth < fRatioHeight) ? fRatioWidth : fRatioHeight;              
            }          
        } 
        catch(Exception e) {
            //ratio default as 1
            e.printStackTrace();
            ratio = 1;
        }
        return ratio;
    }   
    
    /**
     * Maps a sender x by its offset from the sender's centre, scaled by the smaller ratio, onto
     * this display's centre. With remote 320x480 and local 480x800 the ratio is 1.5, so x 0 maps
     * to 0, 160 to 240 and 320 to 480. Halves use integer division, and unlike
     * getRatioFromResolution a malformed resolution throws here.
     */
    public float convertX(Context context, String resolution, float x) { 
        int nDeli = resolution.indexOf("x", 0);
        int nRemoteWidth = Integer.valueOf(resolution.substring(0, nDeli));
        int nRemoteHeight = Integer.valueOf(resolution.substring(nDeli + 1, resolution.length()));
        int nLocalWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        int nLocalHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
        float fRatioWidth = (float)nLocalWidth / (float)nRemoteWidth;
        float fRatioHeight = (float)nLocalHeight / (float)nRemoteHeight;
        float ratio;
        if(fRatioWidth >= 1 && fRatioHeight >= 1) {
            ratio = (fRatioWidth < fRatioHeight) ? fRatioWidth : fRatioHeight;
        }
        else {
            ratio = (fRatioWidth < fRatioHeight) ? fRatioWidth : fRatioHeight;              
        }  
        float newX = ((x - nRemoteWidth / 2)* ratio) + nLocalWidth / 2;
        return newX;
    }        
    
    /**
     * Same mapping for y: with the sizes above, y 0 gives (0 - 240) * 1.5 + 400 = 40 and y 480
     * gives 760, leaving equal bands top and bottom because the ratio came from the width.
     */
    public float convertY(Context context, String resolution, float y) { 
        int nDeli = resolution.indexOf("x", 0);
        int nRemoteWidth = Integer.valueOf(resolution.substring(0, nDeli));
        int nRemoteHeight = Integer.valueOf(resolution.substring(nDeli + 1, resolution.length()));
        int nLocalWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        int nLocalHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
        float fRatioWidth = (float)nLocalWidth / (float)nRemoteWidth;
        float fRatioHeight = (float)nLocalHeight / (float)nRemoteHeight;
        float ratio;
        if(fRatioWidth >= 1 && fRatioHeight >= 1) {
            ratio = (fRatioWidth < fRatioHeight) ? fRatioWidth : fRatioHeight;
        }
        else {
            ratio = (fRatioWidth < fRatioHeight) ? fRatioWidth : fRatioHeight;              
        }                        
        float newY = ((y - nRemoteHeight / 2) * ratio) + nLocalHeight / 2;
        return newY;
    }      
   
    /**
     * Starts a local stroke, giving it a Paint built from mPaint's current colour, width and alpha
     * rather than mPaint itself, which setColor, setStrokeWidth and setAlpha keep changing.
     */
    private void startDraw(float x, float y) {
        //Draw procedure happens only when the PaintView is at active state
        Paint specPaint = BitmapHelper.createPaint(mPaint.getColor(), 
                mPaint.getStrokeWidth(), mPaint.getAlpha());
        // A point left of or above 0, or within half a stroke width of the base layer's right or
        // bottom edge, starts nothing: with a 480-wide base and width 10, x may be at most 475.
        // mbIsDrawing then stays false, so draw retries the start on each later move.
        if(x < 0.0f 
                || x > mBaseBitmap.getWidth() - mPaint.getStrokeWidth() / 2.0f
                || y < 0.0f
                || y > mBaseBitmap.getHeight() - mPaint.getStrokeWidth() / 2.0f) {
            mbIsDrawing = false;
            return;
        }                                                                                
        Path path = new Path(); 
        path.moveTo(x, y);
        
        DrawingPathObject paintObject = new DrawingPathObject(path, specPaint);
        // put adds at the end, which is the index mnLocalPosition takes just below.
        mPaintObjectList.put(paintObject);
        mbIsDrawing = true;
        
        //Everytime that a draw has been started, commit the last painting information
        mnLocalPosition = mPaintObjectList.size() - 1;                    
        
        mX = x;
        mY = y; 
        
        // Same eviction as performStartRemoteDraw, except that mnRemotePosition is lowered only in
        // mode 1.
        if(mPaintObjectList.reusable()) {
            //If so, retrieve the first PaintObject, draw it and evict it
            DrawingPathObject retrievedPaintObject = mPaintObjectList.retrieveFirst();
            
            if(retrievedPaintObject == null) {
                return;
            }
            
            mBaseCanvas.drawPath(retrievedPaintObject.path, retrievedPaintObject.paint);     
            mPaintObjectList.popFirst();
            mnLocalPosition = mnLocalPosition - 1;
            //Remote Position also decreased by 1
            if(mContext instanceof PaintActivity) {
                 if(((PaintActivity) mContext).getMode() == 1) {
                     mnRemotePosition = mnRemotePosition - 1;
                 }
            }
        } 
        // The start is sent only after it is recorded, in this display's coordinates and with
        // mPaint's values, which match specPaint.
        if(mContext instanceof PaintActivity) {
            if(((PaintActivity) mContext).getMode() == 1) {
                String strValues = prepareToSendPaintObjectwithResolution(mContext, START_STATE, x, y, mPaint);  
                ((PaintActivity) mContext).sendData(strValues.getBytes());
            }
        }
    }   
    
    /**
     * Extends the local stroke at mnLocalPosition; points outside the same bounds as in startDraw
     * are skipped and the path carries on from the last accepted point.
     */
    private void draw(float x, float y) {
        // A touch put down where no stroke may start starts its stroke at its first point that may.
        if(!mbIsDrawing) {
            startDraw(x, y);
            return;
        }
        DrawingPathObject currentPaintObject = mPaintObjectList.retrieveLastLocal();                     
        if(currentPaintObject != null) {
            Path currentPath = currentPaintObject.path;
            Paint currentPaint = currentPaintObject.paint;    
            if(x < 0.0f 
                    || x > mBaseBitmap.getWidth() - currentPaint.getStrokeWidth() / 2.0f
                    || y < 0.0f
                    || y > mBaseBitmap.getHeight() - currentPaint.getStrokeWidth() / 2.0f) {
                return;
            }     
            if(currentPath == null) {
                return;
            }      
            // Moves under TOUCH_TOLERANCE on both axes are skipped without updating mX and mY, so
            // small moves add up: from (100,100), (102,103) is skipped and (102,105) is accepted.
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);         
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The previous point is the control point and the curve ends halfway to the new
                // point, which smooths the line; the new point becomes the next control point.
                currentPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);     
                //Next start point of drawing after been stroked in this procedure.
                mX = x;   
                mY = y;   
                // Only accepted points are sent as DRAW, not every move event.
                if(mContext instanceof PaintActivity) {
                    if(((PaintActivity) mContext).getMode() == 1) {
                        String strValues = prepareToSendPaintObjectwithResolution(mContext, DRAW_STATE, x, y, mPaint);  
                        ((PaintActivity) mContext).sendData(strValues.getBytes());
                    }
                }
            }   
        }
    }   
    
    /**
     * Finishes the local stroke with a line to the last accepted point, commits it into the
     * drawing layer and sends END with that point. A touch that never started a stroke leaves
     * mbIsDrawing false and ends nothing; mbIsDrawing is not cleared here, but the next startDraw
     * sets it again.
     */
    private void endDraw() {
        DrawingPathObject currentPaintObject = mPaintObjectList.retrieveLastLocal();                     
        if(currentPaintObject != null && mbIsDrawing) {
            Path currentPath = currentPaintObject.path;
            Paint currentPaint = currentPaintObject.paint;  
            if(currentPath != null && currentPaint != null) {
	            currentPath.lineTo(mX, mY);
                //commit the current drawing into mDrawingCanvas
	            mDrawingCanvas.drawPath(currentPath, currentPaint); 
                if(mContext instanceof PaintActivity) {
                    if(((PaintActivity) mContext).getMode() == 1) {
                        String strValues = prepareToSendPaintObjectwithResolution(mContext, END_STATE, mX, mY, mPaint);  
                        ((PaintActivity) mContext).sendData(strValues.getBytes());
                    }
                }
            }     
        }                 
    }   
    
    /**
     * Changes the brush only for strokes started later; listed strokes keep their own Paint.
     */
    public void setPaintObject(int nColor, int nAlpha, float strokeWidth) {
        mPaint.setColor(nColor);
        mPaint.setAlpha(nAlpha);
        mPaint.setStrokeWidth(strokeWidth);
    }
    
    public void setPaintObject(PaintModelObject paintObject) {
        mPaint.setColor(paintObject.getColor());
        mPaint.setAlpha(paintObject.getAlpha());
        mPaint.setStrokeWidth(paintObject.getStrokeWidth());
    }
    
    /**
     * Even with no stroke listed, the drawing layer is still rebuilt from the base layer.
     */
    public void undo() {                             
        // The drawing layer is rebuilt from the base bitmap and the listed strokes that stay, so that
        // getBitmap and save keep them.
        mDrawingBitmap.recycle();                           //Destory the old data of mDrawingCanvas
        mDrawingBitmap = mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);  //Import original bitmap content    
        mDrawingCanvas = null;                              //Clean Canvas Object content
        mDrawingCanvas = new Canvas(mDrawingBitmap);        //Init as a canvas upon mDrawingBitmap    
        
        //Take out the last displaying painting object from obj of paintObjectList by using pop method.
        if(!mPaintObjectList.isEmpty()) {                   
            // The newest entry is removed whichever side drew it, after its path and paint are
            // reset; strokes already moved into the base layer cannot be undone.
            DrawingPathObject pathObject = mPaintObjectList.retrieveLast();
            pathObject.path.reset();
            pathObject.path = null;
            pathObject.paint.reset();
            pathObject.paint = null;
            // A position naming the removed entry moves back one: with three strokes and
            // mnLocalPosition 2, it becomes 1.
            if(mnLocalPosition == mPaintObjectList.size() - 1) {
                mnLocalPosition = mnLocalPosition - 1;
            }
            if(mnRemotePosition == mPaintObjectList.size() - 1) {
                mnRemotePosition = mnRemotePosition - 1;
            }
            mPaintObjectList.popLast();
            
        }
        // The remaining strokes are redrawn into the fresh copy of the base layer in list order.
        for (DrawingPathObject remaining : mPaintObjectList) {
            mDrawingCanvas.drawPath(remaining.path, remaining.paint);
        }
        invalidate();
    }           
    
    /**
     * True while any stroke is listed; eviction keeps the list at UNDO_LIMITATION entries once a
     * start completes, so that many undos in a row can succeed.
     */
    public boolean isUndoable() {      
        if(mPaintObjectList.isEmpty()) {
            return false;
        }                    
        return true;
    }               
    
    /**
     * Returns false while inactive so the touch is not consumed, and true for every event
     * otherwise. ACTION_DOWN needs no redraw because a new path holds only a moveTo.
     */
    @Override    
    public boolean onTouchEvent(MotionEvent motionEvent) {                           
        if(!mbIsActive) {
            return false;
        }   
        float x = motionEvent.getX();
        float y = motionEvent.getY();   
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:                   
                startDraw(x, y);
                break;
            case MotionEvent.ACTION_MOVE:                   
                draw(x, y);
                invalidate();   
                break;
            case MotionEvent.ACTION_UP:             
                endDraw();                                      
                invalidate();
                break;
        }                            
        return true;
    }       
    
    /**
     * Writes the drawing layer as a PNG to filepath joined directly to filename, so filepath must
     * end with a separator. Strokes are in that layer only once committed by endDraw,
     * performEndRemoteDraw or undo. mbIsDone is cleared unless there is no drawing bitmap.
     */
    public File save(String filepath, String filename) {         
        File imageFile = null;
        if (mDrawingBitmap == null) {
            return imageFile;
        }
        FileOutputStream fout = null;                                                                          
        try {          
            //Check if directory exists and if not, create it
            File dir = new File(filepath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            //Save bitmap to file
            imageFile = new File(filepath + filename) ;
            if(!imageFile.exists()) {
                imageFile.createNewFile();
            }
            fout = new FileOutputStream(imageFile); 
            Bitmap bitmap = mDrawingBitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);                                                          
        } 
        catch(FileNotFoundException e) {
            e.printStackTrace();
            imageFile = null;
        } 
        catch(IOException e) {
            e.printStackTrace();
            imageFile = null;
        } 
        finally {
            if (fout != null){
                try {
                    fout.flush();
                    fout.close();
                } 
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }                                 
        // null when there is no drawing bitmap or the file could not be written.
        mbIsDone = false;  
        return imageFile;
    }               
    
    /**
     * Inner, not static, so it reads mnLocalPosition, mnRemotePosition and UNDO_LIMITATION of its
     * PaintView; the pop and retrieve methods give null on an empty list instead of throwing.
     */
    public class CustomedStack<PaintObject> extends ArrayList<PaintObject> {
        
        private static final long serialVersionUID = 1L;
        
        public void put(PaintObject p) {
            this.add(p);
        }
        
        public PaintObject popFirst() {
            if(this.isEmpty()) {
                return null;
            }
            return remove(0);
        }
        
        public PaintObject popLast() {
            if(this.isEmpty()) {
                return null;
            }
            return remove(size() - 1);
        }
        
        public PaintObject retrieveFirst() {
            if(this.isEmpty()) {
                return null;
            }
            return get(0);
        }
        
        public PaintObject retrieveLast() {
            if(this.isEmpty()) {
                return null;
            }
            return get(size() - 1);
        }
        
        /**
         * Gives the entry at mnLocalPosition clamped into range: a position past the end gives the
         * last entry and a negative one the first.
         */
        public PaintObject retrieveLastLocal() {          
            if(isEmpty()) {
                return null;
            }
            if(mnLocalPosition >= this.size()) {
                return get(size() - 1);
            }
            else if(mnLocalPosition < 0) {
                return get(0);
            }
            else {
                return get(mnLocalPosition);
            }
        }
        
        /**
         * Same clamping, applied to mnRemotePosition.
         */
        public PaintObject retrieveLastRemote() {
            if(isEmpty()) {
                return null;
            }
            if(mnRemotePosition >= this.size()) {
                return get(size() - 1);
            }
            else if(mnRemotePosition < 0) {
                return get(0);
            }
            else {
                return get(mnRemotePosition);
            }
        }
        
        /**
         * True once the list holds more than UNDO_LIMITATION entries, the point at which the
         * oldest is evicted.
         */
        public boolean reusable() {
            if(size() > UNDO_LIMITATION) {
                return true;
            }
            else {
                return false;
            }           
        }   
        
        /**
         * True only at exactly UNDO_LIMITATION entries.
         */
        public boolean undoLimitationReach() {
            if(size() == UNDO_LIMITATION) {
                return true;
            }
            else {
                return false;
            }  
        }
    }   
}
