/*
 * Impact list web-app fragment that only sets its logger name and an empty title; everything else
 * comes from ImpLensWebAppFragment.
 */
package sab.gt.impact.list;

import webapp.lens.ImpLensSubscription;

import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;

public final class ImpactListWebAppFragment
        extends ImpLensWebAppFragment<ImpLensSubscription> {

    @Override
    public String loggerName() {
        return "ImpactListWebAppFragment";
    }

    @Override
    public String getTitle() {
        return "";
    }
}
