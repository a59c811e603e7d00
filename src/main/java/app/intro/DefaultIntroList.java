/*
 * Default list of nine intro descriptors in fixed order; only FRAC_SHARES is locked, so its done
 * flag always stays false whatever setDone receives.
 */
package app.intro;

import java.util.Arrays;

public class DefaultIntroList extends DescriptorList {
    public DefaultIntroList() {
        super(Arrays.asList(new LockedIntroDescriptor("CASH_QTY"), new LockedIntroDescriptor("CASH_QTY_BLINK"), new LockedIntroDescriptor("FRAC_SHARES", true), new LockedIntroDescriptor("TRADE_WORLDWIDE"), new LockedIntroDescriptor("EVENT_TRADER"), new LockedIntroDescriptor("RECURRING_INVESTMENTS"), new LockedIntroDescriptor("NEWS_AND_RESEARCH"), new LockedIntroDescriptor("MANAGE_DEVICES"), new LockedIntroDescriptor("TRADE_PUSH_SETTING")));
    }
}
