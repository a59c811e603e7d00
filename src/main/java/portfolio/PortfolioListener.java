package portfolio;

import event.PortfolioEvent;

/**
 * Only onUpdate must be implemented; onMessage defaults to doing nothing.
 */
public interface PortfolioListener {
    public void onUpdate(PortfolioEvent e);

    public default void onMessage(String msg) {
    }
}
