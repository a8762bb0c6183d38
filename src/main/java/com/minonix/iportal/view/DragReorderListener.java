package com.minonix.iportal.view;

/**
 * Callbacks of the drag-to-reorder grids (DragSortShtvuGridView, DragSortGridView).
 */
public interface DragReorderListener {

    /** Move the item from src position to destination. */
    void onReorder(int src, int dst);

    /** The item in position has been clicked. */
    void onItemClicked(int position);

    /** The item in position has been long-clicked. */
    void onItemLongClicked(int position);

    /** A specific grid item view is in process of editing. */
    void onEditAction(int position);

    /** Movement ended. */
    void onDragEnded();
}
