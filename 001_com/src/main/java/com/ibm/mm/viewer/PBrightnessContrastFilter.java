package com.ibm.mm.viewer;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Image filter for changing the brightness and contrast of an image.
 */
class PBrightnessContrastFilter extends RGBImageFilter
{
   /**
    * The brightness change in percent.
    */
   float brightness = 100;

   /**
    * The contrast change in percent.
    */
   float contrast = 100;

   /**
    * Constructor.
    */
   public PBrightnessContrastFilter(float brightness, float contrast)
   {
      // filterRGB ignores x and y, so this flag lets the filter be applied once to each
      // colour-table entry of an indexed image instead of to every pixel.
      canFilterIndexColorModel = true;
      this.brightness = brightness;
      this.contrast = contrast;
   }

   /**
    * Defines the image filter.
    *
    * @param x The horizontal position.
    * @param y The vertical position.
    * @param rgb The RGB value at the position.
    * @return The transformed RGB value at the position.
    */
   public int filterRGB(int x, int y, int rgb)
   {
      int red   = (rgb & 0x00FF0000) >> 16;
      int green = (rgb & 0x0000FF00) >> 8;
      int blue  = (rgb & 0x000000FF);

      // Is the contrast changed?
      if (contrast / 100 != 1)
      {
         float c = contrast / 100;

         // Contrast stretches each channel away from 127. With contrast 200, red 200 becomes 2 *
         // 73 + 127 = 273, which is clamped to 255.
         red = (int)(c * (red - 127.0)) + 127;

         if (red > 255) red = 255;

         if (red < 0) red = 0;

         green = (int)(c * (green - 127.0)) + 127;

         if (green > 255) green = 255;

         if (green < 0) green = 0;

         blue = (int)(c * (blue - 127.0)) + 127;

         if (blue > 255) blue = 255;

         if (blue < 0) blue = 0;
      }

      // Brightness scales the HSB brightness, so 100 leaves the colour unchanged. The result is
      // clamped to 1. HSBtoRGB always returns an opaque pixel, whatever the input alpha.
      float[] c = Color.RGBtoHSB(red, green, blue, null);
      float brightn = brightness / 100;

      c[2] = c[2] * brightn;

      if (c[2] > 1) c[2] = 1;

      return (rgb & 0xFF000000) | (Color.HSBtoRGB(c[0], c[1], c[2]) & 0x00FFFFFF);
   }
}
