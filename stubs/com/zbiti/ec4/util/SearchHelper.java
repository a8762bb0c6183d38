// Stand-in for com.zbiti's contact SearchHelper (com.zbiti.ec4.util), which no registry serves.
// It holds the rows it is given (a name and its search columns, e.g. phones and login name) and
// searches them for a text: a row whose name holds it is a name hit, else one whose columns hold
// it is a phone hit. Each hit's text is its non-empty columns joined by "/", with the matched
// positions.
package com.zbiti.ec4.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SearchHelper {

    public interface OnSearchResultListener {
        /**
         * nameHits and phoneHits are indexes of the searched rows that matched by name or by phone;
         * nameStr and posHash give, per row index, the matched text and the matched positions.
         */
        void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> nameStr,
                            Hashtable<Integer, int[]> posHash);
    }

    private final OnSearchResultListener listener;
    private final List<String> names = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();

    public SearchHelper(OnSearchResultListener listener) {
        this.listener = listener;
    }

    /** Adds the next row: its index is the number of rows added before it. */
    public void addRow(String name, String[] columns) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i] != null && columns[i].length() > 0) {
                text.append(text.length() > 0 ? "/" : "").append(columns[i]);
            }
        }
        names.add(name == null ? "" : name.toLowerCase());
        texts.add(text.toString());
    }

    /** Searches the rows for the text (ignoring case) and hands the hits to the listener. */
    public void search(String key) {
        String k = key.trim().toLowerCase();
        List<Integer> nameHits = new ArrayList<Integer>();
        List<Integer> phoneHits = new ArrayList<Integer>();
        Hashtable<Integer, String> hitTexts = new Hashtable<Integer, String>();
        Hashtable<Integer, int[]> positions = new Hashtable<Integer, int[]>();
        for (int i = 0; i < names.size(); i++) {
            int at = texts.get(i).toLowerCase().indexOf(k);
            if (names.get(i).contains(k)) {
                nameHits.add(i);
            } else if (at >= 0) {
                phoneHits.add(i);
            } else {
                continue;
            }
            int[] pos = new int[at < 0 ? 0 : k.length()];
            for (int j = 0; j < pos.length; j++) {
                pos[j] = at + j;
            }
            hitTexts.put(i, texts.get(i));
            positions.put(i, pos);
        }
        listener.onSearchResult(toArray(nameHits), toArray(phoneHits), hitTexts, positions);
    }

    private static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
