/*
 * Builds styled text for trading screens from records, currency strings and event types, and also
 * holds a few screen helpers: binding an account annotation icon, opening links, inflating option
 * rows and deciding on a chart time zone prompt. Everything lives in the companion object
 * SpanFormatter, so callers reach it through static-style calls or the helper field. Most builders
 * append pieces in order to a SpannableString or SpannableStringBuilder and set colour, bold, size
 * or image spans over the range just appended, and formatCurrency feeds sign and symbol handling
 * into several of them. The only mutable state is the enabled flag, which setFlag writes and
 * shouldShowPrompt reads. Record name and time zone lookups either answer at once from the record
 * or subscribe a listener and request a snapshot; the listener unsubscribes itself before it calls
 * back.
 */
package utils

import account.AccountAnnotateData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.icu.util.Currency
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import api.LinkItem
import app.compat.AndroidResources
import app.contract2.ContractDescription2
import app.contract2.SecType
import control.AllowedFeatures
import control.Control
import control.ControlProvider
import control.LinksCacheManager
import control.Record
import control.SecurityEventType
import app.config.AppServices
import app.flags.IntFlags
import app.flags.MarketDataField
import lorvavia.LorvaViaPlatformAccessor
import app.lorvavia.LorvaViaModel
import AlvoVik.LorvaViaClient
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import links.LinksDescriptor
import res.ColorIds
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import app.activity.orders.orderconditions.OrderConditionsMessage
import sab.gt.activity.tradelaunchpad.RecordFormatter
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.AnnotationButtonBinder
import app.shared.util.BaseUIUtil
import app.shared.web.WebAppParams
import sso.AssoAuthenticator
import text.CoreUtils
import app.uar.UarDataManager

abstract class TextSpanUtils {

    companion object SpanFormatter {

        /** The helpers as an object, for callers that keep it (TextSpanUtils.helper.x(...)). */
        @JvmField
        val helper: SpanFormatter = this

        /**
         * Shared by every caller of the companion; while true, shouldShowPrompt counts its 40-day
         * window in seconds instead of days.
         */
        private var enabled: Boolean = false

        /**
         * Uniform pattern to show account annotation icon + store screen context.
         */
        fun bindAccountView(
            accountIcon: ImageView?,
            accountContainer: View?,
            accountItem: AccountAnnotateData?,
            screen: String = "Portfolio"
        ) {
            // Without both views there is nothing to bind, so a missing icon or container leaves
            // everything untouched.
            if (accountIcon == null || accountContainer == null) return

            // A null item and an item with a zero count are treated alike: the icon is hidden and
            // the container cannot be clicked.
            val hasAccount = accountItem != null && accountItem.count > 0
            accountIcon.visibility = if (hasAccount) View.VISIBLE else View.GONE
            accountContainer.isClickable = hasAccount

            // The listener is attached whenever an item exists, even with a count of 0, and it
            // passes the screen name so the annotation sheet knows where it was opened.
            if (accountItem != null) {
                accountContainer.setOnClickListener {
                    AnnotationButtonBinder.showAnnotationSheet(accountItem, screen, "")
                }
                accountContainer.isClickable = hasAccount
                AnnotationButtonBinder.applyIconState(accountIcon, accountItem.count)
            }
        }

        @JvmStatic
        fun getQueryString(url: String): String = url.substringAfterLast("?")

        fun isTabletMode(context: Context): Boolean =
            BaseUIUtil.isPortraitOrientation(context) && !BaseUIUtil.isTabletDevice()

        @JvmStatic
        fun openLinkDescriptor(linksDescriptor: LinksDescriptor) {
            // A descriptor needs both a link type and a non-empty code; otherwise it is dropped
            // silently.
            val linkType = linksDescriptor.linkType() ?: return
            val code = linkType.code
            if (CoreUtils.isEmpty(code)) return

            // The cache keeps its lists untyped and keyed by link code, so the entry is cast back
            // to a list of LinkItem.
            @Suppress("UNCHECKED_CAST")
            val cachedLinks = LinksCacheManager.getInstance().links.get(code) as List<LinkItem>?

            if (cachedLinks == null) {
                // On a cache miss the links are loaded asynchronously, and LinksLoadCallback
                // receives the descriptor and code to finish the job later; on a hit the list is
                // processed right away.
                UarDataManager.getOrRequestLinks(
                    linkType,
                    LinksLoadCallback(linksDescriptor, code)
                )
            } else {
                processLinkList(linksDescriptor, cachedLinks)
            }
        }

        internal fun processLinkList(
            linkDescriptor: LinksDescriptor,
            linkList: List<LinkItem>
        ) {
            // Matches the descriptor's linkId against each item's createRequestCallback value;
            // items with no value are skipped.
            val requestCallback = linkDescriptor.linkId() ?: return
            for (linkItem in linkList) {
                val currentRequestId = linkItem.createRequestCallback() ?: continue
                // The loop does not stop at the first match, so every matching item is opened.
                if (currentRequestId == requestCallback) {
                    openLinkData(linkItem)
                }
            }
        }

        fun openLinkData(linkData: LinkItem) {
            // Both the URL and the activity label are required, and an activity must be in the
            // foreground to start anything from.
            val resolvedUrl = linkData.resolvedUrl ?: return
            val activityLabel = linkData.activity ?: return

            val ctx = AppServices.getCurrentActivity() ?: return

            // The scheme of the resolved URL picks the route: http-like schemes open inside the
            // app's web activity, and anything else goes through the SSO link handling.
            val isHttp = PhoneUtil.isHttpScheme(Uri.parse(linkData.resolvedUrl).scheme)
            if (isHttp) {
                val intent = Intent(ctx, AppServices.activityRegistry().webAppActivity())
                // The in-app web page takes the activity label as its title and skips SSO
                // authentication; the parameters travel under the extra key on the next line.
                val webAppParams = WebAppParams()
                    .setTitle(activityLabel)
                    .setBaseUrl(resolvedUrl)
                    .setSkipSsoAuthentication(true)

                intent.putExtra("sab.gt.activity.webapp.url.data", webAppParams)

                MessageUtils.logWithFlag("BaseLinksLogic.openInternalBrowser: $resolvedUrl", true)

                ctx.startActivity(intent)
            } else {
                AssoAuthenticator.processSsoLink(ctx, resolvedUrl, activityLabel)
            }
        }

        // replaces the character after the first char of the placeholder with a tinted icon scaled to the text size
        fun insertIcon(
            spannableStringBuilder: SpannableStringBuilder,
            textSize: Int,
            scale: Float,
            iconPlaceholder: String,
            @DrawableRes iconRes: Int,
            tintColor: Int,
            context: Context
        ): SpannableStringBuilder {
            val drawable = AppCompatResources.getDrawable(context, iconRes) ?: return spannableStringBuilder
            // The span goes on the character after the placeholder's first character, so the
            // placeholder must be at least two characters long.
            val index = spannableStringBuilder.indexOf(iconPlaceholder)
            if (index == -1) return spannableStringBuilder
            drawable.setTint(tintColor)
            // Keeps the drawable's aspect ratio: height = textSize × scale, width = height ÷
            // (intrinsicHeight ÷ intrinsicWidth). For textSize 40 and scale 0.5 the height is 20,
            // and a 48×24 drawable (ratio 0.5) gets a width of 40.
            val ratio = drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth
            val height = textSize * scale
            drawable.setBounds(0, 0, (height / ratio).toInt(), height.toInt())
            spannableStringBuilder.setSpan(
                ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                index + 1,
                index + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannableStringBuilder
        }

        fun parseOrderMessage(jsonMessage: String?): String? {
            // Returns null for blank input, for JSON that does not parse, when there is no
            // orderConditions object and when the condition list is empty.
            if (jsonMessage.isNullOrBlank()) return null

            val message = CommonUtils2.fromJsonOrNull(jsonMessage, OrderConditionsMessage::class.java)
            val conds = message?.orderConditions ?: return null

            val condList = conds.conditionList

            if (condList.isEmpty()) return null

            // The prefix string depends on whether the conditions cancel the order. The result is
            // the prefix, a space and the condition count (for three conditions, the
            // orderConditions text followed by " 3"), forced to left-to-right.
            val prefix = if (conds.isCancelOrder) {
                StringIds2.cancelOrderConditions
            } else {
                StringIds2.orderConditions
            }
            return BaseUIUtil.forceLTRTextDirection("${AndroidResources.getString(prefix)} ${condList.size}").toString()
        }

        fun getSecurityLabel(record: Record): String {
            val secType = record.secTypeObj()
            // Forex records show their local symbol and all other types show their symbol; see
            // pickSecValue.
            return pickSecValue(secType, record.getLocalSymbol(), record.symbol())
        }

        @JvmStatic
        fun pickSecValue(secType: SecType, one: String?, two: String?): String {
            // Only FOREX takes the first value; every other type takes the second, and a null pick
            // becomes "".
            val result = when (secType) {
                SecType.FOREX -> one
                else -> two
            }
            return result ?: ""
        }

        @JvmStatic
        fun setFlag(enabled: Boolean) {
            this.enabled = enabled
        }

        @JvmStatic
        fun isEnabledFlag(): Boolean = enabled

        @JvmStatic
        fun shouldShowPrompt(isChartTimeZoneEnabled: Boolean): Boolean {
            // The feature switch is checked first, and a missing storage instance also gives
            // false.
            if (!AllowedFeatures.isChartTimeZoneEnabled()) {
                return false
            }

            val userPersistentStorage = UserPersistentStorage.getInstance()
                ?: return false

            // The current time in epoch milliseconds, with whole-second resolution because it is
            // built from toEpochSecond() × 1000.
            val currentTimeMS = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of("UTC")).toEpochSecond() * 1000
            val dayIntervalMS = currentTimeMS - userPersistentStorage.firstTimeUserSeenChartBanner
            // The size of one "day" for the threshold: 86,400,000 ms normally, 1,000 ms while
            // enabled is set.
            val dayInMS = if (enabled) 1000L else 86400000L

            // check if forty days (forty seconds while the flag is set) have passed since the banner was first seen
            val dayIntervalThreshold = userPersistentStorage.hasFirstTimeUserSeenChartBanner() && dayIntervalMS / dayInMS >= 40

            // All of these must hold. The banner-age test passes when the banner was never seen or
            // when fewer than 40 units have passed; the integer division truncates, so 39.9 days
            // counts as 39 and still allows the prompt, while 45 days hides it.
            return !isChartTimeZoneEnabled
                    && userPersistentStorage.isWasExistingUserBeforeChartBanner
                    && !userPersistentStorage.isChartTimeZoneSetByUser
                    && !userPersistentStorage.isChartExchangeBannerDismissedByUser
                    && !dayIntervalThreshold
                    && !userPersistentStorage.isDoNotShowChartBannerUntilNextLogin
        }

        private class TimeZoneCallback(private val callback: (String) -> Unit) : ControlProvider {
            /**
             * Asks only for the TIME_ZONE market data field.
             */
            override fun getConnection(): IntFlags =
                IntFlags(MarketDataField.TIME_ZONE)

            override fun onRecord(record: Record) {
                // Unsubscribes before calling back, so the zone is delivered once.
                val zone = record.timeZoneId
                if (!zone.isNullOrEmpty()) {
                    // The unsubscribe happens before the callback; a record with a null or empty
                    // zone keeps the listener subscribed until a later update carries one.
                    record.unsubscribeListener(this, true)
                    callback(zone)
                }
            }
        }

        private class RecordCallback: ControlProvider {
            /**
             * Receives the record's b0Data once it arrives; loadRecordName supplies it.
             */
            private val callback: (String) -> Unit

            constructor(callback: (String) -> Unit) {
                this.callback = callback
            }

            /**
             * Asks only for the NAME market data field; the record's b0Data is what gets
             * delivered.
             */
            override fun getConnection(): IntFlags =
                IntFlags(MarketDataField.NAME)

            override fun onRecord(record: Record) {
                // Updates where b0Data is still null are ignored; the first non-null value
                // unsubscribes this listener and is passed on once.
                record.b0Data?.let {
                    record.unsubscribeListener(this, true)
                    callback(it)
                }
            }
        }

        fun boldSubstring(
            spannableStringBuilder: SpannableStringBuilder,
            wholeMsg: String,
            boldPartOfMsg: String
        ) {
            // The offset is searched in wholeMsg but applied to the builder, so the builder must
            // hold the same text at the same positions. Only the first occurrence is made bold.
            val startIndex = wholeMsg.indexOf(boldPartOfMsg)
            if (startIndex != -1) {
                val endIndex = startIndex + boldPartOfMsg.length
                spannableStringBuilder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex,
                    endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }


        fun appendImage(
            spannableStringBuilder: SpannableStringBuilder,
            drawable: Drawable?,
            wholeMsg: String
        ) {
            if (drawable == null) return
            // The image is drawn at its intrinsic size, with no scaling to the text.
            val sizeLimit = Pair(drawable.intrinsicWidth, drawable.intrinsicHeight)
            drawable.setBounds(0, 0, sizeLimit.first, sizeLimit.second)
            // The image covers the "X" inside " X ": in "Tap X to close" the match is at 3, so the
            // span covers 4..5. As in boldSubstring, the offset comes from wholeMsg and must line
            // up with the builder.
            val index = wholeMsg.indexOf(" X ")
            spannableStringBuilder.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), index + 1, index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        fun isTradingAllowed(): Boolean {
            val forexPreferred = AppConfig.ForexPreference.isForexPreferred
            // Trading is allowed only when the LorvaVia client check passes for the current debug
            // mode and application context, and forex is not the preferred mode.
            val lorvaViaClient = LorvaViaClient.isAppActivatedLite2(
                LorvaViaModel.isDebugMode(),
                LorvaViaPlatformAccessor(AppServices.getApplicationInstance().getContext())
            )
            return lorvaViaClient && !forexPreferred
        }

        @JvmStatic
        fun createLinkText(
            context: Context,
            text: String?,
            eventType: SecurityEventType?
        ): SpannableString {
            // The text is sanitized before styling; with no event type the plain text is returned
            // without spans.
            val result = SpannableString(CoreUtils.sanitize(text))
            eventType?.let {
                // Labels are tried longest first, so a longer label wins over a shorter one it
                // contains. The search ignores case, and only the first label found is coloured,
                // because of the break.
                val boldTextList = listOfNotNull(
                    it.label, it.secondaryLabel
                ).sortedWith(LengthDescComparator())

                for (boldText in boldTextList) {
                    val start = result.indexOf(boldText, ignoreCase = true)
                    if (start != -1) {
                        // The colour comes from the event type's code, read as a buy, sell or
                        // neutral side; see getSideColorRes.
                        val textColor = getSideColor(it.code, context)
                        val color = ForegroundColorSpan(textColor)
                        result.setSpan(color, start, start + boldText.length, 0)
                        break
                    }
                }
            }
            return result
        }

        private class LengthDescComparator : Comparator<String> {
            override fun compare(o1: String, o2: String): Int = o2.length.compareTo(o1.length)
        }

        fun createOptionView(
            context: Context,
            @DrawableRes iconRes: Int,
            title: String,
            subtitle: String,
            isEnabled: Boolean,
            onClick: () -> Unit
        ): View {
            // The row is inflated with no parent, so the caller must add it to a container.
            val view = LayoutInflater.from(context).inflate(LayoutIds.optionItem, null)
            val iconView = view.findViewById<ImageView>(ViewIds.optionIcon)
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(iconRes)
            // The icon is tinted with the theme's primary text colour so it matches the title.
            iconView.imageTintList = ColorStateList.valueOf(
                BaseUIUtil.getThemeColor(context, android.R.attr.textColorPrimary)
            )
            view.findViewById<TextView>(ViewIds.optionTitle).text = title
            view.findViewById<TextView>(ViewIds.optionSubtitle).apply {
                text = subtitle
                visibility = View.VISIBLE
            }
            view.setOnClickListener { onClick() }
            view.isEnabled = isEnabled
            // A disabled row is drawn at 25% opacity as well as being marked disabled.
            view.alpha = if (isEnabled) 1.0f else 0.25f
            return view
        }

        @JvmStatic
        fun buildOrderDescription(
            orderDescriptionList: List<String>,
            context: Context
        ): SpannableStringBuilder {
            val msg = SpannableStringBuilder("")
            // The slippage message goes between entries, never after the last one: ["A", "B"]
            // gives "A\n<slippage> B".
            for ((index, entry) in orderDescriptionList.withIndex()) {
                msg.append(entry)
                if (index != orderDescriptionList.size - 1) {
                    msg.append("\n")
                    val slippageMsg = AndroidResources.getString(StringIds2.slippageMessage)
                    msg.append(slippageMsg)
                    msg.append(" ")
                    // After the entry of length E, the newline, the message of length L and the
                    // space are appended, the length is E + L + 2, so the start is E + 1. The span
                    // covers the message and its trailing space but not the newline.
                    val startIdx = msg.length - 1 - slippageMsg.length
                    msg.setSpan(
                        ForegroundColorSpan(BaseUIUtil.getThemeColor(context, ColorIds.slippageTextColor)),
                        startIdx,
                        msg.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            return msg
        }

        @JvmStatic
        fun buildItemText(
            itemName: String, secondary: String?, isContainSpace: Boolean, context: Context
        ): SpannableStringBuilder {
            val sb = SpannableStringBuilder()
            sb.append(itemName)
            // A non-null secondary value is added as " (secondary)"; the colour span, when
            // isContainSpace is set, runs from "(" through ")". For ("AAPL", "NASDAQ") the text is
            // "AAPL (NASDAQ)" and the span is 5..13.
            secondary?.let {
                sb.append(" ")
                val start = sb.length
                sb.append("(").append(secondary).append(")")
                if (isContainSpace) {
                    sb.setSpan(
                        ForegroundColorSpan(BaseUIUtil.getThemeColor(context, ColorIds.itemSuffixColor)),
                        start, sb.length, 0
                    )
                }
            }
            return sb
        }

        fun getSideColorRes(side: Char?): Int = when {
            // 'B' and 'I' map to the buy colour, 'S' and 'D' to the sell colour, and anything
            // else, null included, to the neutral colour.
            side == 'B' || side == 'I' -> ColorIds.buyColor
            side == 'S' || side == 'D' -> ColorIds.sellColor
            else -> ColorIds.neutralSideColor
        }

        @JvmStatic
        fun getSideColor(side: Char?, context: Context): Int =
            BaseUIUtil.getThemeColor(context, getSideColorRes(side))

        /**
         * The text in the colour of the side of the event (buy, sell or neutral).
         */
        @JvmStatic
        fun buildColoredText(context: Context, text: CharSequence?, type: SecurityEventType?): CharSequence {
            // A null text becomes empty, so the colour span then covers an empty range.
            val result = SpannableString(text ?: "")
            result.setSpan(
                ForegroundColorSpan(getSideColor(type?.code, context)),
                0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return result
        }

        /** The symbol shown for the record (see getSecurityLabel). */
        @JvmStatic
        fun formatSymbol(record: Record): String = getSecurityLabel(record)

        /** The record's description, or "" while the record has none (see getSecurityLabel). */
        @JvmStatic
        fun describeRecord(record: Record): String = getSecurityLabel(record)

        /** The record's price line (see buildRecordText). */
        @JvmStatic
        fun marketDataSpannable(record: Record?, context: Context): SpannableStringBuilder =
            buildRecordText(record, context)

        fun buildNameSpannable(
            context: Context,
            primaryName: String?,
            secondaryName: String?
        ): SpannableStringBuilder {
            val primaryNameBuilder = SpannableStringBuilder("")
            primaryName?.let {
                // formatCurrency is asked for a sign, so a positive value gets a leading "+". The
                // colour comes from the raw value, not the formatted one.
                val primaryStr = formatCurrency(null, it, true)
                primaryNameBuilder.append(primaryStr)
                val primaryRes = BaseUIUtil.getValueTextColorRes(it, context)
                primaryNameBuilder.setSpan(
                    ForegroundColorSpan(primaryRes),
                    0, primaryStr.length, 0
                )
            }

            if (!secondaryName.isNullOrBlank()) {
                // The start is recorded before the space is appended, so the span starts at +1 and
                // skips the space: for primary "+5" and secondary "3" the text is "+5 (+3)" and
                // the secondary span covers 3..7.
                val primaryNameStart = primaryNameBuilder.toString().length
                primaryNameBuilder.append(" ")
                val text = "(" + formatCurrency(null, secondaryName, true) + ")"
                primaryNameBuilder.append(text)
                val secondaryRes = BaseUIUtil.getValueTextColorRes(
                    secondaryName, context
                )
                primaryNameBuilder.setSpan(
                    ForegroundColorSpan(secondaryRes),
                    primaryNameStart + 1, primaryNameBuilder.toString().length, 0
                )
            }
            return primaryNameBuilder
        }

        /**
         * Loads record b0 data via callback.
         * Returns record b0 data via callback if present
         * or subscribe to record for update and return it via callback.
         */
        fun loadRecordName(conIdEx: String, callback: (String) -> Unit) {
            // With b0Data already present the callback runs at once and nothing is subscribed.
            val recordByConid = Control.getInstance().getRecord(conIdEx)
            val b0Data = recordByConid.b0Data
            if (b0Data == null) {
                // A snapshot is requested only when the listener was newly added; otherwise the
                // existing subscription is left as it is.
                val isAdded = recordByConid.subscribeListener(RecordCallback(callback), true)
                if (isAdded) {
                    Control.getInstance().sendRecordSnapshot(recordByConid)
                }
            } else {
                callback.invoke(b0Data)
            }
        }

        /**
         * The contract's exchange time zone id (TimeZoneChangeDetector): at once when the record has it, else from the
         * record's TIME_ZONE field after one snapshot.
         */
        fun requestTimeZone(conIdEx: String, callback: (String) -> Unit) {
            val record = Control.getInstance().getRecord(conIdEx)
            // An empty zone id counts as missing, just like null.
            val zone = record.timeZoneId
            if (!zone.isNullOrEmpty()) {
                callback.invoke(zone)
                return
            }
            // This follows the same pattern as loadRecordName: subscribe a one-shot listener and
            // request a snapshot only if the subscription was added.
            if (record.subscribeListener(TimeZoneCallback(callback), true)) {
                Control.getInstance().sendRecordSnapshot(record)
            }
        }

        /** A record's description followed by its live price text (OrderConditionsAdapter's record summary). */
        fun buildLiveText(key: String?, text: CharSequence?): CharSequence {
            val sb = SpannableStringBuilder()
            if (!key.isNullOrEmpty()) {
                sb.append(key)
            }
            if (!text.isNullOrEmpty()) {
                // The space is added only when both parts are present: ("AAPL", "150.2") gives
                // "AAPL 150.2", and either part alone comes back without a separator.
                if (sb.isNotEmpty()) {
                    sb.append(" ")
                }
                sb.append(text)
            }
            return sb
        }

        @JvmStatic
        fun formatText(currency: String?, text: String?): CharSequence =
            formatCurrency(currency, text)

        fun formatCurrency(
            currency: String?, text: String?, useSign: Boolean = false
        ): CharSequence {
            val sb = StringBuilder()
            var str = text
            text?.let {
                // A null text stays null and becomes "" at the end; an empty text gives "". Text
                // equal to the noFormatValue string is returned unchanged.
                str = if (it.length == 0) {
                    ""
                } else if (!CoreUtils.stringsEqual(it, AndroidResources.getString(StringIds2.noFormatValue))) {
                    // Only the digits decide whether the value is zero. Zero values such as
                    // "-0.00" lose any sign, and text with no digits at all also counts as zero,
                    // because all() on an empty string is true.
                    val onlyDigits = StringBuilder()
                    for (i in it) {
                        if (Character.isDigit(i)) {
                            onlyDigits.append(i)
                        }
                    }
                    val digits = onlyDigits.toString()
                    val isZeros = digits.all { c -> c == '0' }

                    // A leading "-" is removed from the value and kept as the sign; when useSign
                    // is set, non-zero values without one get "+".
                    val hasMinus = it[0] == '-'
                    val value = if (hasMinus) it.substring(1) else it
                    var minusSign = if (hasMinus) "-" else if (useSign) "+" else ""
                    if (isZeros) {
                        minusSign = ""
                    }
                    try {
                        // The symbol is looked up for the default format locale. A one-character
                        // symbol goes in front of the value ("-$12.50"); a longer symbol goes
                        // after it, separated by a space ("-12.50 CHF").
                        val symbol = Currency
                            .getInstance(currency)
                            .getSymbol(Locale.getDefault(Locale.Category.FORMAT))
                        if (symbol == null) {
                            sb.append(minusSign).append(value)
                        } else if (symbol.length == 1) {
                            sb.append(minusSign).append(symbol).append(value)
                        } else {
                            sb.append(minusSign).append(value).append(" ").append(symbol)
                        }
                    } catch (except: Exception) {
                        // When the currency lookup throws, for example on a code that is not
                        // recognised, the sign and value are kept without a symbol.
                        sb.append(minusSign).append(value)
                    }
                    sb.toString()
                } else {
                    it
                }
            }
            return BaseUIUtil.forceLTRTextDirection(str ?: "")
        }

        /** formatCurrency with an optional "+" on positive values. */
        @JvmStatic
        fun formatWithCurrency(currency: String?, text: String?, useSign: Boolean): CharSequence =
            formatCurrency(currency, text, useSign)

        /**
         * A value with a currency symbol (not a code) in front; a leading minus stays in front of
         * the symbol: ("$", "-5.00") gives "-$5.00".
         */
        @JvmStatic
        fun formatValue(currencySymbol: String?, text: String?): CharSequence {
            val value = text ?: ""
            // Without a symbol or a value, the value is returned as it is, forced left-to-right.
            if (CoreUtils.isEmpty(currencySymbol) || value.isEmpty()) {
                return BaseUIUtil.forceLTRTextDirection(value)
            }
            val result = if (value[0] == '-') "-" + currencySymbol + value.substring(1) else currencySymbol + value
            return BaseUIUtil.forceLTRTextDirection(result)
        }

        /** The non-empty parts joined by a space: ("Apple Inc", "NASDAQ") gives "Apple Inc NASDAQ". */
        @JvmStatic
        fun formatSequence(vararg parts: String?): String =
            parts.filter { !it.isNullOrEmpty() }.joinToString(" ")

        /** The description followed by the value; the value is bold when asked. */
        @JvmStatic
        fun buildLabel(description: String?, value: CharSequence, boldValue: Boolean): CharSequence {
            val sb = SpannableStringBuilder()
            if (!description.isNullOrEmpty()) {
                sb.append(description).append(" ")
            }
            // The bold span starts after the description and its space, so only the value is bold.
            val start = sb.length
            sb.append(value)
            if (boldValue) {
                sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return sb
        }

        /** A trade amount; underlined when the trade carries a note, which the row shows on tap. */
        @JvmStatic
        fun buildLinkText(note: String?, text: String?): CharSequence {
            val result = SpannableString(CoreUtils.sanitize(text))
            // The underline is added only when there is a non-blank note and the sanitized text is
            // not empty.
            if (!note.isNullOrBlank() && result.isNotEmpty()) {
                result.setSpan(android.text.style.UnderlineSpan(), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return result
        }

        /**
         * A money value in the currency. A highlighted value's positive/negative colour is its view's, which the caller
         * sets from its screen's theme (the application's theme has none of the value colours).
         */
        @JvmStatic
        fun formatColoredValue(currency: String?, value: String?, highlighted: Boolean): CharSequence {
            return formatCurrency(currency, value)
        }

        /** Daily P&L of an order condition: the signed value in its currency and color; null when empty. */
        @JvmStatic
        fun dailyPnlSpannable(context: Context, value: String?, currency: String?): android.text.Spannable? {
            // A null or empty value gives null rather than an empty spannable.
            if (CoreUtils.isEmpty(value)) {
                return null
            }
            val result = SpannableString(formatCurrency(currency, value, true))
            // The colour is picked from the raw value, while the text shows the formatted one with
            // a sign and currency symbol.
            result.setSpan(
                ForegroundColorSpan(BaseUIUtil.getValueTextColorRes(value, context)),
                0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return result
        }

        fun buildRecordText(
            record: Record?,
            context: Context
        ): SpannableStringBuilder {
            val sb = SpannableStringBuilder("")
            // A null record gives an empty builder. Otherwise up to three parts are appended in
            // order: the price with pips, the last price, and the change in parentheses.
            record ?: return sb
            val priceStr = RecordFormatter.getPriceWithPips(record)
            if (CoreUtils.isNotEmpty(priceStr)) {
                sb.append(priceStr)
                // The record's order status picks both the foreground and the background colour;
                // -1 from either lookup means that colour is not applied.
                val resId = BaseUIUtil.getOrderStatusCode(record, record.status, false)
                val orderColorRes = BaseUIUtil.getSideColor(resId, -1, true, context)
                if (orderColorRes != -1) {
                    // These spans cover only what has been appended so far, and
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps them from growing over the later parts.
                    sb.setSpan(
                        ForegroundColorSpan(orderColorRes),
                        0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                val orderSideBackground = BaseUIUtil.getOrderBackgroundColor(resId, -1, true, context)
                if (orderSideBackground != -1) {
                    sb.setSpan(
                        BackgroundColorSpan(orderSideBackground),
                        0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            val priceStrFormatted = record.lastPrice()
            if (!priceStrFormatted.isNullOrEmpty()) {
                sb.append(" ")
                val priceTextFormatted = BaseUIUtil.forceLTRTextDirection(
                    BaseUIUtil.formatPipsSpan(priceStrFormatted, record.precision(), false))
                sb.append(priceTextFormatted)
                // The last price and the change are both coloured by comparing them with the close
                // price; each span covers only its own appended part.
                val color = BaseUIUtil.getValueColorRes(
                    record.getClosePrice(), priceStrFormatted, context
                )
                sb.setSpan(
                    ForegroundColorSpan(color),
                    sb.length - priceTextFormatted.length, sb.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val change = RecordFormatter.getChangeLabel(record)
            if (!change.isNullOrEmpty()) {
                // The change text is forced left-to-right inside the parentheses, so the span runs
                // from the leading space through ")".
                val changeTextFormatted = " (${BaseUIUtil.forceLTRTextDirection(change)})"
                sb.append(changeTextFormatted)
                val changeColor = BaseUIUtil.getValueColorRes(
                    record.getClosePrice(), change, context
                )
                sb.setSpan(
                    ForegroundColorSpan(changeColor),
                    sb.length - changeTextFormatted.length, sb.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return sb
        }

        fun appendSubtitle(
            title: String?, subtitle: CharSequence?, isBold: Boolean = true
        ): CharSequence {
            var result = SpannableStringBuilder("")
            // A blank title gives an empty result whatever the subtitle. A blank subtitle returns
            // the bold title without the left-to-right wrap that the full path applies.
            if (title.isNullOrBlank()) return result
            result.append(title)
            if (isBold) {
                result.setSpan(StyleSpan(Typeface.BOLD), result.length - title.length, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (subtitle.isNullOrBlank()) return result
            // check if the results ends with the subtitle param
            if (result.endsWith(subtitle)) {
                // A title that already ends with the subtitle has that ending cut off, so the
                // subtitle appears only once; the subtitle is then appended after a space at 75%
                // of the text size.
                result = SpannableStringBuilder(result.subSequence(0, result.length - subtitle.length))
            }
            result.append(" ")
            result.append(subtitle)
            result.setSpan(RelativeSizeSpan(0.75f), result.length - subtitle.length, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return BaseUIUtil.forceLTRTextDirection(result)
        }

        fun buildRecordKey(record: Record): String {
            // The key is the text ContractDescription2 builds for the record.
            return ContractDescription2.describeRecord(record)
        }
    }
}
