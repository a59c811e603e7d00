/*
 * Shared base for the order activities. It provides a transmit lock that lets one transmitImpl
 * call through until clearTransmitLock resets it, and a resume step that tells the subscription
 * before the base resume runs.
 */
package sab.gt.activity.alrafen;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;

import alrafen.AlraFenBase;

public abstract class BaseAlraFenActivity<T extends BaseSubscription> extends BaseActivity<T> {

    public abstract void transmitImpl(final int trasmitOptions);

    private boolean m_transmitLock;

    public void clearTransmitLock() {
        m_transmitLock = false;
    }

    /**
     * While the lock is set, further calls are dropped rather than queued; the lock starts false
     * on each new instance.
     */
    public void doTransmit(final int trasmitOptions) {

        if (!m_transmitLock) {
            m_transmitLock = true;
            transmitImpl(trasmitOptions);
        }

    }

    /**
     * The subscription must be a AlraFenBase, or the cast throws; it is told before the base
     * resume runs.
     */
    @Override
    public void onResumeGuarded() {

        ((AlraFenBase) getSubscription()).onActivityResumed(this);

        super.onResumeGuarded();
    }

    @Override
    public int customTitleLayoutId() {
        return  R.layout.window_title_base_book_trader;
    }

}
