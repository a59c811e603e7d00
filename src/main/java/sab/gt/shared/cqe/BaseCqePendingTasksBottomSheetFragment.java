/*
 * A bottom sheet that shows a service message and a button that opens a tasks link through
 * BaseClient's single sign-on launch. All content comes from the fragment arguments (message, link
 * URL and button caption), and the subclass supplies only the layout. The message is rendered from
 * HTML with trailing whitespace removed. The button is set up only when both the view and a URL
 * exist.
 */
package sab.gt.shared.cqe;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import res.ViewIds;

import shared.app.BaseClient;
import app.shared.ui.TwsBottomSheetDialogFragment;

import text.CoreUtils;

public abstract class BaseCqePendingTasksBottomSheetFragment
    extends TwsBottomSheetDialogFragment {

  private TextView m_serviceText;
  private Button m_viewTasksButton;
  private View m_rootView;

  public abstract int layoutId();

  /**
   * Update service message text to remove all trailing spaces from the input string.
   * @param text The input text. The method modifies this argument directly!!!
   * @return The input text object.
   */
  private Spanned cleanupTrailingSpaces(Spanned text)
  {
    if (text instanceof SpannableStringBuilder)
    {
      SpannableStringBuilder builder = (SpannableStringBuilder)text;
      // Scans back from the end and deletes each character whose code is at most a space, so "abc
      // \n" becomes "abc". Spanned values that are not a SpannableStringBuilder come back
      // unchanged.
      int idx = builder.length() - 1;
      while (idx >= 0 && builder.charAt(idx) <= ' ')
      {
        builder.delete(idx, idx + 1);
        --idx;
      }
    }
    return text;
  }

  public String getReviewTasksButtonText() {
    Bundle bundle = getArguments();
    // Returns an empty string without arguments. With arguments but no caption key, getString
    // returns null.
    return bundle != null ? bundle.getString("cqe.linkcaption") : "";
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    m_rootView = inflater.inflate(layoutId(), container, false);
    final Bundle bundle = getArguments();
    // Arguments are required here, unlike in getReviewTasksButtonText. The layout is inflated
    // before this check.
    if (null == bundle) {
      throw new IllegalArgumentException(
          "PendingTasksBottomSheetFragment should have arguments");
    }
    final String reviewTasksLinkUrl = bundle.getString("cqe.url");
    final String serviceMessage =
        bundle.getString("cqe.message");
    m_serviceText = (TextView) m_rootView.findViewById(ViewIds.service_text);
    m_viewTasksButton =
        (Button) m_rootView.findViewById(ViewIds.view_tasks_button);
    if (null != m_serviceText && CoreUtils.isNotEmpty(serviceMessage)) {
      m_serviceText.setText(Html.fromHtml(serviceMessage));
      m_serviceText.setText(cleanupTrailingSpaces(Html.fromHtml(serviceMessage)));
    }
    if (null != m_viewTasksButton && CoreUtils.isNotEmpty(reviewTasksLinkUrl)) {
      m_viewTasksButton.setText(getReviewTasksButtonText());
      // The URL is captured when the view is created. The sheet is dismissed before the launch,
      // which uses the button's context.
      m_viewTasksButton.setOnClickListener(v -> {
        dismiss();
        BaseClient.getInstance().launchSso(
            m_viewTasksButton.getContext(), reviewTasksLinkUrl);
      });
    }
    return m_rootView;
  }
}
