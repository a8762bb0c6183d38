/*
 * Adds show and hide loading-indicator calls to the paged data callback.
 */
package com.minonix.iportal.ui.interfaces;

public interface RefreshInterface<T> extends BaseViewInterface<T> {

	/**
	 * 显示加载
	 */
	void showLoading();

	/**
	 * 隐藏加载
	 */
	void hideLoading();
}
