/*
 * Static helpers shared by the annotation classes, whose only state is the message bundle loaded
 * on first use. Each get method reads one key from the caller's Properties and turns its text into
 * a typed value, or returns the caller's default when the key is absent or the text does not
 * parse. Each set method writes the value as text in a form its get method reads back. Messages
 * and orientation follow the default locale: orientation is read on every call, while the bundle
 * is fixed once it has loaded.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Messages, orientation and typed annotation properties for the annotation package. Properties are
 * kept as strings: colors as "#rrggbb" (the alpha is set by each annotation from its transparency),
 * fonts as "name-style-size" (the form Font.decode reads), dimensions as "width,height" and binary
 * data in Base64. A missing or unreadable value gives the default; setting null removes the key.
 */
class PAnnotationUtilities
{
	private static final String RESOURCE_BASE_NAME = "com.ibm.mm.viewer.annotation.CMBAnnotationMessages";

	/**
	 * Shared by all callers for the life of the class; it stays null, and is looked up again, as
	 * long as no bundle loads.
	 */
	private static ResourceBundle annotationMessages = null;

	/**
	 * Loaded once; while no bundle is found the lookup is tried again on the next call.
	 */
	private static ResourceBundle getResourceBundle() {
		if (annotationMessages == null) {
			try {
				// The locale is the default one at the first successful load, so a later change of
				// the default locale does not change the messages.
				annotationMessages = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Locale.getDefault(),
						PAnnotationUtilities.class.getClassLoader());
			} catch (MissingResourceException e) {
			}
		}
		return annotationMessages;
	}

	/**
	 * Returns the key itself when no bundle has the message.
	 */
	public static String getMessage(String messageKey) {
		ResourceBundle bundle = getResourceBundle();
		if (bundle != null) {
			try {
				return bundle.getString(messageKey);
			} catch (MissingResourceException e) {
			}
		}
		// Falling back to the key means callers always get a non-null string to show, if they
		// passed a non-null key.
		return messageKey;
	}

	public static String getMessage(String messageKey, Object[] args) {
		try {
			// With a message of the form "Page {0} of {1}" and args {2, 5} this gives "Page 2 of
			// 5"; the pattern is looked up first, so the fallback rules of getMessage(String) hold
			// here too.
			return MessageFormat.format(getMessage(messageKey), args);
		} catch (IllegalArgumentException e) {
			// A message text that MessageFormat cannot read as a pattern is returned unformatted
			// rather than failing.
			return getMessage(messageKey);
		}
	}

	public static ComponentOrientation getComponentOrientation() {
		return isLeftToRight() ? ComponentOrientation.LEFT_TO_RIGHT : ComponentOrientation.RIGHT_TO_LEFT;
	}

	public static boolean isLeftToRight() {
		return ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
	}

	public static TitledBorder getTitledBorder(String title, int titleJustification, int titlePosition) {
		return BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title,
				titleJustification, titlePosition);
	}

	/**
	 * The font of the given family if this machine has it, otherwise the logical Dialog font, in
	 * the given style ("plain", "bold", "italic" or "bolditalic") and point size.
	 */
	public static Font getValidDefaultFont(String name, String style, int size) {
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String family = Font.DIALOG;
		for (int i = 0; i < families.length; i++) {
			// Matched without case, so "arial" finds "Arial", and the machine's own spelling is
			// what goes into the decoded name.
			if (families[i].equalsIgnoreCase(name)) {
				family = families[i];
				break;
			}
		}
		// For example name "arial", style "bold" and size 12 on a machine with Arial give
		// Font.decode("Arial-bold-12"); without Arial the text is "Dialog-bold-12".
		return Font.decode(family + "-" + style + "-" + size);
	}

	public static boolean getBooleanProperty(String key, Properties properties, boolean defaultValue) {
		String prop = properties.getProperty(key);
		if (prop == null)
			return defaultValue;
		// Only "true" or "false", in any case, count; text such as "yes" or "1" gives the default,
		// not false as Boolean.parseBoolean would.
		if (prop.equalsIgnoreCase("true"))
			return true;
		if (prop.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public static void setBooleanProperty(String key, Properties properties, boolean value) {
		properties.setProperty(key, Boolean.toString(value));
	}

	/**
	 * A value that is not a number, or lies outside minValue..maxValue (both inclusive), gives the
	 * default.
	 */
	public static int getIntegerProperty(String key, Properties properties, int defaultValue, int minValue, int maxValue) {
		String prop = properties.getProperty(key);
		if (prop == null)
			return defaultValue;
		try {
			int value = Integer.parseInt(prop.trim());
			// With minValue 1 and maxValue 10, " 7 " gives 7 after trimming, while "12" or "abc"
			// gives the default.
			if (value < minValue || value > maxValue)
				return defaultValue;
			return value;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void setIntegerProperty(String key, Properties properties, int value) {
		properties.setProperty(key, Integer.toString(value));
	}

	public static Color getColorProperty(String key, Properties properties, Color defaultValue) {
		String prop = properties.getProperty(key);
		if (prop == null)
			return defaultValue;
		try {
			// Color.decode goes through Integer.decode, so "#rrggbb", "0x" hex and plain decimal
			// text all parse; anything else gives the default.
			return Color.decode(prop.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void setColorProperty(String key, Properties properties, Color value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, "#" + Integer.toHexString(value.getRGB() & 0xFFFFFF));
	}

	public static String getStringProperty(String key, Properties properties, String defaultValue) {
		String prop = properties.getProperty(key);
		return prop == null ? defaultValue : prop;
	}

	public static void setStringProperty(String key, Properties properties, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	public static Font getFontProperty(String key, Properties properties, Font defaultValue) {
		String prop = properties.getProperty(key);
		// Text of only spaces counts as missing; any other text is handed to Font.decode as it
		// stands.
		if (prop == null || prop.trim().length() == 0)
			return defaultValue;
		return Font.decode(prop.trim());
	}

	public static void setFontProperty(String key, Properties properties, Font value) {
		if (value == null) {
			properties.remove(key);
			return;
		}
		String style;
		// Bold-and-italic is tested first because isBold alone would also be true for it;
		// Font("Serif", BOLD|ITALIC, 14) is written "Serif-bolditalic-14".
		if (value.isBold() && value.isItalic())
			style = "bolditalic";
		else if (value.isBold())
			style = "bold";
		else if (value.isItalic())
			style = "italic";
		else
			style = "plain";
		properties.setProperty(key, value.getName() + "-" + style + "-" + value.getSize());
	}

	public static Dimension getDimensionProperty(String key, Properties properties, Dimension defaultValue) {
		String prop = properties.getProperty(key);
		if (prop == null)
			return defaultValue;
		// The text is split at the first comma: "640,480" gives 640 by 480, while "640,480,1"
		// leaves "480,1" after the comma, which fails to parse and gives the default.
		int comma = prop.indexOf(',');
		if (comma < 0)
			return defaultValue;
		try {
			return new Dimension(Integer.parseInt(prop.substring(0, comma).trim()),
					Integer.parseInt(prop.substring(comma + 1).trim()));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void setDimensionProperty(String key, Properties properties, Dimension value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value.width + "," + value.height);
	}

	public static byte[] getDataProperty(String key, Properties properties, byte[] defaultValue) {
		String prop = properties.getProperty(key);
		if (prop == null)
			return defaultValue;
		try {
			// The basic Base64 decoder rejects line breaks and URL-safe characters, so such text
			// gives the default instead of partial data.
			return Base64.getDecoder().decode(prop.trim());
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	public static void setDataProperty(String key, Properties properties, byte[] value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, Base64.getEncoder().encodeToString(value));
	}
}
