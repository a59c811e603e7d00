/*
 * Immutable separator entry in a trade page counter column list. Two instances are equal when both
 * id and inline match.
 */
package sab.gt.activity.tradelaunchpad;

public final class SeparatorColumn implements TradePageCounterColumn {
	public SeparatorColumn(int id, boolean isInline) {
		this.id = id;
		inline = isInline;
	}

	public final int id;
	public final boolean inline;

	@Override
	public int getTypeId() {
		// Always reports the Separator type id, 1.
		return Type.Separator.getId();
	}

	public final int getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof SeparatorColumn)) {
			return false;
		}

		SeparatorColumn other = (SeparatorColumn) obj;
		if (id != other.id) {
			return false;
		}
		if (inline != other.inline) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = Integer.hashCode(id);
		result = 31 * result + (inline ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Separator(id=" + id + ", isInline=" + inline + ")";
	}
}
