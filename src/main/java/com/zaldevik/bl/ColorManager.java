/*
 * Keeps a static table from color keys to hex codes, plus fixed lists of palette colors and corner
 * icon style classes. Until init or setCustomColor adds entries, getCustomColor returns DEF_COLOR
 * for every key. init either seeds each palette color mapped to itself or adopts a given map, and
 * setCustomColor stores a BlColor converted to hex.
 */
package com.zaldevik.bl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ColorManager {
   public static final String DarkBrown = "#a64b4b"; 
   public static final String DarkBlue = "#4b4ba6";
   public static final String DarkViolet = "#784ba6"; 
   public static final String CadetBlue = "#4b78a6"; //default
   public static final String MediumOrchid = "#a64ba6";
   public static final String DarkCyan = "#4ba6a6";
   public static final String DarkMagenta = "#a64b78";
   public static final String LimeGreen = "#4ba64b";  
   public static final String MediumGreen = "#4ba678";
   
   public static final String DEF_COLOR=CadetBlue;
   
   
   static final List<String> colors = Arrays.asList(
  		 DarkBrown,
  		 DarkBlue, 
  		 DarkViolet, 
  		 CadetBlue, 
  		 MediumOrchid,
  		 DarkCyan,
  		 DarkMagenta,
  		 LimeGreen,  
  		 MediumGreen 

     );   
   
   private static HashMap<String, String> customColors=new HashMap<String, String>();
   
   public static String getCustomColor(String indexColor) {
      
      // Null keys and keys missing from the table both resolve to DEF_COLOR, so callers never
      // receive null.
      if (indexColor==null) return DEF_COLOR;
      
      String realColor=customColors.get(indexColor);
      if (realColor==null) realColor=DEF_COLOR;
      return realColor;
   }
   
   /**
    * Scales each channel by 255 and truncates, giving two uppercase hex digits per channel, unlike
    * the lowercase palette constants; for example, red 0.5 gives 127, written 7F.
    */
   private static String toRGBCode( BlColor color )  {
	   return String.format( "#%02X%02X%02X",
	           (int)( color.getRed() * 255 ),
	           (int)( color.getGreen() * 255 ),
	           (int)( color.getBlue() * 255 ) );
   }
   
   

   
   public static void setCustomColor(String name, BlColor realColor) {
	   customColors.put(name, toRGBCode (realColor));
   }   
   
   
   /**
    * A non-null map becomes the table itself, so later setCustomColor calls write into the
    * caller's map; null adds the palette entries to the existing table.
    */
   public static void init(HashMap<String, String> customColors) {
      
      if (customColors==null) {
         for (String color : colors) ColorManager.customColors.put(color, color);
      }    
      else
         ColorManager.customColors=customColors;
   }
      
   public static HashMap<String, String> getCustomColors() {
      return customColors;   
   }
   
   public static String getTextWebColor() {
      return "#ffffff";   
   }
   
   public static String getCornerIconStyleClass(String color) {
       return "group_corner"; 
   }
   
   public static String getRemarkCornerIconStyleClass(String color) {
	    return "icon_corner_remark"; 
   }
   
   public static List<String> getCornerIconStyleClassArray() {
	   String[] corners={
	    "icon_corner_a64b4b",    
	    "icon_corner_4b4ba6",
	    "icon_corner_784ba6",
	    "icon_corner_a64ba6",
	    "icon_corner_4ba6a6",
	    "icon_corner_a64b78",
	    "icon_corner_4ba64b",
	    "icon_corner_4ba678",
	    "icon_corner_4b78a6",
	   };
	   return Arrays.asList(corners);
   }
   
   public static List<String> getColors() {
      return colors;   
   }
}
