/*
 * Presents the slice values[start, end) of an int array as a fixed-size List<Integer> that reads
 * and writes straight through to the array. Sub-lists share the same array with shifted bounds, so
 * a set through any view is seen by every view over those positions. Views are assumed non-empty:
 * subList returns Collections.emptyList() instead of building an empty view, and isEmpty and
 * toString rely on that.
 */
package arrays;

import android.support.v4.media.session.b_2;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import com.google.common.base.Preconditions;

public final class IntArrayView extends AbstractList<Integer> implements RandomAccess, Serializable {
    
    /**
     * Backing array, shared with every view that subList makes from this one.
     */
    public final int[] values;
    
    public final int start;
    
    /**
     * Exclusive bound; size() is end - start, so a view of [2, 5) holds three elements.
     */
    public final int end;
    
    public IntArrayView(int start, int end, int[] values) {
        this.values = values;
        this.start = start;
        this.end = end;
    }
    
    @Override
    public boolean contains(final Object target) {
        return target instanceof Integer && b_2.l(this.values, (Integer) target, this.start, this.end) != -1;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IntArrayView)) {
            // Any other list is compared by the generic List comparison in AbstractList.
            return super.equals(o);
        }
        
        final IntArrayView that = (IntArrayView) o;
        final int size = this.size();
        if (that.size() != size) {
            return false;
        }
        
        // Positions are taken from each view's own start, so views over different arrays or
        // offsets can still be equal.
        for (int i = 0; i < size; ++i) {
            if (this.values[this.start + i] != that.values[that.start + i]) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public Integer get(final int index) {
        Preconditions.checkElementIndex(index, this.size());
        return this.values[this.start + index];
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        // Uses the same 31 * h + element recurrence as List.hashCode, and Integer.hashCode is the
        // value itself, so equal lists of any kind get the same hash.
        for (int i = this.start; i < this.end; ++i) {
            result = 31 * result + this.values[i];
        }
        return result;
    }
    
    @Override
    public int indexOf(Object target) {
        if (target instanceof Integer) {
            // A non-negative result is used as an absolute position in values and turned into a
            // view index by subtracting start.
            final int i = b_2.l(this.values, (Integer) target, this.start, this.end);
            if (i >= 0) {
                return i - this.start;
            }
        }
        return -1;
    }
    
    @Override
    public boolean isEmpty() {
        return false;
    }
    
    @Override
    public int lastIndexOf(Object target) {
        if (target instanceof Integer) {
            int i;
            // Scans backward from the last element; the empty loop body leaves i at the match, or
            // one below start when nothing matches.
            for (i = this.end - 1; i >= this.start && this.values[i] != (Integer) target; --i) {}
            if (i >= 0) {
                return i - this.start;
            }
        }
        return -1;
    }
    
    @Override
    public Integer set(final int index, final Integer newValue) {
        Preconditions.checkElementIndex(index, this.size());
        final int oldValue = this.values[this.start + index];
        
        // Unboxing newValue happens here, so a null throws NullPointerException before the array
        // changes.
        this.values[this.start + index] = newValue;
        return oldValue;
    }
    
    @Override
    public int size() {
        return this.end - this.start;
    }
    
    @Override
    public List<Integer> subList(final int fromIndex, final int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.size());
        if (fromIndex == toIndex) {
            return Collections.emptyList();
        }
        return new IntArrayView(this.start + fromIndex, this.start + toIndex, this.values);
    }
    
    @Override
    public String toString() {
        // Capacity allows about five characters per element; the builder grows if that is too
        // little.
        final StringBuilder builder = new StringBuilder(this.size() * 5);
        builder.append('[').append(this.values[this.start]);
        for (int i = this.start + 1; i < this.end; ++i) {
            builder.append(", ").append(this.values[i]);
        }
        return builder.append(']').toString();
    }
}
