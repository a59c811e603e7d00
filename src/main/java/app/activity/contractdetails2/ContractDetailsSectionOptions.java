package app.activity.contractdetails2;

import app.activity.contractdetails.ContractButtonsPanel;

/**
 * Extra capability flags on top of the buttons panel host.
 */
public interface ContractDetailsSectionOptions extends ContractButtonsPanel.PanelHost
{
   boolean isTradable();
   boolean hasLegsInfo();
   boolean canCloseCombo();
   /** The host's contract data has arrived; the panel refreshes only then. */
   boolean isDataReady();
   /** The buttons panel refreshes its reasons buttons and visibility only when this is true. */
   boolean shouldUpdateButtons();
   boolean isPanelHidden();
}
