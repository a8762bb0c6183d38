/*
 * Callback that hands a view loaded data and whether more pages follow.
 */
package com.minonix.iportal.ui.interfaces;

public interface BaseViewInterface<T> {

	public void fetchedData(T o, boolean hasNextPage);

}
