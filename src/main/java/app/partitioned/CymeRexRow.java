/*
 * Models the rows of a partitioned portfolio table. One row class serves position rows, leg rows
 * and holders for a section, subsection or pie group. Section and subsection rows implement
 * RowSource. The CymeRexRow(RowSource) constructor reads their name and type, then lets the source
 * store itself in the matching field. Position rows wrap a PositionData, which takes a fresh id
 * from a shared static counter and is linked to its GroupRow parent when the group sets or grows
 * its child list. Sections also hold subsection rows and keep each one's ordinal and last flag in
 * step with list order.
 */
package app.partitioned;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import control.AccountState;
import control.Control;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import portfolio.Partition;
import portfolio.Position;
import app.portfolio.view.PortfolioRowBase;
import app.requests.AccountRequest;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import text.CoreUtils;
import utils.MessageUtils;

public class CymeRexRow extends PortfolioRowBase
{
	/**
	 * Row identity. For group rows it is the source's name, and for position rows the PositionData
	 * id. Leg rows reuse their parent's data id, so all legs of one position share it.
	 */
	public final String rowId;

	/**
	 * Mutable because getRowType narrows POSITION to a cash, cash header or metals header type the
	 * first time it is read.
	 */
	public CymeRexRowType rowType;
	/**
	 * Set for position and leg rows; rows built from a RowSource leave it null, which is why
	 * several getters below check it first.
	 */
	public PositionData data;
	public SubsectionRow subsection;
	public SectionRow section;
	public PiePartitionRow pie;
	public PartitionedRowsAnimation detail;
	/**
	 * Leg rows of this position, created lazily and refilled in place by getLegs.
	 */
	public List legs;

	/**
	 * Builds a group row: the id and type are already set from the source when attachTo runs, and
	 * attachTo stores the source in the section or subsection field.
	 */
	public CymeRexRow( RowSource source )
	{
		this( source.getName(), source.getType() );
		source.attachTo( this );
	}

	public CymeRexRow( String rowId, CymeRexRowType rowType )
	{
		this.rowId = rowId;
		this.rowType = rowType;
	}

	/**
	 * Position row whose id is the data's generated id; its legs are built at once from the
	 * position's children.
	 */
	public CymeRexRow( PositionData data )
	{
		this( data.getDataId(), CymeRexRowType.POSITION );
		this.data = data;
		// Must come after data is assigned, because getLegs reads the position through it.
		getLegs();
	}


	@Override public String toString()
	{
		return "CymeRexRow[id=" + rowId + ", type=" + rowType + "]";
	}

	public String getRowId()
	{
		return rowId;
	}

	/**
	 * Example: a row built from a cash position's data starts as POSITION, and the first call
	 * stores CASH, so later calls and isCash see CASH without asking the position again. The cash
	 * check runs first and wins over the header checks. Rows created with any other type come back
	 * unchanged. POSITION rows need non-null data with a position.
	 */
	public CymeRexRowType getRowType()
	{
		// a plain position row is refined once by the kind of its position
		if( rowType == CymeRexRowType.POSITION )
		{
			if( getData().getPosition().isCash() )
			{
				rowType = CymeRexRowType.CASH;
			}
			else if( getData().getPosition().isCashHeader() )
			{
				rowType = CymeRexRowType.CASH_HEADER_ROW;
			}
			else if( getData().getPosition().isMetalsHeader() )
			{
				rowType = CymeRexRowType.METALS_HEADER_ROW;
			}
		}
		return rowType;
	}

	public PiePartitionRow getPie()
	{
		return pie;
	}

	public PositionData getData()
	{
		return data;
	}

	public SectionRow getSection()
	{
		return section;
	}

	public SubsectionRow getSubsection()
	{
		return subsection;
	}

	/**
	 * Called from SectionRow.attachTo when a row is built from a section; setSubsection plays the
	 * same part for SubsectionRow.
	 */
	public static void setSection( CymeRexRow row, SectionRow section )
	{
		row.section = section;
	}

	public static void setSubsection( CymeRexRow row, SubsectionRow subsection )
	{
		row.subsection = subsection;
	}

	@Override
	public boolean isLeg()
	{
		return getRowType() == CymeRexRowType.LEG;
	}

	@Override
	public String getDisplayName()
	{
		// Prefers the position's raw name; when that is empty, AccountState.pickValid chooses
		// between the primary and secondary labels.
		return CoreUtils.isEmpty( getPosition().getRawName() ) ? AccountState.pickValid( getPosition().getPrimaryLabel(), getPosition().getSecondaryLabel() ) : getPosition().getRawName();
	}

	@Override
	public String getSymbol()
	{
		// The field is read once into a local so the null check and the call see the same
		// reference.
		PositionData data = this.data;
		return data == null ? null : data.getSymbol();
	}

	@Override
	public List getLegs()
	{
		// Returns the same list instance on every call. With the extended-row switch off or no
		// position, the list is emptied. Example: 2 cached legs and a position that now has 3
		// children gives a full rebuild of 3 rows. 2 cached legs and 2 different children keeps
		// the old rows.
		if( legs == null )
		{
			legs = new ArrayList();
		}
		// Needs a non-null data field.
		Position position = data.getPosition();
		if( QuoteRowBuilder.isExtendedRowEnabled() && position != null )
		{
			// legs are rebuilt only when their count changes
			if( legs.size() != position.getChildren().size() )
			{
				legs.clear();
				for( Position leg : (Collection<Position>) position.getChildren().values() )
				{
					// Each rebuild wraps every child in a new PositionData, so each leg takes a
					// new id from the shared counter.
					PositionData positionData = new PositionData( leg );
					// The leg row's id is the parent's data id, not the id of the leg's own
					// PositionData.
					CymeRexRow row = new CymeRexRow( data.getDataId(), CymeRexRowType.LEG );
					row.data = positionData;
					legs.add( row );
				}
			}
		}
		else
		{
			legs.clear();
		}
		return legs;
	}

	@Override
	public boolean isCash()
	{
		return getRowType() == CymeRexRowType.CASH;
	}

	@Override
	public String getRawName()
	{
		return data.getRawName();
	}

	@Override
	public AccountRequest getStats()
	{
		PositionData data = this.data;
		return data == null ? null : data.getStats();
	}

	@Override
	public SecType getSecType()
	{
		return SecType.fromCode( getPosition().getSecTypeCode() );
	}

	@Override
	public String getPositionName()
	{
		// Reads the field through the static helper. The name itself comes from the portfolio
		// package's PositionData, qualified in full because the nested class of the same name is
		// in scope.
		Position position = PositionData.positionOf( data );
		return portfolio.PositionData.computeName( position, SecType.fromCode( position.getSecTypeCode() ) );
	}

	@Override
	public String getDescription()
	{
		return data.getDescription();
	}

	@Override
	public ContractDescriptor getQuote()
	{
		PositionData data = this.data;
		return data == null ? null : data.getQuote();
	}

	@Override
	public Position getPosition()
	{
		PositionData data = this.data;
		return data == null ? null : data.getPosition();
	}

	public PartitionedRowsAnimation getDetail()
	{
		return detail;
	}

	public void setDetail( PartitionedRowsAnimation detail )
	{
		this.detail = detail;
	}

	/** The group the row belongs to: a position's parent group, else the row's own section/subsection. */
	public GroupRow getParent()
	{
		return data != null && data.getParent() != null ? data.getParent() : getGroup();
	}

	public GroupRow getGroup()
	{
		// When both are set, the subsection wins over the section.
		GroupRow grandparent = subsection == null ? section : subsection;
		return grandparent;
	}

	public FooterRow getFooter()
	{
		return null;
	}

	/**
	 * Forwards a partition update to the group this row holds, chosen by getRowType; position, leg
	 * and other rows ignore it. The field for the matching type must be non-null.
	 */
	public void updatePartition( Partition partition )
	{
		CymeRexRowType type = getRowType();
		if( type == CymeRexRowType.SECTION )
		{
			section.applyPartition( partition );
		}
		else if( type == CymeRexRowType.SUBSECTION )
		{
			subsection.applyPartition( partition );
		}
		else if( type == CymeRexRowType.PIE )
		{
			pie.setPartition( partition );
		}
	}

	/**
	 * Something a row can be built from: getName and getType are read first, then attachTo stores
	 * the source in the row.
	 */
	public interface RowSource
	{
		void attachTo( CymeRexRow row );

		CymeRexRowType getType();

		String getName();
	}

	/**
	 * Shared state of group and footer rows: index plus expanded and loading flags. The
	 * constructor reads the info once, seeding expanded from its selectable flag and index from
	 * its index. getName asks getInfo on every call. The name constructors wrap a SimpleInfo,
	 * which is never selectable, so those rows start collapsed, with index -1 when no index is
	 * given.
	 */
	public static abstract class BaseRow implements RowSource
	{
		public int index;
		public boolean expanded;
		public boolean loading;

		public BaseRow( String name )
		{
			this( name, -1 );
		}

		public BaseRow( String name, int index )
		{
			this( new SimpleInfo( name, index ) );
		}

		public BaseRow( BaseInfo info )
		{
			expanded = info.isSelectable();
			index = info.getIndex();
		}

		@Override
		public String getName()
		{
			return getInfo().getName();
		}

		public int getIndex()
		{
			return index;
		}

		public void setIndex( int index )
		{
			this.index = index;
		}

		public boolean isExpanded()
		{
			return expanded;
		}

		/**
		 * Only a real change is stored; during a global pause, the change is also logged as a
		 * warning.
		 */
		public void setExpanded( boolean expanded )
		{
			if( this.expanded != expanded )
			{
				this.expanded = expanded;
				if( Control.isGlobalPaused() )
				{
					MessageUtils.logWarning( "BaseTopRowData expanded changed to " + expanded + "; on " + this );
				}
			}
		}

		public boolean isLoading()
		{
			return loading;
		}

		/**
		 * Same change-only rule as setExpanded; GroupRow extends it to drop its children when
		 * loading starts.
		 */
		public void setLoading( boolean loading )
		{
			if( this.loading != loading )
			{
				this.loading = loading;
				if( Control.isGlobalPaused() )
				{
					MessageUtils.logWarning( "BaseTopRowData loading changed to " + loading + "; on " + this );
				}
			}
		}

		public abstract BaseInfo getInfo();

		/**
		 * Fixed info for rows made from a bare name: not selectable, marked root.
		 */
		public static class SimpleInfo implements BaseInfo
		{
			public final String name;
			public final int index;

			public SimpleInfo( String name, int index )
			{
				this.name = name;
				this.index = index;
			}

			@Override
			public String getName()
			{
				return name;
			}

			@Override
			public int getIndex()
			{
				return index;
			}

			@Override
			public boolean isSelectable()
			{
				return false;
			}

			@Override
			public boolean isRoot()
			{
				return true;
			}
		}

		public interface BaseInfo
		{
			String getName();

			int getIndex();

			boolean isSelectable();

			boolean isRoot();
		}
	}

	/**
	 * Wraps one Position with a generated id and the row's place in its group: index, expanded
	 * flag and parent group, which GroupRow keeps up to date.
	 */
	public static class PositionData
	{
		/**
		 * Shared by all instances and never reset here. Example: the first three instances get ids
		 * p1, p2 and p3.
		 */
		public static int counter = 1;

		public final String dataId;
		public int index;
		public boolean expanded;
		public GroupRow parent;

		public Position position;

		public PositionData( Position position )
		{
			dataId = "p" + Integer.toString( counter++ );
			this.position = position;
		}

		public static Position positionOf( PositionData data )
		{
			return data.position;
		}

		/**
		 * Null when the position reports no stats; otherwise a new AccountRequest on every call.
		 */
		public AccountRequest getStats()
		{
			Position position = getPosition();
			if( position.hasNoStats() )
			{
				return null;
			}
			return new AccountRequest( position );
		}

		public String getSymbol()
		{
			return position == null ? null : position.getSymbol();
		}

		/**
		 * Builds a new descriptor from the symbol on each call; null without a position.
		 */
		public ContractDescriptor getQuote()
		{
			return position == null ? null : new ContractDescriptor( position.getSymbol() );
		}

		public String getRawName()
		{
			return position.getRawName();
		}

		public String getDescription()
		{
			return position.getDescription();
		}

		public String getDataId()
		{
			return dataId;
		}

		public void setIndex( int index )
		{
			this.index = index;
		}

		public boolean isExpanded()
		{
			return expanded;
		}

		public void setExpanded( boolean expanded )
		{
			this.expanded = expanded;
		}

		public GroupRow getParent()
		{
			return parent;
		}

		public void setParent( GroupRow row )
		{
			this.parent = row;
		}

		public Position getPosition()
		{
			return position;
		}

		public void setPosition( Position position )
		{
			this.position = position;
		}

		@Override
		public String toString()
		{
			return "PositionData[id=" + dataId + ", position=" + position + "]";
		}
	}

	/**
	 * A group that owns a list of PositionData children. setChildren and addChild renumber the
	 * children and set their parent, while removeChild only renumbers. Starting a load drops the
	 * list. Display text, open state and partition values come from the GroupInfo returned by
	 * getRowInfo.
	 */
	public static abstract class GroupRow extends BaseRow
	{
		public List children;
		public boolean visible = true;

		public GroupRow( GroupInfo info )
		{
			super( info );
		}

		/**
		 * Keeps the given list itself, so later changes by the caller show in the group. The list
		 * must be non-null and hold only PositionData, or the size call or the cast fails.
		 */
		public void setChildren( List children )
		{
			this.children = children;
			updateChildIndexes();

			for( PositionData child : (List<PositionData>) children )
			{
				child.setParent( this );
			}
		}

		/**
		 * Example: inserting new at 0 into [a, b] gives [new, a, b] with indexes 0, 1, 2, and b,
		 * as last child, keeps the expanded flag.
		 */
		private void updateChildIndexes()
		{
			for( int i = 0, size = children.size(); i < size; i++ )
			{
				PositionData data = (PositionData) children.get( i );
				data.setIndex( i );
				// only the last child gets the flag
				data.setExpanded( i == size - 1 );
			}
		}

		/**
		 * Entering the loading state discards the children list; leaving it keeps whatever is set.
		 * addChild creates a new list if a child arrives while it is null.
		 */
		@Override
		public void setLoading( boolean loading )
		{
			super.setLoading( loading );
			if( loading )
			{
				children = null;
				if( Control.isGlobalPaused() )
				{
					MessageUtils.logWarning( " positions forgotten since loading on " + this );
				}
			}
		}

		public abstract GroupInfo getRowInfo();

		/**
		 * The index follows List.add rules (0 to size, else IndexOutOfBoundsException); every
		 * child index is rewritten after the insert.
		 */
		public void addChild( PositionData data, int index )
		{
			if( children == null )
			{
				children = new ArrayList();
			}
			children.add( index, data );
			updateChildIndexes();
			data.setParent( this );
		}

		/**
		 * Does nothing while no list is held, for example during loading; the removed child keeps
		 * its old parent.
		 */
		public void removeChild( int index )
		{
			List children = this.children;
			if( children != null )
			{
				children.remove( index );
				updateChildIndexes();
			}
		}

		public String getTitle()
		{
			return getRowInfo().title();
		}

		/**
		 * Compares the group's name with the symbol through CoreUtils.stringsEqual; SectionRow
		 * widens this to its subsections.
		 */
		public boolean matches( String symbol )
		{
			return CoreUtils.stringsEqual( getName(), symbol );
		}

		public String getSubtitle()
		{
			return getRowInfo().getSubtitle();
		}

		public boolean isVisible()
		{
			return visible;
		}

		public String getCaption()
		{
			return getRowInfo().getCaption();
		}

		public boolean isOpen()
		{
			return getRowInfo().isOpen();
		}

		public String getStyleName()
		{
			return getRowInfo().getStyleName();
		}

		public boolean isRoot()
		{
			return getRowInfo().isRoot();
		}

		public boolean isHighlighted()
		{
			return getRowInfo().getType();
		}

		public List getChildren()
		{
			return children;
		}

		/** A group can always be opened; a section's info may say otherwise. */
		public boolean isExpandable()
		{
			return true;
		}

		/** The group's P&L text (its partition's unrealized P&L), shown in the header's pnl cell. */
		public String getPnlText()
		{
			return getRowInfo().getPartition().getSettings().getFullUnrealizedPl();
		}

		/** The group's market value text, shown in the header's market value cell. */
		public String getMarketValueText()
		{
			return getRowInfo().getPartition().getSettings().getMarketValue();
		}

		/** The IA model id of the partition (its partition key: what PartitionDataCache and the invest screen take). */
		public String conid()
		{
			return getRowInfo().getPartition().getPartitionKey();
		}

		public void applyPartition( Partition partition )
		{
			getRowInfo().applyPartition( partition );
		}

		public interface GroupInfo extends BaseInfo
		{
			boolean isOpen();

			boolean getType();

			String getStyleName();

			String getSubtitle();

			String title();

			String getCaption();

			void applyPartition( Partition partition );

			/** The partition the row stands for. */
			Partition getPartition();
		}
	}

	/**
	 * Top-level group that holds subsection rows in rows in addition to position children. setRows
	 * renumbers them and links each back to this section. The parent is fixed at construction.
	 */
	public static abstract class SectionRow extends GroupRow
	{
		public List rows;
		public SectionInfo info;
		public final SectionRow parent;

		public SectionRow( SectionInfo info, SectionRow parent )
		{
			super( info );
			this.info = info;
			this.parent = parent;
		}

		/**
		 * True as soon as any subsection is open. Needs rows to be set, unlike containsMatch,
		 * which treats a null list as no match.
		 */
		public boolean hasActiveChild()
		{
			for( int i = 0, n = rows.size(); i < n; i++ )
			{
				SubsectionRow model = (SubsectionRow) rows.get( i );
				if( model.isOpen() )
				{
					return true;
				}
			}

			return false;
		}

		public boolean isExpandable()
		{
			return info.isExpandable();
		}

		public final boolean containsMatch( String name )
		{
			List rows = this.rows;
			if( rows != null )
			{
				for( SubsectionRow d : (List<SubsectionRow>) rows )
				{
					if( d.matches( name ) )
					{
						return true;
					}
				}
			}
			return false;
		}

		public PartitionColumns getStyle()
		{
			return info.getStyle();
		}

		public int getLevel()
		{
			return info.getLevel();
		}

		public String getLabel()
		{
			return info.getLabel();
		}

		@Override
		public SectionInfo getInfo()
		{
			return info;
		}

		@Override
		public CymeRexRowType getType()
		{
			return CymeRexRowType.SECTION;
		}

		@Override
		public void attachTo( CymeRexRow row )
		{
			setSection( row, this );
		}

		@Override
		public boolean matches( String name )
		{
			// A section matches by its own name or by any subsection's name, so searching a
			// subsection's name also finds its section.
			return super.matches( name ) || containsMatch( name );
		}

		@Override
		public GroupInfo getRowInfo()
		{
			return getInfo();
		}

		/**
		 * Ordinals and last flags are set first. Each subsection then gets this section and the
		 * section's own index, not its place in the list, which is its ordinal.
		 */
		public void setRows( List rows )
		{
			this.rows = rows;

			updateRowIndexes();

			for( SubsectionRow row : (List<SubsectionRow>) this.rows )
			{
				row.setSection( this );
				row.setIndex( getIndex() );
			}
		}

		public List getRows()
		{
			return rows;
		}

		/** The section's partition (its info's). */
		public Partition getPartition()
		{
			return info.getPartition();
		}

		/** A locked section (inactive partition) is shown disabled. */
		public boolean isLocked()
		{
			return !getPartition().getSettings().isActive();
		}

		/** Pending while its rows are loading. */
		public boolean isPending()
		{
			return isLoading();
		}

		/** An account section one can invest in: a read-only (IA) partition. */
		public boolean isInvestable()
		{
			return getPartition().getSettings().isReadOnly();
		}

		/** The section's status value (its partition's settings value; "0" while nothing is invested). */
		public String getStatus()
		{
			return getPartition().getSettingsValue();
		}

		/**
		 * Example: with three subsections the ordinals become 0, 1, 2 and only the third has last
		 * set; a single subsection is both 0 and last.
		 */
		public final void updateRowIndexes()
		{
			for( int i = 0, n = rows.size(); i < n; i++ )
			{
				SubsectionRow row = (SubsectionRow) rows.get( i );
				row.setOrdinal( i );
				row.setLast( i == n - 1 );
			}
		}

		public interface SectionInfo extends GroupInfo
		{
			int getLevel();

			boolean isExpandable();

			String getLabel();

			PartitionColumns getStyle();
		}
	}

	/**
	 * Second-level group under a SectionRow, whose setRows sets its section, index, ordinal and
	 * last flag. Each partition query reads the partition from its info anew.
	 */
	public static abstract class SubsectionRow extends GroupRow
	{
		public SectionRow section;
		public final SubsectionInfo info;
		public int ordinal;
		public boolean last;

		public SubsectionRow( SubsectionInfo info )
		{
			super( info );
			this.info = info;
		}

		public void setOrdinal( int ordinal )
		{
			this.ordinal = ordinal;
		}

		public boolean isLast()
		{
			return last;
		}

		public void setLast( boolean last )
		{
			this.last = last;
		}

		public SectionRow getSection()
		{
			return section;
		}

		public void setSection( SectionRow section )
		{
			this.section = section;
		}

		@Override
		public SubsectionInfo getInfo()
		{
			return info;
		}

		@Override
		public CymeRexRowType getType()
		{
			return CymeRexRowType.SUBSECTION;
		}

		@Override
		public void attachTo( CymeRexRow row )
		{
			setSubsection( row, this );
		}

		public String getHeading()
		{
			return info.getHeading();
		}

		public String getCode()
		{
			return info.getCode();
		}

		/** The partition the subsection stands for. */
		public Partition getPartition()
		{
			return info.getPartition();
		}

		/** The IA model code of the subsection (its partition key), which the invest screen opens. */
		public String getValueText()
		{
			return getPartition().getPartitionKey();
		}

		/** The partition's row id. */
		public String partitionId()
		{
			return getName();
		}

		/**
		 * The id the partition screens open the partition by (sab.gt.pportfolio.partition.id): its
		 * row id, which carries the account ("account.partition").
		 */
		public String getAccount()
		{
			return getName();
		}

		public boolean isReadOnly()
		{
			return getPartition().getSettings().isReadOnly();
		}

		/** Interactive advisor partitions are the read-only ones; they open in the read-only view. */
		public boolean isIaPartition()
		{
			return isReadOnly();
		}

		/** A client account partition of an advisor (an account partition the user may trade). */
		public boolean isAdvisorPartition()
		{
			return getPartition().isAccount() && !isReadOnly();
		}

		public boolean isLastInGroup()
		{
			return isLast();
		}

		/** Whether the partition carries a target value (its settings value). */
		public boolean hasTarget()
		{
			return getPartition().getSettingsValue() != null;
		}

		/** The partition's target value (its settings value); "0" while nothing is invested. */
		public String targetValue()
		{
			return getPartition().getSettingsValue();
		}

		/** The divider under the subsection; it offers the invest link for IA model partitions. */
		public PartitionDividerDataImpl divider()
		{
			// Creates a new divider on every call for read-only partitions; every other partition
			// gets null.
			return isIaPartition() ? new PartitionDividerDataImpl( getPartition() ) : null;
		}

		/** An inactive partition is shown disabled. */
		public boolean isDisabled()
		{
			return !getPartition().getSettings().isActive();
		}

		@Override
		public GroupInfo getRowInfo()
		{
			return getInfo();
		}

		public interface SubsectionInfo extends GroupInfo
		{
			String getCode();

			String getHeading();
		}
	}

	/**
	 * Data of the divider drawn under an IA partition: whether it offers the invest link (the
	 * partition's filter flag).
	 */
	public static class PartitionDividerDataImpl
	{
		public final Partition partition;

		public PartitionDividerDataImpl( Partition partition )
		{
			this.partition = partition;
		}

		public boolean hasInvestOption()
		{
			return partition.isFilterValueOne();
		}
	}

	public static abstract class FooterRow extends BaseRow
	{
		/**
		 * The cast picks the BaseRow(String) constructor over BaseRow(BaseInfo), which a bare null
		 * would leave ambiguous; that path sets the index to -1.
		 */
		protected FooterRow()
		{
			// The footer starts collapsed and without an index; its info comes from the subclass.
			super( (String) null );
		}
	}
}
