package app.options.capabilities;

import app.activity.contractdetails.ContractButtonsPanel;
import control.Record;

/**
 * Host for a contract details section that also serves as the buttons panel host.
 */
public interface ContractSectionListener extends ContractButtonsPanel.PanelHost {
   boolean isCollapsible();

   boolean isHighlighted();

   /** The record of the contract's underlying (null when there is none). */
   Record getUnderlyingOrderRecord();
}
