package sab.gt.shared.orders.swap;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.contract2.ContractSearchJobTest;
import app.impact.search.ImpactQueryContractActivity;
import control.Control;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsFragment;
import sab.gt.impact.portfolio.PortfolioJobTest;
import zalbevio.ZalbeVio;

/**
 * Swap holdings: alice (a swap account at the stand-in) swaps her 10 ACME for Globex. This build shows no Swap
 * button (AllowedFeatures.isAccountRegAllowed: a multi-account or partner build only), so the sheet is opened as
 * ACME's contract details' Swap button opens it (ContractDetailsFragment.onSwapClick); the rest is taps: the sheet
 * sells her ACME, the buy side's search picks GLBX, Preview, Submit swap; the stand-in sells the ACME and buys GLBX
 * with the proceeds, and her portfolio follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SwapJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void swapSellsTheHoldingAndBuysTheTarget() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        ContractSearchJobTest.openDetails(app, ContractSearchJobTest.search(app, "ACM"));
        Activity details = app.top();
        ContractDetailsFragment cd = null;
        for (Fragment f : ((FragmentActivity) details).getSupportFragmentManager().getFragments()) {
            if (f instanceof ContractDetailsFragment) cd = (ContractDetailsFragment) f;
        }
        ContractDetailsFragment fragment = cd;
        assertTrue("no position", app.follow(15000, () -> fragment.record() != null && fragment.record().hasPosition()));
        SwapBottomSheetDialogFragment.showContractDialog(fragment.record(), fragment.getParentFragmentManager());

        // the held ACME is the sell side, once its data and the swap order type have arrived
        assertTrue("no sell side: " + app.dialogTexts(), app.follow(15000, () ->
                app.dialogTexts().contains("Swap ACME") && app.dialogTexts().contains("Amount: 10.00 ACME")));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        sheet.findViewById(R.id.buyOrderViewSecond).findViewById(R.id.select_contract).performClick();
        assertTrue("no search", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity));
        EditText editor = (EditText) app.find(R.id.EditTextContractSelect);
        editor.setText("GLB");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = (RecyclerView) app.find(R.id.type_ahead_result_list);
        assertTrue("not picked", app.tapUntil(15000, () -> resultRow(results), () -> app.top() == details));
        assertTrue("no buy side: " + app.dialogTexts(), app.follow(15000, () -> app.dialogTexts().contains("Swap ACME for GLBX")
                && app.dialogTexts().contains("Globex Industries")));

        sheet.findViewById(R.id.buttonPreviewSwap).performClick();
        assertTrue("no preview: " + app.dialogTexts(), app.follow(15000, () -> app.dialogTexts().contains("Submit swap")
                && app.dialogTexts().contains("Market") && app.dialogTexts().contains("Amount")));
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.getWindow().getDecorView().findViewById(R.id.submit_order).performClick();
        assertTrue("preview still open", app.follow(10000, () -> !preview.isShowing()));

        details.onBackPressed();
        ZalbeVio portfolio = Control.getInstance().getPortfolioByType(shared.app.BaseClient.getPortfolioType());
        assertTrue("positions: " + PortfolioJobTest.symbols(portfolio), app.follow(15000, () -> {
            List<String> held = PortfolioJobTest.symbols(portfolio);
            return held.contains("INIT -20.00") && held.size() == 2 && held.stream().anyMatch(s -> s.startsWith("GLBX "));
        }));
    }

    /** The first contract row of the search results. */
    private static View resultRow(RecyclerView results) {
        for (int k = 0; k < results.getChildCount(); k++) {
            if (results.getChildAt(k).findViewById(R.id.SYMBOL) != null) return results.getChildAt(k);
        }
        return null;
    }
}
