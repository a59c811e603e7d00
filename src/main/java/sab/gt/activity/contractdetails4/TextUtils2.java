package sab.gt.activity.contractdetails4;

/**
 * Navigation callback of the price panel (PricePanelViewModel4): the page hosting the panel opens
 * what a tap on the overnight trading status leads to.
 */
public interface TextUtils2 {
    void onOvernightStatusClick();
}
