package app.anim;

/**
 * Log tags for classes.
 */
public class TagHelper {

	/**
	 * The simple name of the class, for example "RotatedRegionDecoder".
	 */
	public static String tagFor(Class<?> cls) {
		return cls.getSimpleName();
	}
}
