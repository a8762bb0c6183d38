/*
 * View callback for favourite lists: loaded pages, loading toggles, and the favourites that were
 * deleted.
 */
package com.minonix.iportal.ui.interfaces.my.favorite;

import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.ui.interfaces.RefreshInterface;

import java.util.List;

public interface FavoriteViewInterface extends RefreshInterface<List<MyFavorite>> {

	void deletedData(List<MyFavorite> list);

}
