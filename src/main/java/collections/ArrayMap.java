/*
 * Stores map entries in one Object array, entry i's key at slot 2i and its value at slot 2i+1, in
 * insertion order. Lookups scan the key slots linearly with equals, matching null to null. Puts
 * grow the array through ensureCapacity and allocArrays, which copy the live pairs over. Removals
 * shift later pairs down and clear the freed last pair. The entry set, its iterator and each entry
 * read the map by position, so they see later changes rather than a snapshot.
 */
package collections;

import com.google.api.client.util.Objects;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A small map that keeps keys and values interleaved in one array
 * and preserves insertion order.
 */
public class ArrayMap extends AbstractMap implements Cloneable{

    public static ArrayMap create() {
        return new ArrayMap();
    }

    public ArrayMap() {
        this.array = null;
        this.size = 0;
    }

    @Override
    public ArrayMap clone() {
        try {
            ArrayMap that = (ArrayMap) super.clone();
            if (this.array != null) {
                int length = this.array.length;
                that.array = new Object[length];
                System.arraycopy(this.array, 0, that.array, 0, length);
            }

            return that;
        } catch(CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public void clear() {
        this.size = 0;
        this.array = null;
    }

    @Override
    public final boolean containsKey(Object key) {
        int index = this.indexOfKey(key);
        return index != -2;
    }

    @Override
    public final boolean containsValue(Object value) {
        // size counts pairs, so doubling gives the used slot count, and values sit in the odd
        // slots; an empty map skips the loop and never reads a null array.
        int size = this.size << 1;
        Object[] array = this.array;

        for (int i = 1; i < size; i += 2) {
            Object storedValue = array[i];
            if (value == null ? storedValue == null : value.equals(storedValue))
                return true;
        }
        return false;
    }

    public final void ensureCapacity(int count) {
        if (count < 0)
            throw new IndexOutOfBoundsException();

        Object[] array = this.array;
        count = count << 1;
        int cap = array == null ? 0 : array.length ;

        if (count > cap) {
            // Grows by about half, rounded up to an even slot count and never below what is
            // needed: from 4 slots, 2*3=6, ++ gives 7, which is odd so it becomes 8; from 0 slots
            // the result is 2.
            int ncap = (cap >> 1) * 3;
            if (++ncap % 2 != 0)
                ++ncap;
            if (ncap < count)
                ncap = count;
            this.allocArrays(ncap);
        }
    }

    @Override
    public final Set entrySet() {
        return new EntrySet();
    }

    @Override
    public final Object get(Object key) {
        // A missing key gives -2, so location+1 is -1 and getArrayValue returns null.
        int location = this.indexOfKey(key);
        return getArrayValue(location + 1);
    }

    public final int keyIndex(Object key) {
        // Halves a slot index to an entry index; a missing key's -2 becomes -1.
        return indexOfKey(key) >> 1;
    }

    public final Object keyAt(int index) {
        if (index < 0 || index >= size)
            return null;
        return this.array[index << 1];
    }

    public final Object valueAt(int index) {
        if (index < 0 || index >= size)
            return null;
        return this.getArrayValue((index << 1) + 1);
    }

    public final Object removeEntryAt(int index) {
        return removeAt(index << 1);
    }

    public final Object setValueAt(int index, Object value) {
        int size = this.size;
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException();
        int valueIndex = ((index << 1) + 1);
        Object oldValue = getArrayValue(valueIndex);
        this.array[valueIndex] = value;
        return oldValue;
    }

    public final Object putAt(int index, Object key, Object value) {
        if (index < 0)
            throw new IndexOutOfBoundsException();

        // Any index at or past the end is accepted and size becomes index+1, so putting at size
        // appends exactly one entry.
        int count = index + 1;

        this.ensureCapacity(count);
        int location = index << 1;
        Object oldValue = getArrayValue(location + 1);
        setPair(location, key, value);

        if (count > this.size)
            this.size = count;
        return oldValue;
    }

    @Override
    public final Object put(Object key, Object value) {
        // An absent key (-1) is appended at position size; an existing key keeps its place and
        // only its value changes.
        int index = keyIndex(key);
        if(index == -1)
            index = size;
        return putAt(index,key,value);
    }

    @Override
    public final Object remove(Object key) {
        return this.removeAt(indexOfKey(key));
    }

    @Override
    public final int size() {
        return this.size;
    }

    /**
     * Null until the first put or after clear; its length is always even.
     */
    private Object[] array;
    int size;

    private int indexOfKey(Object key) {
        int index;
        int size = this.size << 1;
        Object[] array = this.array;

        for(index = 0; index < size; index += 2){
            Object storedKey = array[index];
            if(key == null ? storedKey == null : key.equals(storedKey))
                return index;
        }
        return -2;
    }

    private Object getArrayValue(int location) {
        if(location < 0)
            return null;
        else
            return this.array[location];
    }

    private Object removeAt(int index) {
        int size = this.size;
        size <<= 1;
        if(index >= 0 && index < size) {
            Object value = this.getArrayValue(index + 1);
            Object[] array = this.array;
            // offset counts the slots after the removed pair: with 3 entries, removing slot 2
            // gives offset 2, slots 4 and 5 move to 2 and 3, and the duplicate pair left at 4 is
            // cleared below.
            int offset = size - index - 2;
            if(offset != 0) {
                System.arraycopy(array,index+2,array,index,offset);
            }
            this.size--;
            // size is still the old doubled count here, so size-2 is the old last pair.
            this.setPair(size-2,null,null);
            return value;
        }
        return null;
    }

    private void setPair(int index, Object key,Object value) {
        Object[] array = this.array;
        array[index] = key;
        array[index + 1] = value;
    }

    private void allocArrays(int size) {
        if(size == 0) {
            this.array = null;
            return;
        } else {
            int psize = this.size;
            Object[] array = this.array;

            // With no live entries nothing is copied; psize==0 also keeps array.length from being
            // read on a null array.
            if(psize == 0 || size != this.array.length) {
                this.array = new Object[size];
                if(psize != 0) {
                    System.arraycopy(array,0,this.array,0,psize << 1);
                    return;
                }
            }
            return;
        }
    }

    final class EntrySet extends AbstractSet {

        @Override
        public Iterator iterator() {
            return new EntryIterator();
        }
        @Override
        public int size() {
            return ArrayMap.this.size;
        }
    }

    final class EntryIterator implements Iterator {
        @Override
        public Entry next() {
            int i = this.position;
            ArrayMap map = ArrayMap.this;
            if(i == map.size) {
                throw new NoSuchElementException();
            }

            this.position++;
            this.removed = false;
            // The entry holds position i, not a copied key and value.
            return map.new MapEntry(i);
        }

        @Override
        public boolean hasNext() {
            return this.position < ArrayMap.this.size;
        }

        @Override
        public void remove() {
            int i = this.position - 1;
            if(this.removed || i < 0)
                throw new IllegalArgumentException();
            ArrayMap.this.removeEntryAt(i);
            // Stepping back makes next return the entry that shifted into the freed slot; removed
            // blocks a second remove until next is called again.
            this.position--;
            this.removed = true;
            return;
        }

        private boolean removed;
        private int position;
    }

    final class MapEntry implements Entry {
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            } else if(!(obj instanceof Entry)) {
                return false;
            } else {
                Entry entry = (Entry)obj;
                return Objects.equal(this.getKey(), entry.getKey()) && Objects.equal(this.getValue(), entry.getValue());
            }
        }

        @Override
        public Object getKey() {
            // Reads the map at index on each call, so after removals the entry may show another
            // pair, or null once index is past the end.
            return keyAt(index);
        }

        @Override
        public Object getValue() {
            return valueAt(index);
        }

        @Override
        public int hashCode() {
            Object key = this.getKey();
            Object value = this.getValue();
            int valueHash;
            int keyHash = key != null ? key.hashCode() : 0;
            if(value != null) {
                valueHash = value.hashCode();
            } else {
                valueHash = 0;
            }

            // Key hash XOR value hash, with 0 for null, as Map.Entry defines, so entries that
            // compare equal hash alike.
            return valueHash ^ keyHash;
        }

        @Override
        public Object setValue(Object newValue) {
            return setValueAt(index,newValue);
        }

        private int index;

        MapEntry(int index) {
            this.index = index;
        }
    }

}
