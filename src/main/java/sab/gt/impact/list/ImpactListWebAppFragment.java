package sab.gt.impact.list;

import q6.ImpLensSubscription;

import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;

public final class ImpactListWebAppFragment
        extends ImpLensWebAppFragment<ImpLensSubscription> {

    @Override
    public String loggerName() {
        return "ImpactListWebAppFragment";
    }

    @Override
    public String getTitle() {
        // Empty title so the web page, not the host, shows the heading.
        return "";
    }
}
