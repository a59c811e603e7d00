package sab.gt.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import app.currency.CashBalance;
import app.currency.CashPositionsManager;
import app.activity.portfolio.PortfolioFragment;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioPageSwitcher;
import app.portfolio.view.PortfolioRow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.converter.ImpactConverterFragment;
import sab.gt.impact.converter.ImpactConverterFromFragment;
import sab.gt.impact.converter.ImpactConverterPostTradeFragment;
import sab.gt.impact.converter.ImpactConverterPreviewBottomSheetDialog;
import sab.gt.impact.converter.ImpactCurrencyConverterActivity;

/**
 * Currency conversion: frank (USD account, EUR 2000 at the stand-in) taps his EUR cash row on the portfolio page; its sheet's
 * "Convert currencies" opens the converter from EUR; to USD, 1000 EUR, slide to transmit: the conversion is a market
 * order on EUR.USD whose fill moves the balances: 1000 EUR left, about 1080 USD more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ConverterJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    /** From the main screen: the portfolio's Positions page, a tap on the row of the symbol (what its click listener calls). */
    public static void tapRow(StandInLogin app, Activity main, String symbol) {
        ((PortfolioPageSwitcher) main).switchToPortfolioPage(PortfolioPageNames.POSITIONS, true);
        PortfolioFragment[] page = new PortfolioFragment[1];
        assertTrue("no " + symbol + " row", app.follow(20000, () -> row(app, page, symbol) != null));
        page[0].adapter().onRowClick(page[0].adapter().getRows().indexOf(row(app, page, symbol)));
    }

    /** A tap on the cash row of the currency; the row's sheet (ConvertOrCloseCurrencyBottomSheetFragment) offers its options, the one named is tapped. */
    public static void tapCashRowOption(StandInLogin app, Activity main, String currency, String option) {
        tapRow(app, main, currency);
        assertTrue("no options: " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().contains(option)));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option));
    }

    private static PortfolioRow row(StandInLogin app, PortfolioFragment[] page, String symbol) {
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof PortfolioFragment && ((PortfolioFragment) child).adapter() != null) {
                    page[0] = (PortfolioFragment) child;
                    for (Object row : page[0].adapter().getDisplayRows()) {
                        if (symbol.equals(((PortfolioRow) row).getPosition().getSymbol())) return (PortfolioRow) row;
                    }
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text in the dialog on screen (a sheet's option, a list's row). */
    private void tapInDialog(String text) {
        assertTrue("no " + text + ": " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().contains(text)));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn: the slider is sized from their bounds
    public void convertsEurosOfThePortfolio() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("frank", "fxholder");
        // the row's value is the balance in its own currency
        assertTrue("no EUR row", app.follow(20000, () -> StandInLogin.withText(main.getWindow().getDecorView(), "EUR") != null
                && StandInLogin.withText(main.getWindow().getDecorView(), "2000.00 EUR") != null));
        StandInLogin.tap(StandInLogin.withText(main.getWindow().getDecorView(), "EUR"));
        tapInDialog(main.getString(R.string.CONVERT_CURRENCIES));
        assertTrue("no converter", app.follow(10000, () -> app.top() instanceof ConverterActivity));
        Activity converter = app.top();

        // the row's currency is the one converted from
        TextView fromBalance = (TextView) app.find(R.id.from_balance);
        assertTrue("from balance: " + fromBalance.getText(), app.follow(10000, () -> fromBalance.getText().toString().contains("2000")));
        // the order buttons are the preview button and the slider, not a bar with no word
        assertFalse(app.find(R.id.order_edit_buttons) instanceof Button);
        double dollarsBefore = ((CashBalance) CashPositionsManager.INSTANCE.positions.get("USD")).getAmount();
        // a tap on the to spinner lists the currencies; USD is tapped
        StandInLogin.tap(app.find(R.id.to_currency_spinner));
        tapInDialog("USD");
        TextView rate = (TextView) app.find(R.id.currency_rate);
        assertTrue("rate: " + rate.getText(), app.follow(5000, () -> rate.getText().toString().matches("1 EUR = 1\\.0\\d* USD")));

        // a moment to read the rate (the pair's rate comes in and fills the amounts), then 1000 typed into the amount;
        // the preview takes it and converts it
        app.follow(1000, () -> false);
        StandInLogin.type(StandInLogin.field(app.find(R.id.from_amount_spinner)), "1000");
        StandInLogin.tap(app.find(R.id.request_impact));
        CurrencyAmountEditor to = (CurrencyAmountEditor) app.find(R.id.to_amount_spinner);
        assertTrue("to amount: " + to.getText(), app.follow(3000, () -> to.getText().toString().matches("1,0[6-9]\\d")));
        // the preview shows the stand-in's currency impact: EUR 2,000 to 1,000
        TextView eurAfter = (TextView) app.find(R.id.from_currency_after_conversion);
        assertTrue("impact: " + eurAfter.getText(), app.follow(5000, () -> "1,000".equals(eurAfter.getText().toString())
                && app.find(R.id.impact_table).getVisibility() == View.VISIBLE));

        // the slider has its words, which give it its height, and the preview button its word
        assertTrue("the slider measures 0 high", app.find(R.id.SliderTransmit).getHeight() > 0);
        assertEquals("Preview", app.find(R.id.request_impact).getContentDescription());
        StandInLogin.slide(app.find(R.id.SliderTransmit));
        // the first conversion asks to accept the terms (dialog 94); the order goes on Accept, its fill closes the screen
        tapInDialog("Accept");
        assertTrue("converter still open", app.follow(10000, converter::isFinishing));

        // the fill moved the cash balances (the stand-in's "CP", asked afresh as the converter asks them)
        CashPositionsManager.INSTANCE.requestPositions(null);
        assertTrue("EUR not sold", app.follow(10000, () -> CashPositionsManager.INSTANCE.positions.get("EUR") != null
                && ((CashBalance) CashPositionsManager.INSTANCE.positions.get("EUR")).getAmount() == 1000));
        double dollars = ((CashBalance) CashPositionsManager.INSTANCE.positions.get("USD")).getAmount();
        assertTrue("USD " + dollars, dollars > dollarsBefore + 1050 && dollars < dollarsBefore + 1100);
    }

    /** Taps the view showing the text on the top screen, or the clickable cell holding it; false if none. */
    private boolean tap(String text) {
        View v = StandInLogin.withText(app.top().getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v != null) v.performClick();
        return v != null;
    }

    /** The view of the converter step's bottom sheet shown under the tag, or null. */
    private static View sheet(ImpactCurrencyConverterActivity converter, String tag) {
        Fragment f = converter.fragment() == null ? null : converter.fragment().getChildFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    /**
     * The Impact converter (PlatformBridge2.converterIntent on internal builds, the Impact portfolio's conversion
     * options): To EUR, From USD, 1000 USD; the alert's Continue opens the preview with the stand-in's currency impact
     * (OrderPreviewResponse.getConversion); Convert sends the FX order, whose fill shows the result step and moves
     * the cash balances.
     */
    @Test
    public void impactConverterConvertsDollarsToEuros() throws Exception {
        app = new StandInLogin();
        ImpactCurrencyConverterActivity.startActivity((FragmentActivity) app.mainScreen("demo", "demo123"));
        assertTrue("no To step", app.follow(10000, () -> app.top() instanceof ImpactCurrencyConverterActivity && tap("EUR")));
        ImpactCurrencyConverterActivity converter = (ImpactCurrencyConverterActivity) app.top();
        assertTrue("no From step", app.follow(10000, () -> converter.fragment() instanceof ImpactConverterFromFragment && tap("USD")));
        assertTrue("no amounts step", app.follow(10000, () -> converter.fragment() instanceof ImpactConverterFragment));
        // an amount, then one the format can't read: Preview stays enabled, and a tap stays on the amounts step (it was a crash)
        ((TextView) app.find(R.id.from_input)).setText("1000");
        ((TextView) app.find(R.id.from_input)).setText(".");
        assertTrue(app.find(R.id.preview_conversion).isEnabled());
        app.find(R.id.preview_conversion).performClick();
        assertTrue(converter.fragment() instanceof ImpactConverterFragment && sheet(converter, "") == null);
        ((TextView) app.find(R.id.from_input)).setText("1000");
        app.find(R.id.preview_conversion).performClick();
        assertTrue("no alert", app.follow(5000, () -> sheet(converter, "") != null));
        sheet(converter, "").findViewById(R.id.continue_button).performClick();

        String tag = ImpactConverterPreviewBottomSheetDialog.TAG;
        assertTrue("no currency impact", app.follow(5000, () -> sheet(converter, tag) != null && ((TextView) sheet(converter, tag)
                .findViewById(R.id.to_currency_after_conversion)).getText().toString().matches("9[0-3]\\d")));
        assertTrue(((TextView) sheet(converter, tag).findViewById(R.id.from_currency_after_conversion)).getText().toString().startsWith("98,99"));
        sheet(converter, tag).findViewById(R.id.convert).performClick();
        assertTrue("no result step", app.follow(10000, () -> converter.fragment() instanceof ImpactConverterPostTradeFragment));
        // "convert again": a fresh converter loads the cash balances the fill moved
        app.find(R.id.secondary_action).performClick();
        assertTrue("EUR not bought", app.follow(10000, () -> CashPositionsManager.INSTANCE.positions.get("EUR") != null
                && ((CashBalance) CashPositionsManager.INSTANCE.positions.get("EUR")).getAmount() > 900));
        assertEquals(100000 - 1000, ((CashBalance) CashPositionsManager.INSTANCE.positions.get("USD")).getAmount(), 10);
    }
}
