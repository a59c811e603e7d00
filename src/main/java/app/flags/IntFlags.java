/*
 * Keeps an ordered list of Integer flags in which add, addAll and merge skip values already
 * present, so those paths act like an insertion-ordered set. Constructors either copy their input
 * as given or feed it through merge and addAll, and getValues hands out the backing
 * CopyOnWriteArrayList itself.
 */
package app.flags;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

//-------------------------------------------------------------------------------
public class IntFlags {

    public final    List<Integer>    values;
    public static final IntFlags EMPTY = new IntFlags();

    // ------------------------------------------------------------------------- 
    public IntFlags() {
        values = new CopyOnWriteArrayList<>();
    }

    // ------------------------------------------------------------------------- 
    public IntFlags( Integer... flags ) {
        // The array is copied as is, so duplicate arguments are kept; a null array yields an empty
        // list.
        this.values = flags != null ? new CopyOnWriteArrayList<>(flags) : new CopyOnWriteArrayList<>();
    }

    // ------------------------------------------------------------------------- 
    public IntFlags( final IntFlags flags ) {
        // Copies the other object's list without removing duplicates; a null source gives an empty
        // list.
        this.values = flags != null ? new CopyOnWriteArrayList<>(flags.getValues()) : new CopyOnWriteArrayList<>();
    }

    // ------------------------------------------------------------------------- 
    public IntFlags( final IntFlags... lvList ) {
        this.values = new CopyOnWriteArrayList<>();
        // Null entries go to merge, which ignores them. Example: merging [1, 2] and then [2, 3]
        // gives [1, 2, 3], because add skips the second 2.
        if( lvList != null ) for( final IntFlags lv : lvList ) {
            merge( lv );
        }
    }

    // ------------------------------------------------------------------------- 
    public IntFlags( IntFlags iFlags, final Collection<Integer> values2append ) {
        this( iFlags );
        addAll( values2append );
    }

    // ------------------------------------------------------------------------- 
    public IntFlags add( Integer value2append ) {
        // contains compares with equals, so an equal Integer is skipped and the position of its
        // first insertion is kept.
        if( !values.contains(value2append) )  values.add( value2append );
        return( this );
    }

    // ------------------------------------------------------------------------- 
    public IntFlags addAll( final Collection<Integer> values2append ) {
        if( values2append != null ) for( Integer value2append : values2append ) {
            add( value2append );
        }
        return( this );
    }

    // ------------------------------------------------------------------------- 
    public IntFlags merge( final IntFlags other ) {
        return( other == null ? this : addAll(other.getValues()) );
    }

    // ------------------------------------------------------------------------- 
    public void clear() {
        values.clear();
    }

    // ------------------------------------------------------------------------- 
    public Collection<Integer> getValues() {
        // Returns the backing list itself, so changes made through it show up in this object.
        return( values );
    }

    // ------------------------------------------------------------------------- 
    @Override
    public String toString() {
        if( values.isEmpty() ) {
            return( "[]" );
        }
        // The capacity guesses 16 characters per value. Example: values 1 and 2 print as "Int
        // Flags [1, 2]", while an empty list prints just "[]".
        final StringBuilder strb = new StringBuilder( 16*values.size() );
        strb.append( "Int Flags [" );
        for( Iterator<Integer> iter = values.iterator(); iter.hasNext(); ) {
            strb.append( iter.next().intValue() );
            if( iter.hasNext() ) strb.append( ", " );
        }
        strb.append( ']' );
        return( strb.toString() );
    }
}
