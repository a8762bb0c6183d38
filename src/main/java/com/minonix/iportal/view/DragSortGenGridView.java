/*
 * Overrides only the two hooks of DragSortGridView. Editing follows the news-column flag instead
 * of the app-grid flag, and no position is fixed. Unlike the base grid, the last cell can be
 * dragged and can be dropped onto.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.minonix.iportal.SeuMobileApplication;

/**
 * The grid of news columns on the column editor: in edit mode
 * (SeuMobileApplication.newsColumnEdit) a cell is dragged by moving the finger on it, and every
 * cell can move; the new order goes to the OnReorderingListener.
 */
public class DragSortGenGridView extends DragSortGridView {

    public DragSortGenGridView(Context context) {
        super(context);
    }

    public DragSortGenGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isEditing() {
        return SeuMobileApplication.newsColumnEdit;
    }

    @Override
    protected boolean isFixed(int position) {
        return false;
    }
}
