/*
 * Shared base for scanner list fragments. setup reads the launching intent to choose the selected
 * scanner: it builds one from a JSON blob, or looks one up by name and instrument in the
 * ScannerHelper store. It then calls onSetupComplete, attaches an adapter and click listener to
 * the host's ListView, puts the scanner into the adapter's quote model, and reuses or creates the
 * quote subscription. onActivityResult writes editor results back into the stored scanner, saves
 * the store and refreshes the subscription. setup must run first, because the other methods use
 * host, rootView, adapter and subscription, which it assigns.
 */
package app.scanner2;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import app.rules.ContentItem;
import app.rules.RuleSetStore;
import app.rules.ScannerContent;
import app.rules.ScannerLabel;
import app.rules.ScannerUtils;
import app.rules.TextItem;

import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import res.ViewIds;

import utils.MessageUtils;

/**
* ScannerFragmentBase providing common logic for scanner fragments.
*/
public abstract class ScannerFragmentBase {

     public ScannerListHost host;
     /**
      * Kept across calls to setup; a new adapter is built only while this is null.
      */
     public ScannerTableAdapter adapter;
     /**
      * The scanner currently shown; set by setup and replaced by onActivityResult after an edit.
      */
     public TextItem selectedScanner3;
     public View rootView;
     /**
      * Either the subscription already located through the host or one created by setup around the
      * adapter's quote model.
      */
     public ScannerQuoteHost subscription;


     public ScannerTableAdapter getAdapter() {
        return adapter;
     }

     /**
     * Called once scanner rule retrieved
     */
     public abstract void onSetupComplete();

     public Activity getHostActivity() {
          return host.getActivity();
     }

     /**
      * Called once scanner rule not found - allow UI to show error
      */
     public abstract void onScannerNotFound();

     /**
     * Setup UI based on intent from where fragment launched
     */
     public void setup(ScannerListHost host, View rootView) {
       this.host = host;
       this.rootView = rootView;

       Intent intent = host.getIntent();
       BaseBundle args = intent.getExtras();
       String preloadInstrument = args.getString("INSTRUMENT_CODE");
       String jsonScanner = args.getString("BLOB");
       String preloadScanner = args.getString("SCANNER_NAME");
       final List<TextItem> scanners = getScannerHelper().getItems();
       // A JSON blob takes precedence, and the predefined scanner list is not consulted at all in
       // that case.
       if (jsonScanner != null){
         //Creates item from JSON
         selectedScanner3= new ScannerLabel(preloadScanner, jsonScanner);
       }else{
         //found scanner with preloadScanner in predefined list
         final int foundIndex = scanners.size() > 0 ? ScannerUtils.indexOfItem(scanners, preloadScanner, preloadInstrument) : -1;

         // Requires a non-empty list and a match; indexOfItem is skipped for an empty list, which
         // leaves foundIndex at -1.
         boolean valid = scanners.size() != 0 && foundIndex >= 0;

         if (!valid) {
           MessageUtils.logError(foundIndex < 0 ? ("Open scanner not found! name=" + preloadScanner + " instrument=" + preloadInstrument) : "Scanners model is empty.");
           // Returns before the adapter and subscription are touched, so on a first call they
           // remain null.
           onScannerNotFound();
           return;
         }
         selectedScanner3 = scanners.get(foundIndex);
       }
         // Called once selectedScanner3 is set but before any adapter is attached to the list.
         onSetupComplete();


       ScannerQuoteHost existingSubscription = this.host.locateScannerQuoteSubscription();
       // The existing subscription's quote model is handed to createAdapter; it is null when no
       // subscription was found.
       ScannerQuoteTableModel existingSearch = existingSubscription == null ? null : existingSubscription.getQuotes();
       final ListView listView = this.host.getListView();
       final ScannerTableAdapter adapterCreated;

       // A second setup call keeps the adapter it already has rather than building a new one.
       if (adapter == null) {
         adapterCreated = createAdapter(existingSearch);
         adapter=adapterCreated;
       } else {
         adapterCreated = null;
       }
       listView.setAdapter(adapter);
       final AdapterView.OnItemClickListener listener = createItemClickListener();
       listView.setOnItemClickListener(listener);

       // Empty-state handling is wired only after the adapter is attached, because it is given
       // that adapter.
       BaseUIUtil.setupEmptyStateFromView(rootView, listView, adapter);

       ScannerQuoteTableModel search = adapter.getQuoteModel();
       search.setEntry(selectedScanner3);

       // A new subscription is created only when the host had none, and it wraps the model that
       // now holds the selected scanner.
       subscription = existingSubscription ==null? this.host.createScannerQuoteSubscription(search): existingSubscription;
    }

     public static RuleSetStore getScannerHelper() {
          return ScannerHelper.getInstance();
     }

     public void hideEmptyLabel(String[] symbolListToDelete) {
          // The work is posted to the UI thread, so callers on any thread can use this to hide the
          // empty label view.
          host.getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                    View emptyView = rootView.findViewById(ViewIds.empty_label);
                    emptyView.setVisibility(View.GONE);
               }
          });
     }

     public TextItem getSelectedScanner() {
        return selectedScanner3;
     }

     public abstract ScannerTableAdapter createAdapter(ScannerQuoteTableModel quoteModel);

     /**
      * Handler for clicks on the list entries.
      *
      * @return the handler.
     */
     public abstract AdapterView.OnItemClickListener createItemClickListener();

     /**
      * Only EDIT_SCANNER results are handled. The stored scanner is found again from the editor's
      * entered text and instrument code, then its exclude type and extra filters are updated.
      */
     public void onActivityResult(int requestCode, Intent data) {
       if (requestCode == RequestCodes.EDIT_SCANNER) {
             String extraInstrument = data.getStringExtra("INSTRUMENT_CODE");
             final EditScannerLogic.EditFilterState filter = data.getParcelableExtra(EditScannerLogic.EditFilterState.parcelKey);
             final List extra = ScannerHelper.parseExtraParams(data);
             final RuleSetStore scannerHelper = getScannerHelper();
             int selectedIndex = ScannerUtils.indexOfItem(scannerHelper.getItems(),
                    filter.getEnteredText(), extraInstrument);
             final ContentItem selected = (ContentItem) scannerHelper.getItems().get(selectedIndex);
             final ScannerContent content = selected.getContent();
             content.setExclude(filter.getSelectedType());
             content.setFilters(extra);
             // The store is saved before the quote model and subscription are refreshed, so what
             // is saved matches what gets requested.
             scannerHelper.save();
             selectedScanner3 =selected;
             ScannerQuoteTableModel search = adapter.getQuoteModel();
             search.setEntry(selectedScanner3);
             // The refresh comes after setEntry, so it uses the edited scanner.
             subscription.refresh();
       }
     }

     /**
      * Builds a new ScannerContent from the same editor extras plus SCANNER_TYPE_CODE, without
      * reading or changing the store.
      */
     public static ScannerContent parseScannerFromIntent(Intent data) {
         final String instrument = data.getStringExtra("INSTRUMENT_CODE");
         final EditScannerLogic.EditFilterState filter = data.getParcelableExtra(EditScannerLogic.EditFilterState.parcelKey);
         final List extra = ScannerHelper.parseExtraParams(data);
         final String code = data.getStringExtra("SCANNER_TYPE_CODE");
         return new ScannerContent(filter.getEnteredText(), instrument, code, filter.getSelectedType(), extra);
     }

     public ScannerQuoteHost getSubscription() {
        return subscription;
     }
}
