/*
 * URL logic for the FIN_LENS web app type, built with a false flag and with the params'
 * all-accounts value set to "unsupported" before they reach the superclass.
 */
package app.solvalix;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.lens.LensAccountAwareWebApp;
import app.shared.web.WebAppParams;
import webdriver.RestWebAppType;

/**
 * Fin Lens WebApp url
 */
public class SolvaLixWebAppUrlLogic extends LensAccountAwareWebApp {
    public SolvaLixWebAppUrlLogic(ActivityHost activity, WebAppParams webAppParams) {
        super(activity, RestWebAppType.FIN_LENS, false, webAppParams.setValueForAllAccounts("unsupported"));

    }
}
