package sab.gt.impact.webdrv.restapiwebapp.news2;

import sab.gt.activity.melneno.restapiwebapp.news2.NewsFragment;

/**
 * The searchable news web app in Impact builds (NewsActivity and the activity registry pick it
 * when the build is internal); it shows the same news web app as NewsFragment.
 */
public class ImpactNewsFragment extends NewsFragment {

    @Override
    public String loggerName() {
        return "ImpactNewsFragment";
    }
}
