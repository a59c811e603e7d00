/*
 * A debug screen that launches the combo web app activity for one fixed AAPL stock contract in
 * single-selection, multiple-selection or regular mode, and keeps a timestamped, colored log of
 * each step. Both selection modes are started for a result with request code 1000 through the host
 * activity. The result therefore arrives at the activity, and reaches onActivityResultGuarded here
 * only if the host passes it on. Regular mode is started without a result. The log is saved and
 * restored as plain text across recreation.
 */
package app.activity.debug;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import sab.gt.activity.combo.webapp.WebAppComboActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.trader.shared.options.OptionsUtils;
import app.shared.util.BaseUIUtil;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

public class OpenSpreadsWebAppTestFragment extends BaseFragment<BaseSubscription> {
  /**
   * A fixed contract descriptor, used with the symbol and sec type below for every launch.
   */
  private static final ContractDescriptor AAPL_CONIDEX = new ContractDescriptor(265598, "NASDAQ");
  private static final SecType AAPL_SECTYPE = SecType.STOCK;
  private static final String AAPL_SYMBOL = "AAPL";

  /**
   * Matched in onActivityResultGuarded to pick out results from the selection-mode launches.
   */
  private static final int s_requestCode = 1000;


  private static final String LOG_BUNDLE_KEY = "Bundle.Key.Log";

  /**
   * Puts the time of day, down to milliseconds, before each log line, for example 14:03:07.512.
   */
  private final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS",  Locale.ENGLISH);

  private void appendToLog(final String msg, final int color) {
    appendToLog(msg, false, color);
  }

  /**
   * Copies the current log together with its spans, appends one colored line and sets the result
   * back, so earlier lines keep their colors. Each entry starts with a newline, and with a second
   * one when appendNewLine is true, which leaves a blank line before it.
   */
  private void appendToLog(final String msg, final boolean appendNewLine, final int color) {
    final var wild = this;
    // The update runs through BaseUIUtil.runOnMainThreadOrPlatform, and the timestamp is taken
    // when the block runs, not when appendToLog was called.
    BaseUIUtil.runOnMainThreadOrPlatform(() -> {
      var logTextView = (TextView) wild.requireViewById(R.id.log);
      var logText = new SpannableStringBuilder(logTextView.getText());
      final var newText = new SpannableString("\n" + (appendNewLine? "\n" : "") + m_TimeFormatter.format(System.currentTimeMillis()) + " " + msg);

      newText.setSpan(new ForegroundColorSpan(color), 0, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      final var mutableSpannableString = newText;
      logText.append(mutableSpannableString);
      logTextView.setText(logText);
    });
  }

  public void appendToLogWithLineSeparator(final String msg, final int color) {
    appendToLog(msg, true, color);
  }

  private void startComboActivity(final OptionsUtils.ComboStartupOptions args) {
    final var requireActivity = requireActivity();

    final OptionsUtils.ComboStartupOptions startActivityParams = args;

    // The startup mode sets both the logged mode name, from its codeName, and how the activity is
    // launched.
    final var comboCrossingMode = startActivityParams.startupMode();

    final var startMode = comboCrossingMode.codeName();
    appendToLogWithLineSeparator("Starting Spreads webapp in " + startMode, Color.BLACK);

    // Both selection modes expect a picked contract back, so they are started for a result. Every
    // other mode, including REGULAR, is just started.
    switch (comboCrossingMode) {
      case SINGLE_SELECTION:
      case MULTIPLE_SELECTION:
        final var intentVar = WebAppComboActivity.getStartActivityIntent(requireActivity, args, false);
        requireActivity.startActivityForResult(intentVar, s_requestCode);

        appendToLogWithLineSeparator("Activity started with awaiting a result", Color.BLACK);
        break;
      default:
        final var intent = WebAppComboActivity.getStartActivityIntent(requireActivity, args, false);
        requireActivity.startActivity(intent);
        appendToLogWithLineSeparator("Activity started", Color.BLACK);
        break;
    }
  }

  @Override
  public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraData) {
    return BaseSubscription.EMPTY;
  }

  @Override
  public String loggerName() {
    return "OpenSpreadsWebAppTestFragment";
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // Only request code 1000 is logged. OK with data logs the conidExchange extra in green, OK
    // without data is logged in red, and any other result code in blue. The superclass receives
    // every result either way.
    if (requestCode == s_requestCode) {
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          appendToLogWithLineSeparator("Activity finished with OK code. ConidEx: " + data.getStringExtra("sab.gt.activity.conidExchange"), Color.GREEN);
        } else {
          appendToLogWithLineSeparator("Activity finished with OK code, but no data in intent", Color.RED);
        }
      } else {
        appendToLogWithLineSeparator("Activity finished with not OK code", Color.BLUE);
      }
    }

    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {

  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    var view = inflater.inflate(R.layout.spreads_webapp_test_fragment, container, false);
    return view;
  }

  @Override
  public void onSaveInstanceGuarded(Bundle outState) {
    super.onSaveInstanceGuarded(outState);
    // Only the plain text is saved, so line colors are lost after recreation. This call needs the
    // log view to exist.
    var logText = ((TextView) this.requireViewById(R.id.log)).getText().toString();
    outState.putString(LOG_BUNDLE_KEY, logText);
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    var logView = view.<TextView>requireViewById(R.id.log);

    if (savedInstanceState != null) {
      // Puts back the text saved in onSaveInstanceGuarded; on a first creation the log starts as
      // the layout leaves it.
      logView.setText(savedInstanceState.getString(LOG_BUNDLE_KEY));
    }

    // Clears all text, including the restored log.
    BaseUIUtil.findViewAndConsume(view, R.id.clearLog, v -> v.setOnClickListener(clickV -> {
      logView.setText("");
    }));

    // Copies the plain log text to the clipboard under the label "Log" and confirms it with a
    // short toast.
    BaseUIUtil.findViewAndConsume(view, R.id.copyLog, v -> v.setOnClickListener(clickV -> {
      var logText = logView.getText().toString();
      var logViewContext = logView.getContext();

      BaseUIUtil.copyToClipboard(logViewContext, logText, "Log");
      Toast.makeText(logViewContext, "Log copied to clipboard", Toast.LENGTH_SHORT).show();
    }));

    // The three buttons pass the same contract, stock sec type, options sec type and true flag;
    // only the startup mode differs.
    BaseUIUtil.findViewAndConsume(view, R.id.singleSelMode,
        v -> v.setOnClickListener(clickV -> startComboActivity(
            OptionsUtils.ComboStartupOptions.create(OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION, AAPL_CONIDEX, AAPL_SYMBOL, AAPL_SECTYPE, SecType.OPTIONS, true)

        )));

    BaseUIUtil.findViewAndConsume(view, R.id.multiSelMode,
        v -> v.setOnClickListener(clickV -> startComboActivity(
            OptionsUtils.ComboStartupOptions.create(OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION, AAPL_CONIDEX, AAPL_SYMBOL, AAPL_SECTYPE, SecType.OPTIONS, true)
        )));
    BaseUIUtil.findViewAndConsume(view, R.id.regularMode,
        v -> v.setOnClickListener(clickV -> startComboActivity(
            OptionsUtils.ComboStartupOptions.create(OptionsUtils.ComboWebAppStartupMode.REGULAR, AAPL_CONIDEX, AAPL_SYMBOL, AAPL_SECTYPE, SecType.OPTIONS, true)
        )));
  }

  @Override
  public String toString() {
    // Used as the tab title by DebugActivity's pager.
    return "Spreads Webapp";
  }
}
