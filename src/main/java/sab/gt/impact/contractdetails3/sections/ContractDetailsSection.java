package sab.gt.impact.contractdetails3.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.flags.IntFlags;

import app.impact2.SectionHost;

import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

import account.Account;

import control.Record;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.config.SectionConfig;

import utils.MarginPair;

/**
 * Interface that should be implemented in all classes, that will be a section of contract details.
 */
public interface ContractDetailsSection {

   /**
    * Logic on updating main {@link Record} in the fragment should be placed here.
    *
    * @param record record with updated data.
    */
   default void updateUiFromRecord(Record record) {
   }

   /**
    * Updates the section from the underlying contract record.
    * @param record underlying record
    */
   default void updateFromUnderlyingRecordUi(Record record) {}

   /**
    * Invoked when account changes.
    *
    * @param profile the new account
    */
   default void onAccountChanged(Account profile) {
   }

   /**
    * Sections that keep no record return null, and callers must handle that.
    */
   default Record record() {
      return null;
   }

   String sectionName();

   SectionConfig sectionData();

   /**
    * Sets parent of the section.
    */
   void setContainer(SectionHost container);

   /**
    * @return field flags required by section. Can be null.
    */
   default IntFlags mktDataFlags() {
      // Null means the section asks for no extra market data fields.
      return null;
   }

   /**
    * @return extra flags for the underlying contract.
    * Can be null.
    */
   default IntFlags underlyingMktDataFlags() {
      return null;
   }

   BaseSubscription getSubscription();

   /**
    * A section template item can be replaced with a placeholder view if the section
    * can't be visible in current conditions
    * @return true if it can be visible
    */
   default boolean canBeVisible() {
      return true;
   }

   /**
    * Sends message to the web app. Does nothing unless the section is web driven.
    */
   default void sendMessageToWebApp(String message) {

   }

   /**
    * Applies the section's side and top margins to the view.
    * @param v not-null {@link View}
    * @param d nullable section data; nothing is applied when null
    */
   static void applyMargins(View v, SectionConfig d) {
      if (d != null) {
         // Only the top margin is set; -1 is passed for the bottom value.
         ContractUiUtils.applyMargins(v, d.getSideMargins(), new MarginPair(d.getTopMargin(), -1));
      }
   }

   /**
    * Inflates the section wrapper when the section needs a bottom separator.
    * @param d nullable section data
    * @return the wrapper, or null when none is needed
    */
   static ViewGroup inflateWrapper(SectionConfig d,
      LayoutInflater l,
      ViewGroup vg) {
      if (d == null) {
         return null;
      }
      // Without a separator no wrapper is inflated, so the caller uses its own container directly.
      if (!d.isNeedBottomSeparator()) {
         return null;
      }
      ViewGroup wrapper = (ViewGroup)l.inflate(R.layout.contract_details_3_section_wrapper, vg, false);
      // This always shows the divider, since any other case has already returned.
      BaseUIUtil.setVisibleOrGone(wrapper.findViewById(R.id.bottom_divider), d.isNeedBottomSeparator());
      return wrapper;
   }
}
