/*
 * A raw Vector whose list methods delegate to the older element methods. It adds copy
 * constructors, a filter search through CollectionUtil and a string form that joins elements with
 * pipes.
 */
package utils;

import java.util.Vector;

public class ObjectVector extends Vector
{
    public ObjectVector() {
    }
    
    public ObjectVector(final int n) {
        super(n);
    }
    
    /**
     * A null array throws NullPointerException at array.length; elements are added in array order.
     */
    public ObjectVector(final Object[] array) {
        super(array.length);
        for (int length = array.length, i = 0; i < length; ++i) {
            this.addElement(array[i]);
        }
    }
    
    public ObjectVector(final ObjectVector objectVector) {
        super(objectVector.size());
        this.copyFrom(objectVector);
    }
    
    @Override
    public boolean add(final Object o) {
        this.addElement(o);
        return true;
    }
    
    @Override
    public void add(final int n, final Object o) {
        this.insertElementAt(o, n);
    }
    
    @Override
    public boolean remove(final Object o) {
        return this.removeElement(o);
    }
    
    @Override
    public Object get(final int n) {
        return this.elementAt(n);
    }
    
    public void copyFrom(final ObjectVector objectVector) {
        for (int size = objectVector.size(), i = 0; i < size; ++i) {
            this.addElement(objectVector.elementAt(i));
        }
    }
    
    public int findIndex(final Filter2 filter2) {
        return CollectionUtil.indexOfFilter(this, filter2);
    }
    
    @Override
    public Object[] toArray() {
        final Object[] array = new Object[this.size()];
        this.copyInto(array);
        return array;
    }
    
    @Override
    public Object[] toArray(final Object[] array) {
        // Copies into the given array as it is and returns it. No larger array is allocated, so an
        // array shorter than size() throws an index exception, and a longer one keeps its trailing
        // contents.
        this.copyInto(array);
        return array;
    }
    
    @Override
    public synchronized String toString() {
        // Each element is followed by "|", so elements a and b give "a|b|"; an empty vector gives
        // "".
        if (this.size() == 0) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.size(); ++i) {
            sb.append(this.elementAt(i));
            sb.append("|");
        }
        return sb.toString();
    }
}
