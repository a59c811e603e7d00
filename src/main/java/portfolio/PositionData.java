/*
 * Pairs a Position with its parsed contract descriptor and sec type, which setPosition derives
 * together. It also works out the names the row shows. computeName picks a name from the
 * position's fields based on child status, sec type and the professional flag, and falls back to
 * the conid text when every choice is empty.
 */
package portfolio;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.contract2.SecType;

import control.AccountState;
import control.Control;
import control.OrderTicket;

import text.CoreUtils;

public class PositionData {
    public ContractDescriptor conidEx;
    /**
     * Stays UNKNOWN until setPosition runs.
     */
    public SecType secType = SecType.UNKNOWN;
    /**
     * getDescription, getExchange, getLabel and getDisplayName dereference this field, so
     * setPosition must run before any of them.
     */
    public Position position;

    public ContractDescriptor getConidEx() {
        return this.conidEx;
    }

    public String getDescription() {
        return this.getPosition().getDescription();
    }

    public String getExchange() {
        return this.getPosition().getExchange();
    }

    public String getDisplayName() {
        return computeName(this.getPosition(), this.secType);
    }

    public String getLabel() {
        // A NONE sec type gives no label. Otherwise the label is the description, or, when that is
        // empty, AccountState.pickValid of the parsed symbol and the alt symbol.
        return SecType.NONE == this.secType ? null : (CoreUtils.isEmpty(this.getPosition().getDescription()) ? AccountState.pickValid(this.getPosition().getParsedSymbol(), this.getPosition().getAltSymbol()) : this.getPosition().getDescription());
    }

    public Position getPosition() {
        return this.position;
    }

    public void setPosition(Position position) {
        this.position = position;
        this.secType = SecType.fromCode(position.getSecType());
        // An empty CONID_EX leaves conidEx null rather than parsing it.
        this.conidEx = this.position.isConidExEmpty() ? null : new ContractDescriptor(position.getConidEx());
    }

    public SecType getSecType() {
        return this.secType;
    }

    public static String computeName(Position position, SecType secType) {
        String name;
        // A child row uses its contract name, or failing that the company name from its record's
        // details.
        if (position.isChild()) {
            name = position.getContractName();
            if (CoreUtils.isEmpty(name)) {
                control.Record record = position.getRecord();
                ContractDetails details = record != null ? record.getDetails() : null;
                name = details != null ? details.getCompanyName() : null;
            }
        } else {
            boolean isProfessionalSubscriber = Control.getInstance().getCacheManager().isProfessional();
            // A top-level non-forex row with a contract name takes this branch; futures take it
            // only for professional users. For example, a stock with symbol X and contract name Y
            // shows X to other users and Y to professional users. Other rows use getDisplayName
            // and then the symbol.
            if ((SecType.FUTURES != secType || isProfessionalSubscriber) && SecType.FOREX != secType && !CoreUtils.isEmpty(position.getContractName())) {
                name = position.getSymbol();
                String contractName = position.getContractName();
                if (isProfessionalSubscriber ? !CoreUtils.isEmpty(contractName) : CoreUtils.isEmpty(name)) {
                    name = contractName;
                }
            } else {
                name = position.getDisplayName();
                if (!CoreUtils.isNotEmpty(name)) {
                    name = position.getSymbol();
                }
            }
        }

        return CoreUtils.isEmpty(name) ? position.getConidEx() : name;
    }

    public String toString() {
        return "PositionData[conidEx=" + this.conidEx + "; secType=" + this.secType + "; position=" + this.position + "]";
    }
}
