/*
 * Drives one banner that introduces conditional orders, OCA orders, or both at once.
 * setConditionalShown and setOcaShown record whether each feature is present and re-evaluate the
 * banner. An intro is shown only while its OrderEntryIntro still allows it. Title, text and the
 * dismiss and link actions are chosen per case, and showing or hiding is posted through
 * BaseUIUtil.runOnUiOrPlatform.
 */
package app.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.shared.persistent.OrderEntryIntro;
import app.shared.util.BaseUIUtil;

import res.StringIds2;
import res.ViewIds;

public class OrderIntroBanner {

    private final View bannerView;
    private final TextView titleView;
    private final TextView textView;
    private final View dismissButton;
    private final Runnable ocaAction;
    private final Runnable conditionalAction;
    /**
     * Unboxed in onBannerClicked, so it must not be null.
     */
    private final Boolean hideOnDismiss;
    private boolean ocaShown;
    private boolean conditionalShown;

    public OrderIntroBanner(View bannerView, Runnable ocaAction, Runnable conditionalAction, Boolean hideOnDismiss) {
        this.bannerView = bannerView;
        titleView = bannerView.findViewById(ViewIds.intro_title);
        textView = bannerView.findViewById(ViewIds.intro_text);
        dismissButton = bannerView.findViewById(ViewIds.intro_dismiss);
        this.ocaAction = ocaAction;
        this.conditionalAction = conditionalAction;
        this.hideOnDismiss = hideOnDismiss;

    }

    /**
     * Closes both intros at once; it serves as the dismiss action of the combined banner.
     */
    public static void closeIntros() {
        OrderEntryIntro.CONDITIONAL_ORDERS.close();
        OrderEntryIntro.OCA.close();
    }

    private void hideBanner() {
        bannerView.setVisibility(View.GONE);
    }

    private void onDismissClicked(Runnable onDismissClicked, View v) {
        hideBanner();
        onDismissClicked.run();
    }

    /**
     * With hideOnDismiss set, a tap on the banner also dismisses it and closes the intro before
     * the link action runs. Otherwise the banner stays visible.
     */
    private void onBannerClicked(Runnable onDismissClicked, Runnable onLinkClicked, View v) {
        if (hideOnDismiss) {
            hideBanner();
            onDismissClicked.run();
        }
        onLinkClicked.run();

    }

    /**
     * Listeners are rebound on each show, so they always use the actions chosen by the latest
     * refresh.
     */
    private void showBanner(int titleRes, int textRes, Runnable onDismissClicked, Runnable onLinkClicked) {
        bannerView.setVisibility(View.VISIBLE);
        titleView.setText(AndroidResources.getString(titleRes));
        textView.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getString(textRes)));
        dismissButton.setOnClickListener(v -> onDismissClicked(onDismissClicked, v));
        bannerView.setOnClickListener(v -> onBannerClicked(onDismissClicked, onLinkClicked, v));
    }

    private void refreshBanner() {
        boolean showConditional = conditionalShown && OrderEntryIntro.CONDITIONAL_ORDERS.canBeShown();
        boolean showOca = ocaShown && OrderEntryIntro.OCA.canBeShown();
        Runnable onDismissClicked;
        Runnable onLinkClicked;
        int titleRes, textRes;
        // When both intros can show, one combined text is used, the link opens the
        // conditional-orders action and dismissing closes both intros.
        if (showConditional && showOca) {
            titleRes = StringIds2.intro_combined_title;
            textRes = StringIds2.intro_combined_text;
            onLinkClicked = conditionalAction;
            onDismissClicked = OrderIntroBanner::closeIntros;
        } else if (showConditional) {
            titleRes = OrderEntryIntro.CONDITIONAL_ORDERS.titleRes();
            textRes = OrderEntryIntro.CONDITIONAL_ORDERS.textRes();
            onLinkClicked = conditionalAction;
            onDismissClicked = OrderEntryIntro.CONDITIONAL_ORDERS::close;
        } else if (showOca) {
            titleRes = OrderEntryIntro.OCA.titleRes();
            textRes = OrderEntryIntro.OCA.textRes();
            onLinkClicked = ocaAction;
            onDismissClicked = OrderEntryIntro.OCA::close;
        } else {
            // The banner is hidden through runOnUiOrPlatform, the same way it is shown.
            BaseUIUtil.runOnUiOrPlatform(this::hideBanner);
            return;
        }
        BaseUIUtil.runOnUiOrPlatform(() -> showBanner(titleRes, textRes, onDismissClicked, onLinkClicked));

    }

    /**
     * Each setter records its flag and re-evaluates the banner right away.
     */
    public void setConditionalShown(boolean conditionalShown) {
        this.conditionalShown = conditionalShown;
        refreshBanner();
    }

    public void setOcaShown(boolean ocaShown) {
        this.ocaShown = ocaShown;
        refreshBanner();
    }

}
