/*
 * Lazily reads a serialized SectionConfig from a Bundle under a fixed key and caches it; getTitle
 * returns its code name.
 */
package app.options.capabilities;

import android.os.Bundle;

import sab.gt.impact.contractdetails3.config.SectionConfig;

public final class SectionDescriptorHolder {

   public final Bundle bundle;
   public SectionConfig cached;

   public SectionDescriptorHolder(Bundle bundle) {
      this.bundle = bundle;
   }

   public final SectionConfig getDescriptor() {
      // A null result is not cached, so a missing entry is looked up again on each call.
      if (cached != null) {
         return cached;
      }
      Bundle b = bundle;
      SectionConfig sd =
         b != null ? (SectionConfig)b.getSerializable("impact.contractdetails.sectionDescriptor") : null;
      cached = sd;
      return sd;
   }

   public final String getTitle() {
      SectionConfig sd = getDescriptor();
      return sd != null ? sd.getCodeName() : null;
   }
}
