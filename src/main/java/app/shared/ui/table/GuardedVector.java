/*
 * An ItemVector whose every overridden mutator calls BaseUIUtil.checkUiThread before delegating to
 * the superclass, covering adds, removes, sets, bulk copies, range removal and resizing. Read
 * methods are not overridden and run unchecked. createFactory plugs the class into
 * DefaultItemListHolder, so lists built through that factory get the check.
 */
package app.shared.ui.table;

import java.util.Collection;

import app.shared.util.BaseUIUtil;
import app.tablemodel.DefaultItemListHolder;
import app.tablemodel.ItemVector;
import utils.ObjectVector;

/**
 * Calls BaseUIUtil.checkUiThread() before every structural change of the vector.
 */
public class GuardedVector extends ItemVector {
	@Override
	public boolean add(final Object o) {
		// The check runs before the superclass call, so it sees every request before the vector
		// changes.
		BaseUIUtil.checkUiThread();
		return super.add(o);
	}

	@Override
	public synchronized boolean addAll(final Collection c) {
		BaseUIUtil.checkUiThread();
		return super.addAll(c);
	}

	@Override
	public boolean remove(final Object o) {
		BaseUIUtil.checkUiThread();
		return super.remove(o);
	}

	@Override
	public void add(final int index, final Object element) {
		BaseUIUtil.checkUiThread();
		super.add(index, element);
	}

	@Override
	public synchronized boolean addAll(final int index, final Collection c) {
		BaseUIUtil.checkUiThread();
		return super.addAll(index, c);
	}

	@Override
	public synchronized Object remove(final int index) {
		BaseUIUtil.checkUiThread();
		return super.remove(index);
	}

	/**
	 * This factory is handed to DefaultItemListHolder, so each list it creates stores its items in
	 * a new GuardedVector.
	 */
	public static DefaultItemListHolder.ItemFactory createFactory() {
		return new DefaultItemListHolder.ItemFactory() {

			@Override
			public ItemVector create() {
				return new GuardedVector();
			}
		};
	}

	@Override
	public void copyFrom(final ObjectVector source) {
		BaseUIUtil.checkUiThread();
		super.copyFrom(source);
	}

	@Override
	public synchronized void addElement(final Object obj) {
		BaseUIUtil.checkUiThread();
		super.addElement(obj);
	}

	@Override
	public void clear() {
		BaseUIUtil.checkUiThread();
		super.clear();
	}

	@Override
	public synchronized void insertElementAt(final Object obj, final int index) {
		BaseUIUtil.checkUiThread();
		super.insertElementAt(obj, index);
	}

	@Override
	public synchronized boolean removeAll(final Collection c) {
		BaseUIUtil.checkUiThread();
		return super.removeAll(c);
	}

	@Override
	public synchronized void removeAllElements() {
		BaseUIUtil.checkUiThread();
		super.removeAllElements();
	}

	@Override
	public synchronized boolean removeElement(final Object obj) {
		BaseUIUtil.checkUiThread();
		return super.removeElement(obj);
	}

	@Override
	public synchronized void removeElementAt(final int index) {
		BaseUIUtil.checkUiThread();
		super.removeElementAt(index);
	}

	@Override
	public void removeRange(final int fromIndex, final int toIndex) {
		// Range removal is guarded as well, even though it is not synchronized here.
		BaseUIUtil.checkUiThread();
		super.removeRange(fromIndex, toIndex);
	}

	@Override
	public synchronized boolean retainAll(final Collection c) {
		BaseUIUtil.checkUiThread();
		return super.retainAll(c);
	}

	@Override
	public synchronized Object set(final int index, final Object element) {
		BaseUIUtil.checkUiThread();
		return super.set(index, element);
	}

	@Override
	public synchronized void setElementAt(final Object obj, final int index) {
		BaseUIUtil.checkUiThread();
		super.setElementAt(obj, index);
	}

	@Override
	public synchronized void setSize(final int size) {
		// Resizing counts as a structural change, so it is checked too.
		BaseUIUtil.checkUiThread();
		super.setSize(size);
	}
}
