/*
 * Identifies a charted series by a key string built from its source, labels, symbol, side flag,
 * options, fx panel flag and pan; equals and hashCode look only at that string. The constructors
 * chain down to the last one: the short form fills in LINE and empty arrays, and the next turns
 * the symbol into a request key through TimeSeriesRequest.buildRequestKey. The one after that
 * builds the key with buildKey. The with methods return new keys instead of changing this one,
 * while lastIndex and seriesIndex are mutable and not part of identity.
 */
package app.study;

import app.contract2.ContractDescriptor;
import history.TimeSeriesPan;
import history.TimeSeriesRequest;
import text.CoreUtils;

import java.util.List;

public class TimeSeriesKey {
   public final String key;
   public final String[] parameters;
   public final String[] defaults;
   public final String symbol;
   public final String label;
   public final String intervalLabel;
   public final Boolean sideFlag;
   public final List options;
   public final Boolean fxPanel;
   public final TimeSeriesPan pan;
   public final ContractDescriptor source;
   public int lastIndex;
   public int seriesIndex;
   public final ChartType chartType;

   public TimeSeriesKey(ContractDescriptor source, String symbol, String label, Boolean fxPanel) {
      // label is passed while the side flag, interval, options and pan are null, so buildKey still
      // yields a key when the source has a descriptor.
      this(source, symbol, fxPanel, label, (Boolean)null, (String)null, ChartType.LINE, new String[0], new String[0], (List)null, (TimeSeriesPan)null);
   }

   public TimeSeriesKey(ContractDescriptor source, String symbol, String label, String intervalLabel, ChartType chartType, String[] parameters, String[] defaults, List options, Boolean sideFlag, Boolean fxPanel, TimeSeriesPan pan) {
      // From here on, symbol holds the request key, which encodes bar-family membership,
      // parameters and defaults, not the raw symbol.
      this(source, TimeSeriesRequest.buildRequestKey(symbol, ChartType.isBarFamily(chartType), parameters, defaults), fxPanel, label, sideFlag, intervalLabel, chartType, parameters, defaults, options, pan);
   }

   public TimeSeriesKey(ContractDescriptor source, String symbol, Boolean fxPanel, String label, Boolean sideFlag, String intervalLabel, ChartType chartType, String[] parameters, String[] defaults, List options, TimeSeriesPan pan) {
      this(source, symbol, fxPanel, label, sideFlag, intervalLabel, chartType, parameters, defaults, options, buildKey(source, symbol, label, intervalLabel, sideFlag, options, fxPanel, pan), pan);
   }

   public TimeSeriesKey(ContractDescriptor source, String symbol, Boolean fxPanel, String label, Boolean sideFlag, String intervalLabel, ChartType chartType, String[] parameters, String[] defaults, List options, String key, TimeSeriesPan pan) {
      this.source = source;
      this.symbol = symbol;
      this.label = label;
      this.intervalLabel = intervalLabel;
      this.sideFlag = sideFlag;
      this.parameters = parameters;
      this.defaults = defaults;
      this.options = options;
      this.chartType = chartType;
      this.key = key;
      this.fxPanel = fxPanel;
      // The key was built from pan as passed, so a null pan adds nothing to the key while this
      // field still holds NONE.
      this.pan = pan == null?TimeSeriesPan.NONE:pan;
   }

   /**
    * Returns an empty string when the source has no descriptor or both labels are null. Otherwise
    * the layout is descriptor:label:interval:symbol:sign:options, then the fx flag and the pan.
    * For example, descriptor D, interval 5m, symbol S, side flag true, options a and b, fx flag
    * false and no pan give D::5m:S:+:a;b;fx_p_off. source must not be null.
    */
   public static String buildKey(ContractDescriptor source, String symbol, String label, String intervalLabel, Boolean sideFlag, List options, Boolean fxPanel, TimeSeriesPan pan) {
      StringBuilder buf = new StringBuilder();
      String sourceDescriptor = source.getDescriptor();
      if(sourceDescriptor != null && (label != null || intervalLabel != null)) {
         buf.append(sourceDescriptor);
         buf.append(":");
         if(label != null) {
            buf.append(label);
         }

         buf.append(":");
         if(intervalLabel != null) {
            buf.append(intervalLabel);
         }

         buf.append(":");
         buf.append(symbol);
         buf.append(":");
         // A null side flag or fx flag is written as if it were false.
         buf.append(sideFlag != null && sideFlag.booleanValue()?'+':'-');
         buf.append(":");
         if(options != null) {
            for(String option : (List<String>)options) {
               buf.append(option);
               buf.append(";");
            }
         }

         buf.append(fxPanel != null && fxPanel.booleanValue()?"fx_p_on":"fx_p_off");
         if(pan != null) {
            // The pan text follows the fx flag with no separator.
            buf.append(pan);
         }
      }

      return buf.toString();
   }

   public ContractDescriptor getSource() {
      return this.source;
   }

   public String[] getDefaults() {
      return this.defaults;
   }

   public String getSymbol() {
      return this.symbol;
   }

   public String getIntervalLabel() {
      return this.intervalLabel;
   }

   public String[] getParameters() {
      return this.parameters;
   }

   /**
    * Keeps the stored symbol as it is and rebuilds only the key string.
    */
   public TimeSeriesKey withLabelAndInterval(String label, String intervalLabel, TimeSeriesPan pan) {
      String keyDescriptor = buildKey(this.source, this.symbol, label, intervalLabel, this.sideFlag, this.options, this.fxPanel, pan);
      return new TimeSeriesKey(this.source, this.symbol, this.fxPanel, label, this.sideFlag, intervalLabel, this.chartType, this.parameters, this.defaults, this.options, keyDescriptor, pan);
   }

   public TimeSeriesKey withChartType(ChartType chartType, String label, String symbol, String[] parameters) {
      // Turns the new raw symbol into a request key with this key's defaults, then rebuilds the
      // key string; the interval and pan are kept.
      String symDescriptor = TimeSeriesRequest.buildRequestKey(symbol, ChartType.isBarFamily(chartType), parameters, this.defaults);
      String keyDescriptor = buildKey(this.source, symDescriptor, label, this.intervalLabel, this.sideFlag, this.options, this.fxPanel, this.pan);
      return new TimeSeriesKey(this.source, symDescriptor, this.fxPanel, label, this.sideFlag, this.intervalLabel, chartType, parameters, this.defaults, this.options, keyDescriptor, this.pan);
   }

   public ChartType getChartType() {
      return this.chartType;
   }

   public String getDisplayName() {
      return this.label != null?this.label:(this.intervalLabel != null?this.intervalLabel:null);
   }

   /**
    * Like getDisplayName, but an interval alone gets " bars" added: 5 min gives 5 min bars. Both
    * methods return null when neither label is set.
    */
   public String getDescription() {
      return this.label != null?this.label:(this.intervalLabel != null?this.intervalLabel + " bars":null);
   }

   public boolean isBidAsk() {
      // Substring test on the stored symbol, which may be a request key.
      return this.symbol.contains("#YIELD_BID_ASK") || this.symbol.contains("#BID_ASK");
   }

   public String getKey() {
      return this.key;
   }

   public int getLastIndex() {
      return this.lastIndex;
   }

   public void setLastIndex(int lastIndex) {
      this.lastIndex = lastIndex;
   }

   public Boolean getSideFlag() {
      return this.sideFlag;
   }

   public TimeSeriesPan getPan() {
      return this.pan;
   }

   public List getOptions() {
      return this.options;
   }

   public String getLabel() {
      return this.label;
   }

   public int getSeriesIndex() {
      return this.seriesIndex;
   }

   @Override
   public boolean equals(Object obj) {
      // Requires an exact class match, so a subclass instance never equals a TimeSeriesKey.
      if(obj != null && this.getClass() == obj.getClass()) {
         TimeSeriesKey other = (TimeSeriesKey)obj;
         return CoreUtils.stringsEqual(this.key, other.key);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Needs a non-null key, and the last constructor stores whatever key it is given.
      return this.key.hashCode();
   }

   @Override
   public String toString() {
      // The pan appears only when isPan is true.
      return "TimeSeriesKey[key=" + this.key + (this.pan.isPan()?"; pan=" + this.pan:"") + "]";
   }

   public void setSeriesIndex(int seriesIndex) {
      this.seriesIndex = seriesIndex;
   }
}
