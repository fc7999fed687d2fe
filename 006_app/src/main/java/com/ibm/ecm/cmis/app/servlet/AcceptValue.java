/*
 * Holds one parsed Accept header entry: a media range and its quality. Entries sort with the
 * highest quality first, and sameMediaType tests a concrete media type against the range.
 */
package com.ibm.ecm.cmis.app.servlet;

class AcceptValue implements Comparable<AcceptValue>
{
   private String _mediaTypeRange;
   private float _quality;
   
   public AcceptValue(String mediaTypeRange, float quality)
   {
      _mediaTypeRange = mediaTypeRange;
      _quality = quality;
   }
   
   public String getMediaTypeRange()
   {
      return _mediaTypeRange;
   }

   public float getQuality()
   {
      return _quality;
   }

   /**
    * Orders by descending quality, so an ascending sort puts 0.9 before 0.5. Equal qualities
    * compare as 0, and a stable sort keeps their header order.
    */
   @Override
   public int compareTo(AcceptValue o)
   {
      if (_quality > o._quality)
      {
         return -1;
      }
      else if (_quality < o._quality)
      {
         return 1;
      }
      else
      {
         return 0;
      }
   }

   public boolean sameMediaType(String mediaType)
   {
      if (_mediaTypeRange.contains("*"))
      {
         if (_mediaTypeRange.equals("*/*"))
         {
            return true;
         }
         
         String regex = _mediaTypeRange.replace("*", ".*");
         return mediaType.matches(regex);
      }
      else if (_mediaTypeRange.contains(";"))
      {
         return _mediaTypeRange.startsWith(mediaType);
      }
      else
      {
         return mediaType.startsWith(_mediaTypeRange);
      }
   }
}
