package com.ibm.ecm.util;

import java.awt.Color;

/**
 * Color helpers for the theme.
 */
public class ColorUtil {

	/**
	 * A color that stands out against the background: the background's brightness moved by the
	 * amount (0 to 1) towards white for a dark background and towards black for a light one.
	 * 
	 * @return the color as six hex digits, without "#", e.g. "2b4c6f"
	 */
	public static String generateAutoHexColor(Color background, double amount) {
		float[] hsb = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);
		float brightness = hsb[2];
		// perceived lightness of the background decides the direction
		double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) / 255;
		if (luminance < 0.5)
			brightness = (float) Math.min(1.0, brightness + amount);
		else
			brightness = (float) Math.max(0.0, brightness - amount);
		int rgb = Color.HSBtoRGB(hsb[0], hsb[1], brightness) & 0xFFFFFF;
		return String.format("%06x", rgb); //$NON-NLS-1$
	}
}
