// Stand-in for com.zbiti's contact SearchHelper (com.zbiti.ec4.util), which no registry serves.
// The app only declares a helper field and implements its result listener; nothing else is called.
package com.zbiti.ec4.util;

import java.util.Hashtable;

public class SearchHelper {

    public interface OnSearchResultListener {
        /**
         * nameHits and phoneHits are indexes of the searched rows that matched by name or by phone;
         * nameStr and posHash give, per row index, the matched text and the matched positions.
         */
        void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> nameStr,
                            Hashtable<Integer, int[]> posHash);
    }
}
