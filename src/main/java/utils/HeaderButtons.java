package utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.activity.base.ToolbarHost;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.app.R;

/**
 * The right fields of a web page's native header ("right": code and text) as buttons at the end
 * of the screen's toolbar, tagged with their code; a tap sends the code to the page (as the
 * homepage's config actions do).
 */
public final class HeaderButtons {

    private HeaderButtons() {
    }

    public static void add(final WebDrivenSubscription page, final String label, final String code) {
        page.runOnUi(() -> {
            ToolbarHost toolbar = toolbarOf(page);
            if (toolbar == null) {
                return;
            }
            // A field sent again replaces its button.
            toolbar.removeToolbarToolView(code);
            List views = toolbar.addToolbarCustomToolViewToTheEnd(R.layout.web_driven_header_action,
                    0, 0, 0, 0, Gravity.END, code);
            if (views != null) {
                for (Object v : views) {
                    if (v instanceof TextView) {
                        ((TextView) v).setText(label);
                    }
                    ((View) v).setOnClickListener(clicked -> page.sendCommand(code));
                }
            }
        });
    }

    public static void remove(final WebDrivenSubscription page, Collection<String> codes) {
        // The caller forgets its codes right after this call: the UI step works on a copy.
        final List<String> copy = new ArrayList<>(codes);
        page.runOnUi(() -> {
            ToolbarHost toolbar = toolbarOf(page);
            if (toolbar != null) {
                for (String code : copy) {
                    toolbar.removeToolbarToolView(code);
                }
            }
        });
    }

    private static ToolbarHost toolbarOf(WebDrivenSubscription page) {
        Activity activity = page.activity();
        return activity instanceof ToolbarHost ? (ToolbarHost) activity : null;
    }
}
