/*
 * Lists the two promo web-app pages, each holding the URL path it opens. A Kotlin EnumEntries view
 * of values() is built once for getEntries.
 */
package sab.gt.impact.promo;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ImpactPromoWebAppType {
    OPTIONS_REQUEST("promo/requestOptions"),
    OPTIONS_PENDING("promo/pendingOptions");

    private static final EnumEntries<ImpactPromoWebAppType> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String urlPath;

    ImpactPromoWebAppType(String urlPath) {
        this.urlPath = urlPath;
    }

    public static EnumEntries<ImpactPromoWebAppType> getEntries() {
        return ENTRIES;
    }

    public final String getUrlPath() {
        return this.urlPath;
    }
}
