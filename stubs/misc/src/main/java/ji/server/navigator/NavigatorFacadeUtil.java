// Stand-in for the viewer server facade (ji.server.navigator): plain stand-in. The viewer server is a
// separate product that is not installed here, so the facade reports that it could not start.
package ji.server.navigator;

import java.awt.ComponentOrientation;
import java.util.Locale;

/** Helpers of the viewer server facade. */
public class NavigatorFacadeUtil {

	private NavigatorFacadeUtil() {
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	/** Replaces every occurrence of find in s. */
	public static String replace(String s, String find, String replacement) {
		return s == null ? null : s.replace(find, replacement);
	}

	/** The language part of a locale name such as en_US. */
	public static String getSupportedLanguage(String locale) {
		if (locale == null)
			return null;
		int i = locale.indexOf('_');
		return (i < 0 ? locale : locale.substring(0, i)).toLowerCase(Locale.ENGLISH);
	}

	public static boolean isRightToLeft(Locale locale) {
		return !ComponentOrientation.getOrientation(locale).isLeftToRight();
	}

	/** The MIME types the viewer server shows: none, as it is not installed. */
	public static String[] getProViewableTypes() {
		return new String[0];
	}

	public static String[] getVirtualViewableTypes() {
		return new String[0];
	}

	public static String getPluginName(Locale locale) {
		return "Viewer platform";
	}
}
