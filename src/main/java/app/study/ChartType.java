/*
 * Defines named chart kinds that add themselves to a shared table keyed by name, so fromName can
 * turn a stored name back into the instance. The static block creates the four built-in kinds,
 * with labels taken from UiStrings. It then groups them into BASIC_TYPES and BAR_FAMILY.
 */
package app.study;

import app.strings.UiStrings;
import text.CoreUtils;

import java.util.Hashtable;

public class ChartType {
   public static final Hashtable registry = new Hashtable();
   public static final ChartType LINE;
   public static final ChartType BAR;
   public static final ChartType CANDLE;
   public static final ChartType ZBAR;
   public final String label;
   public final String name;
   public static ChartType[] BAR_FAMILY;
   public static ChartType[] BASIC_TYPES;

   /**
    * Because registration happens in the constructor, a later instance with the same name replaces
    * the earlier one in the table.
    */
   public ChartType(String name, String label) {
      this.label = label;
      this.name = name;
      registry.put(name, this);
   }

   public String getLabel() {
      return this.label;
   }

   public String getName() {
      return this.name;
   }

   @Override
   public String toString() {
      return "ChartType[" + this.name + "]";
   }

   public static ChartType fromName(String chartName) {
      // A name that CoreUtils.isEmpty rejects gives null before any lookup; an unregistered name
      // also gives null.
      return CoreUtils.isEmpty(chartName)?null:(ChartType)registry.get(chartName);
   }
   
   public static boolean isBarFamilyName(String name) {
      ChartType[] families = BAR_FAMILY;

      boolean has = false;
      // Linear scan comparing names; a null name matches nothing, since equals(null) is false.
      for(ChartType family : families) {
         if(family.getName().equals(name)) {has = true; break;}
      }
      
      return has;
   }

   public static boolean isBarFamily(ChartType type) {
      return isBarFamilyName(type.getName());
   }

   static {
      LINE = new ChartType("LINE", UiStrings.get(UiStrings.LINE_CHART));
      BAR = new ChartType("BAR", UiStrings.get(UiStrings.BAR_CHART));
      CANDLE = new ChartType("CANDLE", UiStrings.get(UiStrings.CANDLE_CHART));
      // ZBAR has an empty label and belongs to BAR_FAMILY but not to BASIC_TYPES.
      ZBAR = new ChartType("ZBAR", "");
      BASIC_TYPES = new ChartType[]{LINE, BAR, CANDLE};
      BAR_FAMILY = new ChartType[]{BAR, CANDLE, ZBAR};
   }
}
