/*
 * Shows or hides progress and messages, and holds the current list table model.
 */
package app.scanner2;

public interface SubscriptionView {

    void showProgress();

    ScannersListTableModel getSubscriber();

    void setSubscriber(ScannersListTableModel subscriber);

    void showMessage(String message);

    void hideProgress();

}
