/*
 * Exposes the figures of a partition's settings position as a fixed set of text columns, each an
 * anonymous Column whose getValue reads the shared data field at call time. Because no value is
 * cached, a call to bindPartition swaps the position behind every column at once without
 * recreating any of them. Columns built with true report isNumeric, which here holds only for
 * total and realized. Three account getters look up entries in the same position's positions by
 * fixed keys.
 */
package app.partitioned;

import account.AccountAnnotateData;

import portfolio.Partition;
import portfolio.PortfolioPosition;

/**
 * Columns over a partition's settings data, plus its el/foh/nl account entries.
 */
public class PartitionColumns {
    /**
     * Set only by bindPartition; every column reads it on each getValue call, so it must be bound
     * before any column is asked for a value.
     */
    public PortfolioPosition data;
    public final Column openColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getOpen();
        }
    };
    public final Column closeColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getClose();
        }
    };
    public final Column totalColumn = new Column(true) {
        @Override
        public String getValue() {
            return data.getTotal();
        }
    };
    public final Column marginColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getMargin();
        }
    };
    public final Column unrealizedColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getUnrealized();
        }
    };
    public final Column realizedColumn = new Column(true) {
        @Override
        public String getValue() {
            return data.getRealized();
        }
    };
    public final Column valueColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getValue();
        }
    };
    public final Column lastColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getLast();
        }
    };
    public final Column yieldColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getYield();
        }
    };
    public final Column investedColumn = new Column(false) {
        @Override
        public String getValue() {
            return data.getInvested();
        }
    };


    /**
     * A value source whose subclasses supply getValue; the constructor flag fixes whether the
     * value is treated as numeric.
     */
    public static abstract class Column {
        public boolean numeric;

        public abstract String getValue();

        public Column(boolean positiveNegative) {
            numeric = positiveNegative;
        }

        public boolean isNumeric() {
            return numeric;
        }
    }

    public PartitionColumns(Partition portfolio) {
        bindPartition(portfolio);
    }

    public AccountAnnotateData getElAccount() {
        // Casts the entry stored under this key, so an entry of another type throws
        // ClassCastException; the foh and nl getters behave the same way.
        return (AccountAnnotateData) data.getPositions().get("el");
    }

    public AccountAnnotateData getFohAccount() {
        return (AccountAnnotateData) data.getPositions().get("foh");
    }

    public AccountAnnotateData getNlAccount() {
        return (AccountAnnotateData) data.getPositions().get("nl");
    }


    public Column getValueColumn() {
        return valueColumn;
    }

    public Column getMarginColumn() {
        return marginColumn;
    }

    public Column getInvestedColumn() {
        return investedColumn;
    }

    public Column getCloseColumn() {
        return closeColumn;
    }
    public Column getOpenColumn() {
        return openColumn;
    }

    public Column getRealizedColumn() {
        return realizedColumn;
    }

    public Column getUnrealizedColumn() {
        return unrealizedColumn;
    }

    public Column getLastColumn() {
        return lastColumn;
    }

    public Column getTotalColumn() {
        return totalColumn;
    }

    /**
     * Replaces the shared position with the partition's settings, which changes what all ten
     * columns return from their next call.
     */
    public void bindPartition(Partition portfolio) {
        this.data = portfolio.getSettings();
    }

    public Column getYieldColumn() {
        return yieldColumn;
    }

}
