package sab.gt.activity.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Probability lab: no entry in this build (nothing calls Control.setPdfContractMode, in which
 * LoginSubscription.getLoginActivityClass starts PdfContractActivity), so it starts as that class; its intro shows
 * first (PdfContractActivity.showPdfIntro), and again from its Help. A symbol without options shows the server's
 * error; ACME's expiries load into the date list, Next opens the distribution chart of ACME's price at the default expiry, its watermark ACME's
 * last price and change (the stand-in's PR); dragging the chart right
 * and up makes a custom forecast of a higher price and a lower volatility (the stand-in's PC answer); Next lists the
 * strategies that forecast favours, best first (PS); Next before that asks for a forecast of one's own first, and
 * Start over (confirmed) goes back to the symbol screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ProbabilityLabJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void symbolsExpiryOpensItsDistribution() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, PdfContractActivity.class));
        assertTrue("no intro", app.follow(10000, () -> app.top() instanceof PdfIntroActivity));
        StandInLogin.tap(app.find(R.id.done));
        assertTrue("no lab", app.follow(10000, () -> app.top() instanceof PdfContractActivity));
        // Help shows the intro again, and its page draws (the pages of the intro before were recycled when it ended)
        app.follow(1000, () -> false); // a person reads the lab's screen first
        StandInLogin.tap(app.find(R.id.help));
        assertTrue("no intro again: " + app.top(), app.follow(10000, () -> app.top() instanceof PdfIntroActivity));
        assertTrue("no intro page", app.follow(10000, () -> ((android.view.ViewGroup) app.find(R.id.swipe_ads)).getChildCount() > 0));
        View intro = app.top().getWindow().getDecorView();
        intro.draw(new Canvas(Bitmap.createBitmap(intro.getWidth(), intro.getHeight(), Bitmap.Config.ARGB_8888)));
        StandInLogin.tap(app.find(R.id.done));
        assertTrue("no lab", app.follow(10000, () -> app.top() instanceof PdfContractActivity));
        // a symbol without options: the server's error reaches the lab (PdfMessageHandler.onFailure) and shows
        StandInLogin.type((EditText) app.find(R.id.symbol), "NOPE");
        StandInLogin.tap(app.find(R.id.next_btn));
        assertTrue("no error: " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().contains("No options for NOPE")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        StandInLogin.type((EditText) app.find(R.id.symbol), "ACME");
        StandInLogin.tap(app.find(R.id.next_btn));
        Spinner dates = (Spinner) app.find(R.id.date);
        assertTrue("no expiries", app.follow(10000, () -> dates.isEnabled() && dates.getCount() > 0));
        StandInLogin.tap(app.find(R.id.next_btn));
        assertTrue("no chart", app.follow(10000, () -> app.top() instanceof PdfChartActivity));
        PdfChartView chart = (PdfChartView) app.find(R.id.pdf_chart_area);
        assertTrue("no distribution", app.follow(10000, () -> chart.chartModel != null));
        // a distribution: the bars' probabilities (scaled by the strike step) add up to one, most of it near the price
        double mass = 0, peak = 0, peakStrike = 0;
        for (PdfChartData.PdfBar bar : chart.chartModel.bars) {
            mass += bar.getMarketPdfScaled();
            if (bar.getMarketPdfScaled() > peak) {
                peak = bar.getMarketPdfScaled();
                peakStrike = bar.getStrike();
            }
        }
        assertEquals(1, mass, 0.01);
        assertTrue("peak at " + peakStrike, peakStrike > chart.chartModel.getMinStrike() && peakStrike < chart.chartModel.getMaxStrike());
        // a finger drags the chart's body right and up: the custom forecast (a higher price, a lower volatility) shows
        // a frame on screen; its watermark (right to left) names ACME's last price, change and change in percent (PR)
        assertTrue("no price for the watermark", app.follow(10000, () -> pdf.chart.PdfManager.getInstance().getContract() != null));
        java.util.List<String> drawn = new java.util.ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        int last = drawn.indexOf("Last: "), change = drawn.indexOf("Change: "), open = drawn.indexOf("(");
        assertTrue("watermark: " + drawn, open >= 1 && change == open + 2 && last == change + 2);
        assertEquals(number(app.find(R.id.mkt_forecast), R.id.price), Double.parseDouble(drawn.get(last - 1)), 5);
        assertTrue("watermark: " + drawn, drawn.get(open - 1).matches("-?\\d+\\.\\d+%") && drawn.get(change - 1).matches("-?\\d+\\.\\d+"));
        // Next before a forecast of one's own: the lab asks for one first (PdfChartSubscription.checkStrategy)
        StandInLogin.tap(app.find(R.id.header_to_right_of_label));
        assertTrue("no request for a forecast: " + app.dialogTexts(), app.follow(5000,
                () -> app.dialogTexts().contains("To build a strategy, first drag the chart to make your own forecast.")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        assertTrue("left the chart", app.top() instanceof PdfChartActivity);
        float x = chart.getWidth() / 2f, y = chart.getHeight() * 0.85f;
        long now = android.os.SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * k, MotionEvent.ACTION_MOVE, x + 8 * k, y - 8 * k, 0));
        }
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, x + 80, y - 80, 0));
        View custom = app.find(R.id.custom_forecast);
        assertTrue("no custom forecast", app.follow(10000, () -> app.find(R.id.pdf_forecast).getVisibility() == View.VISIBLE));
        View market = app.find(R.id.mkt_forecast);
        assertTrue("custom price not above the market's", number(custom, R.id.price) > number(market, R.id.price));
        assertTrue("custom volatility not below the market's", number(custom, R.id.vol) < number(market, R.id.vol));

        // Next: the strategies that forecast favours, best first, each priced by the market's distribution
        StandInLogin.tap(app.find(R.id.header_to_right_of_label));
        assertTrue("no strategies: " + app.top(), app.follow(10000, () -> app.top() instanceof PdfStrategiesActivity
                && PdfStrategiesActivity.getAdapter((PdfStrategiesActivity) app.top()) != null
                && !PdfStrategiesActivity.getAdapter((PdfStrategiesActivity) app.top()).getItems().isEmpty()));
        java.util.List<?> rows = PdfStrategiesActivity.getAdapter((PdfStrategiesActivity) app.top()).getItems();
        double previous = Double.MAX_VALUE;
        for (Object item : rows) {
            pdf.chart.StrategyTableRow row = (pdf.chart.StrategyTableRow) item;
            double profit = Double.parseDouble(row.getExpectedProfit());
            assertTrue(row.getName() + " " + profit + " after " + previous, profit <= previous && Double.parseDouble(row.price) > 0);
            previous = profit;
        }
        assertTrue("the best strategy gains nothing", Double.parseDouble(((pdf.chart.StrategyTableRow) rows.get(0)).getExpectedProfit()) > 0);
        // Start over: once confirmed, the forecast is dropped and the lab is back at its symbol screen
        StandInLogin.tap(app.find(R.id.header_to_right_of_label));
        assertTrue("no confirmation: " + app.dialogTexts(), app.follow(5000, () -> app.dialogTexts().contains("All your adjustments will be lost.")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        assertTrue("not started over: " + app.top(), app.follow(10000, () -> app.top() instanceof PdfContractActivity));
    }

    private static double number(View panel, int id) {
        return Double.parseDouble(((TextView) panel.findViewById(id)).getText().toString().replace("%", ""));
    }
}
