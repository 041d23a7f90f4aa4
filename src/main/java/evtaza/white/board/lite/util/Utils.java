/*
 * Static helpers: a bounded random integer from one shared Random, and a market search intent for
 * the publisher in EVTAZA whose launch errors are ignored.
 */
package evtaza.white.board.lite.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Random;

public class Utils
{
	private static Random generator = new Random();
	private static final String EVTAZA = "Examplesoft";
	
	public static int getRandomNumber (int iMin, int iMax)
	{
		if (generator == null)
		{
			generator = new Random ();
		}
		
		int iRandomNumber = -1;
		// Gives -1 unless 0 <= iMin <= iMax and iMax > 0; iMax itself is excluded except when the
		// bounds are equal, so (2, 5) yields 2 + nextInt(3), one of 2 to 4, and (3, 3) yields 3.
		if (iMax >= iMin && iMax > 0 && iMin >= 0)
		{
			int iRealMax = iMax - iMin;
			if (iRealMax == 0)
			{
				iRandomNumber = iMin;
			}
			else
			{
				iRandomNumber = iMin + generator.nextInt(iRealMax);
			}
		}
		return iRandomNumber;
	}

	public static void searchMoreApps(Activity activity)
	{
		try
		{
			Intent marketIntent = new Intent();
			marketIntent.setAction(Intent.ACTION_VIEW);
			marketIntent.setData(
					Uri.parse("market://search?q=pub:" + EVTAZA)
					);
			activity.startActivity(marketIntent);
		}
		catch (ActivityNotFoundException na)
		{
			
		}
		catch (Exception e)
		{
			
		}
	}

}
