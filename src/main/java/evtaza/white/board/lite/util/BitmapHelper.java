package evtaza.white.board.lite.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import evtaza.white.board.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapHelper {
	public static final String TAG = "BitmapHelper";
	
	public static boolean DEBUG = true;

	static final int     THUMBNAIL_MODE = 0;
	static final int     THUMBNAIL_WIDTH = 1;
	static final int     THUMBNAIL_HEIGHT = 2;
	static final int     THUMBNAIL_ROTATION = 3;
	static final int     GRID_VIEW = 10;
	static final int     FILMSTRIP_VIEW = 20;
	static final int     INVALID  = -1;

	public static int IMAGE_HEIGHT;
	public static int IMAGE_WIDTH;
	public static int WINDOW_DISP_HEIGHT;
	public static int WINDOW_DISP_WIDTH;
	public static int RESOLUTION;

	public static final int RESOLUTION_QVGA = 0;
	public static final int RESOLUTION_HVGA = 1;
	public static final int RESOLUTION_WVGA = 2;
	public static final int RESOLUTION_WQVGA = 3;

	/**
	 * These tables are indexed by the RESOLUTION_* constants. The photo arrays hold display height
	 * and width, and the grid array holds the thumbnail side.
	 */
	public static final int HEIGHT_GRID_ARY[] = {
		79, 106, 160, 79
	};
	public static final int REC_PHOTO_HEIGHT_ARRAY[] = { 320, 480, 800, 320 };
	public static final int REC_PHOTO_WIDTH_ARRAY[] = { 240, 320, 480, 240 };

	static {
		
		WINDOW_DISP_HEIGHT = 0;
		WINDOW_DISP_WIDTH = 0;
		RESOLUTION = RESOLUTION_HVGA;
		
		IMAGE_HEIGHT = 480;
		IMAGE_WIDTH = 320;
	}

	/**
	 * Indexed by the THUMBNAIL_* constants and filled by parseName.
	 */
	static int[] result = new int[4];

	public static void updateDisplaySize(Context context) {
		/*
		 * get actual size of display and set them for image view size
		 */
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		WINDOW_DISP_HEIGHT = display.getHeight();
		WINDOW_DISP_WIDTH = display.getWidth();		
	}

	public static void setImageSize(int nWidth, int nHeight) {
		IMAGE_WIDTH = nWidth;
		IMAGE_HEIGHT = nHeight;
	}
	public static int getResolution(Context context) {

		/*
		 * get actual size of display and set them for image view size
		 */
		RESOLUTION = RESOLUTION_HVGA;

		updateDisplaySize(context);
		/*
		 * because of this code set RESOLUTION value 
		 * initial value is RESOLUTION_HVGA, because RESOLUTION_HVGA > 0 and RESOLUTION_HVGA < 4  
		 * for custom resolution.
		 */
		for (int k=0; k<HEIGHT_GRID_ARY.length; ++k) {
			// The last matching entry wins, so a 240x320 display ends as RESOLUTION_WQVGA rather
			// than RESOLUTION_QVGA. Any size not in the tables keeps RESOLUTION_HVGA.
			if (REC_PHOTO_HEIGHT_ARRAY[k]==WINDOW_DISP_HEIGHT && REC_PHOTO_WIDTH_ARRAY[k]==WINDOW_DISP_WIDTH) {
				RESOLUTION = k;
			}
		}
		return RESOLUTION;
	}

	/*
	 * get number of list view item in a row of list view
	 */
	public static int getNumOfListViewItem(Context context) {
		/*
		 * get actual size of display and set them for image view size
		 */
		updateDisplaySize(context);
		// For example, a 320-pixel-wide HVGA display gives 320 / 106 = 3 items per row.
		return WINDOW_DISP_WIDTH / HEIGHT_GRID_ARY[getResolution(context)];
	}

	/*
	 *	get extension of file
	 */
	public static String getExtension(String imagePath) {
		if (imagePath == null)
			return ".folder";
		else {
			int dot = imagePath.lastIndexOf(".");
			// Returns the suffix from the last dot, including the dot. No dot, or a dot only at
			// index 0, gives ".folder".
			return (dot > 0) ? imagePath.substring(dot) : ".folder";            
		}
	}

	/*
	 *	decode image file to bitmap 
	 */
	public static Bitmap commonDecoder(Context context, String imagePath) {
		if( imagePath == null)
			return null;

		Bitmap prev = null;
		if (getExtension(imagePath).equalsIgnoreCase(".raw")) {
			prev = BitmapHelper.bm_file_read_raw(imagePath);
		}else {
			prev = BitmapHelper.decodeImage(imagePath);
		}

		/*
		 * if file is broken, which can not create preview, draw BROKEN PICTURE ICON
		 */
		if( prev == null )
			prev = BitmapHelper.getBrokenGridBitmap(context);
		
		return prev;
	}

	/*
	 * get broken picture icon item
	 */
	public static Bitmap getBrokenGridBitmap(Context context) {
		
		updateDisplaySize(context);
		
		// Draws a square tile whose side is the grid height for the current RESOLUTION, for
		// example 106x106 for HVGA. The icon is centred on it, and an icon larger than the tile
		// gets a negative offset and is cropped.
		Bitmap bitmap = Bitmap.createBitmap(HEIGHT_GRID_ARY[RESOLUTION], HEIGHT_GRID_ARY[RESOLUTION], Bitmap.Config.ARGB_8888);
		Bitmap brokenIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_fail_fullscreen);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(Color.rgb(191, 191, 191));
		canvas.drawRect(0, 0, HEIGHT_GRID_ARY[RESOLUTION], HEIGHT_GRID_ARY[RESOLUTION], paint);
		canvas.drawBitmap(brokenIcon, (HEIGHT_GRID_ARY[RESOLUTION] - brokenIcon.getWidth())/ 2, (HEIGHT_GRID_ARY[RESOLUTION] - brokenIcon.getHeight()) / 2, new Paint(Paint.ANTI_ALIAS_FLAG));
		// Only the icon's pixels were copied into the tile, so the icon bitmap can be recycled.
		brokenIcon.recycle();
		return bitmap;
	}
	
	
	/**
	 * Decode image file to bitmap
	 * @param imagePath - Image file path to decode
	 * @return Decoded bitmap
	 */
	public static Bitmap decodeImage(String imagePath) {

		int s = 1;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		/*
		 * decode file to calculate bitmap size
		 */

		BitmapHelper.decodeFileDescriptor(new File(imagePath), opts);

		int bmWidth = opts.outWidth;
		int bmHeight = opts.outHeight;

		// Only images larger than IMAGE_WIDTH x IMAGE_HEIGHT are subsampled, by the floor of the
		// larger ratio. For example, 1200x1600 against 320x480 gives ratios 3.75 and 3.33, so s =
		// 3. A ratio below 2 leaves s = 1.
		if( bmHeight > IMAGE_HEIGHT || bmWidth > IMAGE_WIDTH) {
			/*
			 * calculate ratio to reduce memory size
			 */
			float fWidthRatio = bmWidth * 1f / IMAGE_WIDTH;
			float fHeightRatio = bmHeight * 1f / IMAGE_HEIGHT;
			if(fWidthRatio > fHeightRatio)
				s = (int)Math.floor(fWidthRatio);
			else 
				s = (int)Math.floor(fHeightRatio);
		}
		opts.inSampleSize = s;

		opts.inJustDecodeBounds = false;

		Bitmap ret = BitmapHelper.decodeFileDescriptor(new File(imagePath), opts);
		if( ret == null )
			return null;

		if(DEBUG) {
			Log.d(TAG, "Bitmap Width: " + bmWidth);
			Log.d(TAG, "Bitmap Height: " + bmHeight);
			Log.d(TAG, "Screen Width: " + IMAGE_WIDTH);
			Log.d(TAG, "Screen Height: " + IMAGE_HEIGHT);
			Log.d(TAG, "Ratio: " + s);
			Log.d(TAG, "Real Width: " + ret.getWidth());
			Log.d(TAG, "Real Height: " + ret.getHeight());
		}

		return ret;
	}
	
	/**
	 * Decode image file to bitmap
	 * @param file - Image file to decode
	 * @return Decoded bitmap
	 */
	public static Bitmap decodeFileDescriptor(File file, BitmapFactory.Options opts) {
		if (file == null || file.isFile() == false) {
			// Zeroes the sizes so a bounds-only caller sees 0x0 instead of values from an earlier
			// decode.
			opts.outWidth = 0;
			opts.outHeight = 0;
			return null;
		}

		Bitmap ret = null;
		ParcelFileDescriptor input = null;
		try {
			input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			ret = BitmapFactory.decodeFileDescriptor(input.getFileDescriptor(),
					null, opts);
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	/*
	 * get tag value from file name
	 */
	static int getFilmStripH(String s) {
		int ret = -1;
		if (s == null) return ret;
		// Expects names like "x-fH=80-gH=79-mode=10-AG=0.raw", with the tags in this order. A tag
		// that is missing, out of order or not an integer gives -1.
		int fH = s.indexOf("-fH=");
		int gH = s.indexOf("-gH=");
		// fH > gH also rejects the case where "-gH=" is absent, because gH is then -1.
		if (fH < 0 || fH > gH || gH > s.length())
			return ret;
		fH += 4;
		try {
			ret = Integer.parseInt(s.substring(fH, gH));
		} catch (Exception e) {

		}
		return ret;
	}

	/*
	 * get tag value from file name
	 */
	static int getGridH(String s) {
		int ret = -1;
		if (s == null) return ret;
		int gH = s.indexOf("-gH=");
		int mode = s.indexOf("-mode=");
		if (gH < 0 || gH > mode || mode > s.length())
			return ret;
		gH += 4;
		try {
			ret = Integer.parseInt(s.substring(gH, mode));
		} catch (Exception e) {

		}
		return ret;
	}

	/*
	 * get tag value from file name
	 */
	static int getThumbnailMode(String s) {
		int ret = -1;
		if (s == null) return ret;
		int mode = s.indexOf("-mode=");
		int ag = s.indexOf("-AG=");
		if (mode < 0 || mode > ag || ag > s.length())
			return ret;
		mode += 6;
		try {
			ret = Integer.parseInt(s.substring(mode, ag));
		} catch (Exception e) {

		}
		return ret;
	}

	/*
	 * get tag value from file name
	 */
	static int getThumbnailRotation(String s) {
		int ret = -1;
		if (s == null) return ret;
		int ag = s.indexOf("-AG=");
		int raw = s.indexOf(".raw");
		if (ag < 0 || ag > raw || raw > s.length())
			return ret;
		ag += 4;
		try {
			ret = Integer.parseInt(s.substring(ag, raw));
		} catch (Exception e) {

		}
		return ret;
	}

	/*
	 * get tag value from file name
	 */
	static void parseName(String name) {
		// Each call overwrites the shared result array, so read it before the next parseName call.
		result[THUMBNAIL_MODE] = getThumbnailMode(name);

		if (result[THUMBNAIL_MODE] == GRID_VIEW) {
			// Grid thumbnails are square, so the width and height both take the gH value. Other
			// modes keep only a height.
			result[THUMBNAIL_WIDTH] = result[THUMBNAIL_HEIGHT] = getGridH(name);
		} else {
			result[THUMBNAIL_WIDTH] = INVALID;
			result[THUMBNAIL_HEIGHT] = getFilmStripH(name);
		}

		result[THUMBNAIL_ROTATION] = getThumbnailRotation(name);
	}

	/*
	 * calculate real size of tag value
	 */
	static int[] countNewSize(int width, int height, int maxHeight) {
		int[] ans = new int[2];
		ans[0] = 1;
		// Scales the width to maxHeight while keeping the aspect ratio. For example, 640x480 with
		// maxHeight 106 gives 141. A zero height or a non-positive result gives 1.
		if (height != 0) ans[0] = width * maxHeight / height;
		if (ans[0] <= 0) ans[0] = 1;
		ans[1] = maxHeight;
		return ans;
	}

	static ByteBuffer buf = null;
	static int buf_size = 0;

	/*
	 * read raw file to bitmap 
	 */
	public static Bitmap bm_file_read_raw(String name) {
		Bitmap bm = null;

		parseName(name);
		int sizex, sizey;
		// Only grid-mode raw files are read; any other mode returns null.
		if (result[THUMBNAIL_MODE] == GRID_VIEW) {
			sizey = result[THUMBNAIL_WIDTH];
			sizex = sizey;
		} else {
			return bm;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(name);
			
			int _sizex = sizex+3;
			// Pads the side up to a multiple of 4 and counts 3 bytes per pixel. For example, side
			// 79 gives (82 / 4 * 4) * 3 * 79 = 18960 bytes. An unparsed side of -1 gives 0, which
			// falls back to 1000000.
			int count = (_sizex / 4 * 4) * 3 * sizey;
			if( count == 0 )
				count = 1000000;
			
			// buf is shared across calls and only grows, so it may be larger than count.
			buf = buf_alloc(count);

			// A single read fills at most the buffer length, and a short file leaves the rest of
			// the buffer with earlier contents.
			int l = fis.read(buf.array());

			if (l > 0) {
				bm = Bitmap.createBitmap(sizex, sizey, Bitmap.Config.RGB_565);

				// copyPixelsFromBuffer reads from the buffer position, so it is reset to 0 first.
				buf.rewind();
				bm.copyPixelsFromBuffer(buf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bm;
	}

	public static boolean compare2bmp(Context context, String f1, String f2) {
		Bitmap bm1 = commonDecoder(context, f1);
		Bitmap bm2 = commonDecoder(context, f2);

		if (bm1 == null || bm2 == null)
			return false;

		if (bm1.getWidth() != bm2.getWidth() ||
				bm1.getHeight() != bm2.getHeight()) {
			return false;
		}

		// Samples only the diagonal pixels (x, x), up to the smaller side. Two files that both
		// fail to decode both become the same placeholder bitmap.
		for (int x = 0; x < bm1.getWidth(); ++x) {
			if (x >= bm1.getHeight()) break;

			if (bm1.getPixel(x, x) != bm2.getPixel(x, x)) {
				return false;
			}
		}

		return true;
	}

	public static boolean compare2raw(String f1, String f2) {
		byte[] buf1;
		byte[] buf2;

		{
			parseName(f1);
			int sizex, sizey;
			if (result[THUMBNAIL_MODE] == BitmapHelper.GRID_VIEW) {
				// In grid mode THUMBNAIL_WIDTH holds the gH value, which is the same as the
				// height.
				sizey = result[THUMBNAIL_WIDTH];
				sizex = sizey;
			} else
				return false;


			int _sizex = sizex+3;
			int count = (_sizex / 4 * 4) * 3 * sizey;
			if( count == 0 )
				count = 1000000;
			
			buf1 = new byte[count];
		}

		parseName(f2);
		int sizex, sizey;
		if (result[THUMBNAIL_MODE] == BitmapHelper.GRID_VIEW) {
			sizey = result[THUMBNAIL_WIDTH];
			sizex = sizey;
		} else
			return false;

		int _sizex = sizex+3;
		int count = (_sizex / 4 * 4) * 3 * sizey;
		if( count == 0 )
			count = 1000000;

		buf2 = new byte[count];

		if(buf1.length != buf2.length) return false;

		FileInputStream fis1 = null, fis2 = null;
		try {
			fis1 = new FileInputStream(f1);
			fis2 = new FileInputStream(f2);
			int l1 = fis1.read(buf1);
			int l2 = fis2.read(buf2);

			if (l1 <= 0 || l2 <= 0)
				return false;

			if (l1 != l2) return false;

			// Compares sizex bytes at 1/6, 3/6 and 5/6 of the read length. For example, 18960
			// bytes gives offsets 3160, 9480 and 15800.
			int r0 = l1 / 6 * 1;
			int r1 = l1 / 6 * 3;
			int r2 = l1 / 6 * 5;
			for (int a = 0; a < sizex; ++a) {
				if (buf1[r0+a] != buf2[r0+a]) return false;
				if (buf1[r1+a] != buf2[r1+a]) return false;
				if (buf1[r2+a] != buf2[r2+a]) return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis1 != null)
					fis1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fis2 != null)
					fis2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when a file could not be opened or read.
		return false;
	}

	public static boolean compare2rawFull(String f1, String f2) {
		byte[] buf1;
		byte[] buf2;

		{
			parseName(f1);
			int sizex, sizey;
			if (result[THUMBNAIL_MODE] == BitmapHelper.GRID_VIEW) {
				sizey = result[THUMBNAIL_WIDTH];
				sizex = sizey;
			} else
				return false;


			int _sizex = sizex+3;
			int count = (_sizex / 4 * 4) * 3 * sizey;
			if( count == 0 )
				count = 1000000;
			
			buf1 = new byte[count];
		}

		parseName(f2);
		int sizex, sizey;
		if (result[THUMBNAIL_MODE] == BitmapHelper.GRID_VIEW) {
			sizey = result[THUMBNAIL_WIDTH];
			sizex = sizey;
		} else
			return false;

		int _sizex = sizex+3;
		int count = (_sizex / 4 * 4) * 3 * sizey;
		if( count == 0 )
			count = 1000000;

		buf2 = new byte[count];

		if(buf1.length != buf2.length) return false;

		FileInputStream fis1 = null, fis2 = null;
		try {
			fis1 = new FileInputStream(f1);
			fis2 = new FileInputStream(f2);
			int l1 = fis1.read(buf1);
			int l2 = fis2.read(buf2);

			if (l1 <= 0 || l2 <= 0)
				return false;

			if (l1 != l2) return false;

			// Compares every byte that was read. Both reads are already known to have the same
			// length.
			for (int a = 0; a < l1; ++a) {
				if (a >= l2) break;
				if (buf1[a] != buf2[a]) return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis1 != null)
					fis1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fis2 != null)
					fis2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when a file could not be opened or read.
		return false;
	}

	/*
	 * assign memory for bitmap buffer
	 */
	static ByteBuffer buf_alloc(int size) {
		// The buffer grows only when a larger size is asked for and never shrinks.
		if (buf == null || buf_size < size) {
			buf_size = size;
			buf = ByteBuffer.allocate(buf_size);
		}
		return buf;
	}

	/*
	 * Convert float arg to string
	 */
	public static String convertFromFloat( float f ){
		return String.valueOf(f);
	}


	/*
	 * Create Paint for setting drawing environment
	 */
	public static Paint createPaint( final int paintColor, final float strokeWidth, final int alpha ){		
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setDither( true );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeJoin(Paint.Join.ROUND );
		paint.setStrokeCap( Paint.Cap.ROUND );		
		paint.setColor( paintColor );
		paint.setStrokeWidth( strokeWidth );
		paint.setAlpha(alpha);
		paint.setXfermode( null );
		return paint;
	}

	/*
	 * Create a paint with default setting.
	 */	
	public static Paint createPaint(){
		return createPaint( Color.BLACK, 20, 255 );
	}

	/**
	 * Inserts an already saved image file into the media database, filling in
	 * the date taken, orientation, bucket and location columns.
	 * 
	 * @param context - The context of the application
	 * @param cr - ContentResolver which will be used to insert the image
	 * @param imageName - The user facing name of the image
	 * @param description - The description of the image
	 * @param dateTaken - The date taken in milliseconds
	 * @param location - The location the picture was taken, can be null
	 * @param orientation
	 * @param directory - The directory of the image file
	 * @param filename - The filename of the image
	 * @return {@link Uri} of the image in the media database or null if the insert failed
	 */
	public static Uri addImage(Context context, ContentResolver cr, String imageName,
			String description, long dateTaken, Location location, int orientation,
			String directory, String filename) {

		ContentValues values = new ContentValues( 7 );
		values.put( Images.Media.TITLE, imageName );
		values.put( Images.Media.DISPLAY_NAME, imageName );
		values.put( Images.Media.DESCRIPTION, description );
		values.put( Images.Media.DATE_TAKEN, Long.valueOf( dateTaken ) );
		values.put( Images.Media.MIME_TYPE, "image/jpeg" );
		values.put(Images.Media.ORIENTATION, orientation);

		File parentFile = new File(directory);
		String data = parentFile.toString().toLowerCase();
		String name = parentFile.getName().toLowerCase();
		// The bucket id is the hash of the lower-cased directory path, so the same folder always
		// maps to the same bucket.
		values.put(Images.ImageColumns.BUCKET_ID, data.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);

		// Save the location
		if (location != null) {
			values.put(Images.Media.LATITUDE, location.getLatitude());
			values.put(Images.Media.LONGITUDE, location.getLongitude());
		}

		// The file path column is set only when both the directory and the file name are given.
		if( directory != null && filename != null ) {
			String filePath = directory + "/" + filename;
			values.put( Images.Media.DATA, filePath );
		}

		Uri uri = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		// query the row which was inserted into the database
		if( uri != null ) {
			Cursor cursor = cr.query( uri, new String[] {Images.ImageColumns._ID, Images.ImageColumns.DISPLAY_NAME,
					Images.ImageColumns.DATA, Images.ImageColumns.TITLE}, null, null, null );
			if( cursor != null )
				cursor.close();
		}

		
		return uri;
	}

}
