package app.ids;

/**
 * Android resource IDs, kept as raw values.
 */
public final class ResourceIds
{
	/**
	 * These raw copies won't track R class changes when resources regenerate.
	 */
	public static final int firstResId  = 2131231281;
	public static final int secondResId = 2131231283;
	public static final int thirdResId  = 2131231291;
	public static final int fourthResId = 2131231292;
}
