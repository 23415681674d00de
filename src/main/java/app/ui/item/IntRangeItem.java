/*
 * Holds a fixed pair of start and end integers that can be marked selected.
 */
package app.ui.item;

public class IntRangeItem extends SelectableItem {

    private final int start;
    private final int end;

    public IntRangeItem(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }
}
