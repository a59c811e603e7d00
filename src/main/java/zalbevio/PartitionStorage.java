/*
 * Keeps the partitions of a portfolio in three forms: a two-level tree, an index by row id, and a
 * list of row copies. Each partition passed to addPartition goes into partitionsById. It is then
 * either attached as a child of an already stored root whose row id equals its parent id, or
 * appended to roots. rebuildRows copies every root into rows. updatePartition merges new data into
 * the stored partition and swaps a fresh copy of it into rows by row id.
 */
package zalbevio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import portfolio.Partition;

import control.Control;
import text.CoreUtils;
import utils.MessageUtils;

public class PartitionStorage {

    /**
     * Copies of the root level partitions.
     */
    public List rows;

    /**
     * Convenience map to look up partitions by row id.
     */
    public Map partitionsById = new HashMap();

    /**
     * Contains references to the root level partitions.
     */
    public List roots;
    
    /**
     * Id of the current positions holder
     */
    public String positionsHolderId;

    /**
     * Partitions are added in list order, so a child is attached only if its parent root came
     * earlier in the list; rows is built once, after all are added. Example: A (no parent), B
     * (parent A), C (parent X) gives roots [A, C], B under A, and an error logged for C.
     */
    public PartitionStorage(List partitions) {
        for (Iterator partitionsItr = partitions.iterator(); partitionsItr.hasNext();) {
            Partition partition = (Partition) partitionsItr.next();
            addPartition(partition);
        }
        rebuildRows();
    }

    /**
     * Only root partitions are searched as parents, so a partition whose parent is itself a child
     * ends up as a root. A second partition with the same row id replaces the first in
     * partitionsById, but both stay in roots. rows is not touched here; call rebuildRows
     * afterwards.
     */
    public final void addPartition(Partition partition) {
        String rowId = partition.getRowId();
        partitionsById.put(rowId, partition);
        String parentId = partition.getParentId();
        if (CoreUtils.isNotBlank(parentId)) {
            Partition parentRow = null;
            if (roots != null) {
                for (Iterator rootsItr = roots.iterator(); rootsItr.hasNext();) {
                    Partition parentCandidate = (Partition) rootsItr.next();
                    if (CoreUtils.stringsEqual(parentCandidate.getRowId(), parentId)) {
                        parentRow = parentCandidate;
                        break;
                    }
                }
                if (parentRow == null) {
                    MessageUtils.logError(
                        "Root partitions with id=" + parentId
                        + " not found - will pot this partition as root node"
                    );
                }
            } else {
                MessageUtils.logError(
                    "No root partitions defined to find a parent with id=" + parentId
                    + " - will put this partition as root node"
                );
            }
            if (parentRow != null) {
                parentRow.addChild(partition);
                return;
            }
        }
        // Reached both for partitions without a parent id and for those whose parent root was not
        // found.
        if (roots == null) {
            roots = new ArrayList();
        }
        roots.add(partition);
    }

    /**
     * When there are no roots, rows is left as it was, which is null before any root exists. Each
     * row entry is what copy() returns for a root, not the root object held in roots and
     * partitionsById.
     */
    public final void rebuildRows() {
        if (roots != null) {
            rows = new ArrayList(roots.size());
            for (Iterator rootsItr = roots.iterator(); rootsItr.hasNext();) {
                Partition part = (Partition) rootsItr.next();
                part = part.copy();
                rows.add(part);
            }
        }
    }

    public Partition getPartition(String rowId) {
        return (Partition) partitionsById.get(rowId);
    }

    /** The partition whose positions are shown (the positions holder); null while none is named. */
    public Partition getSelectedPartition() {
        return positionsHolderId != null ? getPartition(positionsHolderId) : null;
    }

    public List getRows() {
        return rows;
    }

    public Partition getFirstRoot() {
        if (!MessageUtils.isEmptyCollection(roots)) {
            return (Partition) roots.get(0);
        }
        return null;
    }

    /**
     * Merges into the instance stored in partitionsById, puts a copy of it into rows and returns
     * that copy. rows holds only root copies, so updating a child changes no row entry. For an
     * unknown row id it logs a warning and returns null.
     */
    public Partition updatePartition(Partition partition) {
        String rowId = partition.getRowId();
        Partition old = getPartition(rowId);
        if (old != null) {
            old.addAllFrom(partition);
            old = old.copy();
            replaceInRows(old);
            return old;
        }
        MessageUtils.logWarning("not found partition with rowId=" + rowId);
        return null;
    }

    /**
     * Builds a new list instead of editing rows in place, so a list obtained earlier from getRows
     * keeps its old entries. Every row with a matching id is replaced, and nothing happens while
     * rows is null.
     */
    public final void replaceInRows(Partition partition) {
        if (rows != null) {
            List outRows = new ArrayList(rows.size());
            String partitionId = partition.getRowId();
            for (Iterator itrRows = rows.iterator(); itrRows.hasNext();) {
                Partition part = (Partition) itrRows.next();
                if (CoreUtils.stringsEqual(part.getRowId(), partitionId)) {
                    part = partition;
                }
                outRows.add(part);
            }
            rows = outRows;
        }
    }
    
    public String getPositionsHolderId() {
		return positionsHolderId;
	}

	/**
	 * The id is stored even while the global pause is on; the pause only adds a warning to the
	 * log.
	 */
	public void setPositionsHolderId(String positionPanelId) {
		if (Control.isGlobalPaused()) {
			MessageUtils.logWarning("PartitionStorage.setPositionsHolderId() " + positionPanelId);	
		}
		this.positionsHolderId = positionPanelId;
	}


}
