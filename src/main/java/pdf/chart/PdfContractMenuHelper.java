/*
 * Inflates the standalone contract menu, opens the PDF intro for the quick-start item, and hides
 * the about item outside demo mode.
 */
package pdf.chart;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import control.Control;
import sab.gt.activity.pdf.PdfContractActivity;
import sab.gt.app.R;

public class PdfContractMenuHelper  {
    
    private final Activity activity;

    public PdfContractMenuHelper(Activity host, int stripId) {
        activity = host;
        host.findViewById(stripId);
    }

    public boolean inflateMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.pdf_contract_standalone_menu, menu);
        return true;
	}	

    public boolean handleMenuItem(MenuItem item) {
		switch(item.getItemId()) {

			case R.id.quick_start:
				PdfContractActivity.showPdfIntro( activity);
				return true;
		}
		// Any other item returns false, so the host handles it.
		return false;
	}

	public boolean prepareMenu(Menu menu) {
        if (!Control.isDemoMode() ) {
        	// The inflated menu must contain R.id.about, or item is null here.
        	MenuItem item = menu.findItem(R.id.about);
        	item.setVisible(false);
        }
        return true;
    }
}
