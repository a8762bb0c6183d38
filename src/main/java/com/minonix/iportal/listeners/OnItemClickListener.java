/*
 * Callback that hands a listener the clicked item with its position.
 */
package com.minonix.iportal.listeners;

public interface OnItemClickListener<T> {
    void onClick(T item, int position);
}
