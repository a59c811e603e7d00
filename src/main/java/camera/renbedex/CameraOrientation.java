/*
 * Converts camera rotation in degrees into quarter turns (0 to 3) and adds one extra turn for the
 * display when the requested orientation needs it.
 */
package camera.renbedex;

import android.content.Context;
import android.content.res.Configuration;

import com.miteksystems.renbedex.utils.Utils;

public abstract class CameraOrientation
{
	public static int degreesToQuarterTurns(int degrees)
	{
		switch (degrees)
		{
			case 0:
				return 0;
			case 90:
				return 1;
			case 180:
				return 2;
			case 270:
				return 3;
			default:
				// Any other value, including 360 or a non-multiple of 90, counts as no turn.
				return 0;
		}
	}
	public static int getCameraQuarterTurns(Context context) { return degreesToQuarterTurns(Utils.getCameraRotationDegrees(context)); }

	public static int getDisplayQuarterTurns(Context context, int orientation)
	{
		int turns = degreesToQuarterTurns(Utils.getCameraRotationDegrees(context));
		// One extra quarter turn when the adjustment applies
		if (needsOrientationAdjust(context, orientation))
		{
			++turns;
			// Keeps the count in 0..3, e.g. a camera at 270 degrees gives 3, plus one is 4, which
			// wraps to 0.
			turns = turns % 4;
		}
		return turns;
	}


	public static boolean needsOrientationAdjust(Context context, int orientation)
	{
		// Only requested orientations 2 and 3 can need the adjustment, and only on a device whose
		// basic orientation is portrait.
		if (2 != orientation && 3 != orientation) return false;
		final int basicOrientation = Utils.getDeviceBasicOrientation(context);
		return Configuration.ORIENTATION_PORTRAIT == basicOrientation;
	}
}
