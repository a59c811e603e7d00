/*
 * Pairs indices into ZalbeVio's storage list with the merged Position each item had when the slice
 * was built. The combining constructor concatenates two index arrays, first then second, treating
 * a null array as absent and two nulls as empty. It then resolves every index through
 * getStoragePositions and getMerged. A later init on an item assigns it a new merged object, which
 * the slice does not see.
 */
package zalbevio;

import java.util.List;

import portfolio.Position;

public class PortfolioSlice {
    public final int[] indices;
    public final Position[] items;

    public PortfolioSlice(int[] indices, Position[] items) {
        this.indices = indices;
        this.items = items;
    }

    public PortfolioSlice(int[] firstIndices, int[] secondIndices, ZalbeVio zalbeVio) {
        if (firstIndices == null && secondIndices == null) {
            indices = new int[0];
        } else if (firstIndices == null) {
            // A lone non-null array is kept as is, not copied.
            indices = secondIndices;
        } else if (secondIndices == null) {
            indices = firstIndices;
        } else {
            // For example, [0, 2] and [5] give [0, 2, 5].
            indices = new int[firstIndices.length + secondIndices.length];
            for (int i = 0; i < firstIndices.length; i++) {
                indices[i] = firstIndices[i];
            }
            for (int i = 0; i < secondIndices.length; i++) {
                indices[firstIndices.length + i] = secondIndices[i];
            }
        }
        items = resolveItems(zalbeVio, indices);
    }

    public int size() {
        return indices.length;
    }

    public Position getPosition(int index) {
        return itemAt(index);
    }

    public int getIndex(int index) {
        return indexAt(index);
    }

    public int indexAt(int index) {
        return indices[index];
    }

    public int[] getIndices() {
        return indices;
    }

    public Position itemAt(int index) {
        return items[index];
    }

    public final Position[] resolveItems(ZalbeVio zalbeVio, int[] idxs) {
        List<PortfolioItem> itemsAll = zalbeVio.getStoragePositions();
        Position[] items = new Position[idxs.length];
        for (int i = 0; i < idxs.length; i++) {
            // List.get throws IndexOutOfBoundsException for an index outside the storage list.
            PortfolioItem item = itemsAll.get(idxs[i]);
            items[i] = item.getMerged();
        }
        return items;
    }

    public int indexCount() {
        return indices != null ? indices.length : 0;
    }
}
