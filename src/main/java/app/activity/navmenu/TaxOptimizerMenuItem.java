/*
 * Links logic that adds the TAX_OPTIMIZER key to its pending items when constructed.
 */
package app.activity.navmenu;

public final class TaxOptimizerMenuItem extends NavMenuLinksLogic {

	public TaxOptimizerMenuItem() {
		super();
		getPendingItems().add("TAX_OPTIMIZER");
	}
}
