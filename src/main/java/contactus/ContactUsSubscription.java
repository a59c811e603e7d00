package contactus;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;

/**
 * The contact-us web app: the page's address is built from its web app parameters (the link the
 * back end sent) by the standard REST web app URL logic.
 */
public class ContactUsSubscription extends RestWebAppSubscription {

    public ContactUsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppUrlLogic(this, getWebAppParams());
    }
}
