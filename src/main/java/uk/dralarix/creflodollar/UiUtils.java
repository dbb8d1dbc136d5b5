package uk.dralarix.creflodollar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme values for colouring views.
 */
public final class UiUtils
{
	private UiUtils()
	{
	}

	/**
	 * The resource a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getThemeAttributeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getForegroundColor(Context context)
	{
		return getThemeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The colour with the alpha of the theme's secondary text colour, so it reads as secondary
	 * text in that theme.
	 */
	public static int getSecondaryColor(Context context, int color)
	{
		int secondary = getThemeColor(context, android.R.attr.textColorSecondary, color);
		return (secondary & 0xFF000000) | (color & 0x00FFFFFF);
	}

	private static int getThemeColor(Context context, int attr, int defaultColor)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try
		{
			return values.getColor(0, defaultColor);
		}
		finally
		{
			values.recycle();
		}
	}
}
