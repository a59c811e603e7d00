/*
 * Builds the tooltip for a TooltipType. getInstance lazily creates one shared factory, whose
 * constructor reads the last upgrade state from AppConfig. isUpgradePending compares that stored
 * state with the UPGRADE code name, and this gates the CHART_TRADER and WATCHLIST_LIBRARY
 * tooltips. createTooltip returns null when a type reports it was already shown, when a gate
 * fails, or when the type has no case. Otherwise it returns a TextTooltip made from string
 * resources, a layout, a background color and an optional accent color. For tooltips that carry a
 * link, setupLinkTint makes both the content view and the link view dismiss the tooltip on click,
 * and tints an inline icon.
 */
package sab.gt.shared.ui.tooltip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import control.Control;
import res.ColorIds;
import res.ColorRes;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import utils.TextSpanUtils;

public class TooltipFactory
{
    /**
     * The shared factory; it stays null until the first getInstance call creates it.
     */
    public static TooltipFactory instance = null;

    /**
     * Passed as the format argument of the markets page message.
     */
    public static String SEPARATOR = " X ";

    /**
     * Assigned in the constructor from AppConfig; isUpgradePending compares against this stored
     * value rather than rereading the config.
     */
    public String upgradeName;

    public TooltipFactory()
    {
        upgradeName = AppConfig.instance.getLastUpgradeState();
    }

    public static TooltipFactory getInstance()
    {
        if ( instance == null )
        {
            instance = new TooltipFactory();
        }

        return instance;
    }

    /**
     * The offset is passed unchanged to every tooltip built here.
     */
    public Tooltip createTooltip(Context context, TooltipType type, int offset)
    {
        // A type whose isShown reports true gets no tooltip at all, before any case is examined.
        if ( type.isShown() )
        {
            return null;
        }

        switch (type)
        {
            // Uses a dedicated layout and passes no drawable to setupLinkTint, so only the click
            // listeners are attached.
            case ACCOUNT_MENU_INTRODUCTION:
                TextTooltip tooltip = new TextTooltip(
                        context,
                        AndroidResources.getString(StringIds2.account_menu_title),
                        AndroidResources.getString(StringIds2.account_menu_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_account_menu_layout,
                        BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background),
                        null,
                        false);
                setupLinkTint(tooltip, null);

                return tooltip;
            // Shown only while the stored upgrade state matches UPGRADE; otherwise null.
            case CHART_TRADER:
                if ( isUpgradePending() )
                {
                    return new TextTooltip(
                            context,
                            Drawables.chart_trader_icon,
                            AndroidResources.getString(StringIds2.chart_trader_title),
                            AndroidResources.getString(StringIds2.chart_trader_message),
                            offset, TextTooltip.HighlightMode.CIRCULAR, type, true);
                }
                return null;
            case WATCHLIST_LIBRARY:
                // Needs both a ready cache manager and a pending upgrade; if either fails it
                // returns null.
                if ( Control.getInstance().getCacheManager().isReady() && isUpgradePending() )
                {
                    return new TextTooltip(
                            context,
                            AndroidResources.getString(StringIds2.watchlist_library_title),
                            AndroidResources.getString(StringIds2.watchlist_library_message),
                            offset, TextTooltip.HighlightMode.CIRCULAR, type, false);
                }
                return null;
            // Both column types fall through to the same tooltip; the accent color is set only for
            // impact-only builds.
            case TAPPABLE_COLUMN_INTRO:
            case TAPPABLE_COLUMN_INFO:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.tappable_column_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_column_layout,
                        BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background),
                        AllowedFeatures.isImpactOnly() ? BaseUIUtil.getThemeColor( context, ColorIds.tooltip_column_accent ) : null,
                        true);
            // Formats the message with SEPARATOR, bolds the highlight text, and appends the
            // markets icon through the span helper. The same drawable then goes to setupLinkTint
            // so its tint matches the link color.
            case MARKETS_PAGE:
                String marketPageMessage = AndroidResources.getFormattedString(StringIds2.markets_page_message, SEPARATOR);
                String markegpageSubstring = AndroidResources.getString(StringIds2.markets_page_highlight);

                SpannableStringBuilder builder = new SpannableStringBuilder(marketPageMessage);
                TextSpanUtils.SpanFormatter helper = TextSpanUtils.helper;
                helper.boldSubstring(builder, marketPageMessage, markegpageSubstring);
                Drawable markets_intro = AppCompatResources.getDrawable(context, Drawables.markets_page_icon);
                helper.appendImage(builder, markets_intro, marketPageMessage);

                TextTooltip markets_tooltip = new TextTooltip(
                        context,
                        "",
                        null,
                        builder, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_markets_layout,
                        BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background),
                        null, false);
                setupLinkTint(markets_tooltip, markets_intro);

                return markets_tooltip;
            // Internal builds use the column layout with the standard background; other builds use
            // the markets layout with the alternate background.
            case LOGIN_PAPER_LIVE:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.login_paper_live_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        AllowedFeatures.isInternalBuild() ? LayoutIds.tooltip_column_layout : LayoutIds.tooltip_markets_layout,
                        AllowedFeatures.isInternalBuild() ?
                                BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background) :
                                BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background_alt),
                        AllowedFeatures.isImpactOnly() ? BaseUIUtil.getThemeColor( context, ColorIds.tooltip_accent ) : null,
                        true);
            // The info tooltips from here to INCOMPLETE_TRADES_INFO share one layout and a fixed
            // color resource instead of a theme color; only the message differs.
            case PRESET_ERROR_HELP:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.preset_error_help_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_info_layout,
                        AndroidResources.getColor(ColorRes.tooltip_info_background),
                        null,
                        true);
            case PNL_INFO:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.pnl_info_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_info_layout,
                        AndroidResources.getColor(ColorRes.tooltip_info_background),
                        null,
                        true);
            case PNL_UNAVAILABLE_INFO:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.pnl_unavailable_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_info_layout,
                        AndroidResources.getColor(ColorRes.tooltip_info_background),
                        null,
                        true);
            case PNL_UNAVAILABLE_INCOMPLETE_INFO:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.pnl_unavailable_incomplete_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_info_layout,
                        AndroidResources.getColor(ColorRes.tooltip_info_background),
                        null,
                        true);
            case INCOMPLETE_TRADES_INFO:
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds2.incomplete_trades_message),
                        null, offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tooltip_info_layout,
                        AndroidResources.getColor(ColorRes.tooltip_info_background),
                        null,
                        true);
            // Bolds the highlight inside the ad text. Unlike the other cases, the accent color is
            // set for every build, while the layout and background depend on an internal build.
            case MFUND_EXCHANGE_AD:
                String exchangeAd = AndroidResources.getString(StringIds2.mfund_exchange_ad_message);
                String stockTrading = AndroidResources.getString(StringIds2.mfund_exchange_ad_highlight);
                SpannableStringBuilder adBuilder = new SpannableStringBuilder(exchangeAd);
                TextSpanUtils.helper.boldSubstring(adBuilder, exchangeAd, stockTrading);
                TextTooltip promptDialog = new TextTooltip(
                        context,
                        "",
                        null,
                        adBuilder,
                        offset,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        AllowedFeatures.isInternalBuild() ? LayoutIds.tooltip_column_layout : LayoutIds.tooltip_mfund_layout,
                        BaseUIUtil.getThemeColor(context, AllowedFeatures.isInternalBuild() ? ColorIds.tooltip_background : ColorIds.tooltip_background_alt),
                        BaseUIUtil.getThemeColor(context, ColorIds.tooltip_accent),
                        true);

                return promptDialog;
            // An anonymous subclass fixes the tooltip width to a dimension resource instead of the
            // default.
            case HOT_NEWS:
                return new TextTooltip(
                        context,
                        AndroidResources.getString(StringIds2.hot_news_title),
                        AndroidResources.getString(StringIds2.hot_news_message),
                        offset,
                        TextTooltip.HighlightMode.CIRCULAR,
                        type, true)
                {
                    @Override
                    public int getFixedWidth() { return AndroidResources.getDimensionPixels( DimenRes.hot_news_tooltip_width ); }
                };
        }

        // Any TooltipType without a case here yields null.
        return null;
    }

    /**
     * Expects the content view to hold a TextView with id tooltip_link; a tap on the whole tooltip
     * or on the link dismisses it.
     */
    public final void setupLinkTint(final TextTooltip tooltip, Drawable link)
    {
        tooltip.getContentView().setOnClickListener(v -> onDismissClick(tooltip, v));

        TextView linkView = tooltip.getContentView().findViewById(ViewIds.tooltip_link);

        if ( link != null )
        {
            // Tints the inline icon with the link's default text color so the icon and the link
            // text share one color.
            link.setTint(linkView.getTextColors().getDefaultColor());
        }

        linkView.setOnClickListener(v -> onLinkClick(tooltip, v));
    }

    /**
     * Dismisses the tooltip when the link is tapped.
     */
    public static void onLinkClick(TextTooltip tooltip, View v)
    {
        tooltip.dismiss();
    }

    /**
     * Dismisses the tooltip when its content is tapped.
     */
    public static void onDismissClick(TextTooltip tooltip, View v)
    {
        tooltip.dismiss();
    }

    /**
     * equals is called on the code name, so a null upgradeName gives false.
     */
    public final boolean isUpgradePending()
    {
        return BaseTwsPlatform.UpgradeState.UPGRADE.codeName().equals(upgradeName);
    }
}
