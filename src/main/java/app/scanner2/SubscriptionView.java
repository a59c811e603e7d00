package app.scanner2;

/**
 * View contract for progress, messages and the conditions subscriber.
 */
public interface SubscriptionView {

    void showProgress();

    ConditionsListener getSubscriber();

    void setSubscriber(ConditionsListener subscriber);

    void showMessage(String message);

    void hideProgress();

}
