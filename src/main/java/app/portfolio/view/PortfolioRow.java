package app.portfolio.view;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import app.contract2.SecType;
import app.tablemodel.ListItem;
import portfolio.PortfolioItem;
import portfolio.Position;
import portfolio.PositionData;

/**
 * Portfolio table row over one position (held in a PositionData). A plain row is a top-level
 * position with no child rows; leg, section and expandable rows override the hooks.
 */
public class PortfolioRow extends ListItem implements PortfolioItem, portfolio.IPortfolioRow {
    public final PositionData holder;

    public PortfolioRow(Position position) {
        this(new PositionData());
        holder.setPosition(position);
    }

    public PortfolioRow(PositionData holder) {
        this.holder = holder;
    }

    public PositionData getHolder() {
        return holder;
    }

    @Override
    public Position getPosition() {
        return holder.getPosition();
    }

    /** The row's position (IPortfolioRow: the Impact portfolio cells read it). */
    @Override
    public Position position() {
        return getPosition();
    }

    /** The currency of the row's position; null without one. */
    @Override
    public String currency() {
        Position position = getPosition();
        return position != null ? position.getCurrency() : null;
    }

    /** Same as getPosition. */
    public Position getPortfolioItem() {
        return getPosition();
    }

    /** A pushed update of the row's position. */
    public void setPortfolioItem(Position position) {
        holder.setPosition(position);
    }

    /** Leg rows (children of a combo position) override this. */
    public boolean isLegRow() {
        return false;
    }

    /** Section rows override this. */
    public boolean isSection() {
        return false;
    }

    /** Rows of the position's children; a plain row has none. */
    public List getChildRows() {
        return Collections.emptyList();
    }

    public String getDisplayName() {
        return getPosition() == null ? null : holder.getDisplayName();
    }

    @Override
    public SecType getContractType() {
        return holder.getSecType();
    }

    @Override
    public String getLabel() {
        return getPosition() == null ? null : holder.getLabel();
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    @Override
    public CharSequence getDisplayLabel(Context context) {
        return getDisplayName();
    }

    @Override
    public String getKey() {
        Position position = getPosition();
        return position == null ? null : position.getKey();
    }

    @Override
    public String getDescription() {
        return getPosition() == null ? null : holder.getDescription();
    }

    @Override
    public String getSymbol() {
        Position position = getPosition();
        return position == null ? null : position.getSymbol();
    }

    /** A position the server reports as enabled. */
    @Override
    public boolean isActive() {
        Position position = getPosition();
        return position != null && position.isEnabled();
    }

    @Override
    public String toString() {
        return "PortfolioRow[position=" + holder.getPosition() + "]";
    }
}
