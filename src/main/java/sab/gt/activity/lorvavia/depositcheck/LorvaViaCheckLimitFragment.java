/*
 * Bottom sheet that shows HTML content as styled text. The raw HTML is stored, converted on first
 * use with Html.fromHtml and cached until replaced. setContent updates the text view at once if
 * the view exists. The raw text is written to instance state and read back in onCreate, so content
 * set before a recreation comes back.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import sab.gt.app.R;
import app.shared.ui.TwsBottomSheetDialogFragment;

public class LorvaViaCheckLimitFragment extends TwsBottomSheetDialogFragment {
    private static final String CONTENT = "LorvaViaCheckLimitFragment.content";
    private String m_contentTextRaw;
    private Spanned m_contentTextStyled;
    private TextView m_contentTV;

    /**
     * Returns null when no content has been set, which leaves the text view empty.
     */
    private CharSequence getContentTextStyled() {
        if (m_contentTextStyled == null && m_contentTextRaw != null) {
            m_contentTextStyled = Html.fromHtml(m_contentTextRaw);
        }

        return m_contentTextStyled;
    }

    private void setContentTextRaw(String value) {
        m_contentTextRaw = value;
        // Clearing the styled cache makes the next read parse the new raw value.
        m_contentTextStyled = null;
    }

    @Override  public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so content comes only from setContent.
        if (savedInstanceState != null) {
            setContentTextRaw(savedInstanceState.getString(CONTENT));
        }
    }

    @Override
    @Nullable public View onCreateViewGuarded(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lorvavia_check_limit_dialog, container, false);
        m_contentTV = root.findViewById(R.id.contentTextView);
        m_contentTV.setText(getContentTextStyled());
        return root;
    }

    @Override  public void onDestroyView() {
        super.onDestroyView();
        // With the reference gone, setContent skips the view update until a new view is created.
        m_contentTV = null;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CONTENT, m_contentTextRaw);
    }

    public void setContent(String content) {
        setContentTextRaw(content);
        if (m_contentTV != null) {
            m_contentTV.setText(getContentTextStyled());
        }
    }
}
