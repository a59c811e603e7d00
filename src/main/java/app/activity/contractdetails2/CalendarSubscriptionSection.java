/*
 * A contract details web-app section whose URL carries a showbuttons flag. newSubscription returns
 * a ShowButtonsSubscription, and that subscription's createUrlLogic returns a
 * ShowButtonsSubscriptionCallback. The callback builds the base URL and then appends the parameter
 * named by showButtonsParam. Loading and display are otherwise left to the RestWebAppSectionView
 * and RestWebAppSectionSubscription bases.
 */
package app.activity.contractdetails2;

import android.view.ViewGroup;

import control.Record;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionView;
import app.contract2.ContractDescription2;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.web.WebAppParams;

public class CalendarSubscriptionSection extends RestWebAppSectionView {

    public CalendarSubscriptionSection(CdSectionWrapperId wrapperId, ViewGroup parent,
                                       ContractDetailsHost host, ContractDescription2 data,
                                       int layoutId) {
        super(wrapperId, parent, host, data, layoutId);
    }

    /**
     * The caller's boolean goes unchanged into the subscription's second constructor argument,
     * which the base class receives as doNotSetContractData.
     */
    @Override
    public ShowButtonsSubscription newSubscription(CdSectionWrapperId wrapper, boolean shouldAppendShowButtons,
                                                   Record record) {
        return new ShowButtonsSubscription(wrapper, shouldAppendShowButtons, record);
    }

    public static class ShowButtonsSubscription extends RestWebAppSectionSubscription {
        /**
         * The query parameter name. It is read through getShowButtonsKey each time a URL is built,
         * so reassigning it changes later URLs.
         */
        public static String showButtonsParam = "showbuttons";

        public ShowButtonsSubscription(CdSectionWrapperId wrapper, boolean doNotSetContractData, Record record) {
            super(wrapper, doNotSetContractData, record);
        }

        public static String getShowButtonsKey() {
            return showButtonsParam;
        }

        @Override
        public SectionUrlLogic createUrlLogic(WebAppParams params) {
            // Passes itself twice: as the enclosing instance of the inner URL logic and as its
            // ActivityHost.
            return new ShowButtonsSubscriptionCallback(this, params, this);
        }

        @Override
        public String loggerName() {
            return "CalendarWebAppCdSectionSubscription";
        }
    }
}
