/*
 * Extends a copy-on-write list with an atomic dirty flag that the mutating overrides raise and
 * that callers read and clear. A reader can then tell whether the contents changed since its last
 * clearDirty.
 */
package utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("java:S119")
public class DirtyTrackingList<E> extends CopyOnWriteArrayList<E> {
	public final AtomicBoolean dirty = new AtomicBoolean();

	public DirtyTrackingList(boolean initialDirty) {
		this.dirty.set(initialDirty);
	}

	public DirtyTrackingList() {
	}

	/**
	 * Copies both the elements and the current flag of the source list.
	 */
	public DirtyTrackingList(DirtyTrackingList<E> other) {
		super(other);
		this.dirty.set(other.dirty.get());
	}
	
	/**
	 * Linear scan that compares each element against the argument with the given comparator;
	 * returns the first index whose compare result is 0, or -1.
	 */
	public int indexOfWith(Object element, Comparator c) {
		for (int i = 0; i < this.size(); i++) {
			if (c.compare(this.get(i), element) == 0) return i;
		}
		return -1;
	}

	public boolean isDirty() { return this.dirty.get(); }

	public void clearDirty() { this.dirty.set(false); }

	public final void markDirty() { this.dirty.set(true); }

	public void setDirty(boolean val) { this.dirty.set(val); }

	/**
	 * Marks dirty on every call, since a copy-on-write add always appends.
	 */
	public boolean add(E e) {
		boolean added = super.add(e);
		this.markDirty();
		return added;
	}

	public boolean addAll(Collection<? extends E> c) {
		boolean added = super.addAll(c);
		if (added) this.markDirty();

		return added;
	}

	public E remove(int index) {
		E removed = super.remove(index);
		// Dirty is raised only when the removed element is non-null, so removing a null entry
		// leaves the flag as it was.
		if (removed != null) this.markDirty();
		return removed;
	}

	@Override
	public void add(int index, E element) {
		super.add(index, element);
		this.markDirty();
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		boolean added = super.addAll(index, c);
		if (added) this.markDirty();
		return added;
	}

	@Override
	public int addAllAbsent(Collection<? extends E> c) {
		int added = super.addAllAbsent(c);
		// Marks dirty even when no element was added, unlike addIfAbsent.
		this.markDirty();
		return added;
	}

	@Override
	public boolean addIfAbsent(E e) {
		boolean added = super.addIfAbsent(e);
		if (added) this.markDirty();
		return added;
	}

	@Override
	public void clear() {
		boolean wasEmpty = this.isEmpty();
		super.clear();
		boolean nowEmpty = this.isEmpty();
		// Comparing emptiness before and after the clear marks dirty only when the list held
		// elements.
		if (wasEmpty != nowEmpty) this.markDirty();
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = super.remove(o);
		if (removed) this.markDirty();
		return removed;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = super.removeAll(c);
		if (changed) this.markDirty();
		return changed;
	}
}
