package app.options.capabilities;

import app.activity.contractdetails.ContractButtonsPanel;

/**
 * Host for a contract details section that also serves as the buttons panel host.
 */
public interface ContractSectionListener extends ContractButtonsPanel.PanelHost {
   boolean isCollapsible();

   boolean isHighlighted();
}
