/*
 * Keeps a copy of a bar bitmap and returns its left part, cropped in proportion to a level within
 * the span nMaxLevel - nMinLevel.
 */
package evtaza.white.board.lite.view;

import android.graphics.Bitmap;

public class Indicator
{
    private Bitmap mIndicatorBitmap = null;
    private int mnMaxLevel = 0;
    
    public Indicator (Bitmap bm, int nMaxLevel, int nMinLevel)
    {
        mIndicatorBitmap = Bitmap.createBitmap (bm);        
        mnMaxLevel = nMaxLevel - nMinLevel;
    }
    
    public Bitmap createIndicator (int level)
    {
        Bitmap bitmap = null;
        // Gives null for levels outside 1 to span, for a zero span, or after clear(); with span 10
        // and a 200 px bitmap, level 3 gives a crop 60 px wide.
        if (level > 0 && level <= mnMaxLevel && mIndicatorBitmap != null)
        {
            int iWidth = mIndicatorBitmap.getWidth ();
            int iHeight = mIndicatorBitmap.getHeight ();
            bitmap = Bitmap.createBitmap (mIndicatorBitmap, 0, 0, 
                                          (iWidth * level)/mnMaxLevel, iHeight);
        }
        return bitmap;
    }
    
    public void clear ()
    {
        mIndicatorBitmap = null;
    }
    
}
