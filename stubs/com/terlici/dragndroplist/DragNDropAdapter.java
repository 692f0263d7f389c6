// Stand-in for DragNDropList (com.terlici.dragndroplist, app fork): the adapter side of a drag-and-drop
// list. The adapter names the row views used as drag handle and drop indicators and moves its own
// items in onItemDrop.
package com.terlici.dragndroplist;

import android.view.View;
import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {
    void onItemDrag(DragNDropListView parent, View view, int position, long id);

    void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);

    /** Id of the view in a row that starts a drag when touched. */
    int getDragHandler();

    /** Fork: id of the row view shown when the dragged row would land below this row. */
    int getDropDownTarget();

    /** Fork: id of the row view shown when the dragged row would land above this row. */
    int getDropUpTarget();
}
