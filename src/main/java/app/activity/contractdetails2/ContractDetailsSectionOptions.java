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
}
