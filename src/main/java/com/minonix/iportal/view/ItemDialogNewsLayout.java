/*
 * setChatData rebuilds all children from the chat's article list each time it is called and picks
 * the one-article or the several-article layout by the list's size. Each child is added first and
 * then given the bubble flag and its article together with the chat's id.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.LinearLayout;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;

import java.util.List;

/**
 * A news (图文) chat message: one article is shown as an ItemDialogNewsMiddleLayout (picture,
 * date and summary); several as an ItemDialogNewsTopLayout for the first and an
 * ItemDialogNewsRightLayout row for each of the others, the last without a separator.
 */
public class ItemDialogNewsLayout extends LinearLayout {

    public ItemDialogNewsLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ItemDialogNewsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setChatData(Chat chat, boolean isBubble) {
        // Clearing first makes a second call replace the previous articles instead of appending to
        // them; a chat with no news or no articles is left empty.
        removeAllViews();
        List<ChatArticle> articles = chat.getChatNews() == null ? null : chat.getChatNews().getArticles();
        if (articles == null || articles.isEmpty()) {
            return;
        }
        String chatId = chat.getId();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (articles.size() == 1) {
            ItemDialogNewsMiddleLayout middle = new ItemDialogNewsMiddleLayout(getContext());
            addView(middle, lp);
            middle.setBubble(isBubble);
            middle.setChatArticle(articles.get(0), chatId);
            return;
        }
        ItemDialogNewsTopLayout top = new ItemDialogNewsTopLayout(getContext());
        addView(top, lp);
        top.setBubble(isBubble);
        top.setChatArticle(articles.get(0), chatId);
        // Rows start at index 1 because article 0 already went to the top view; for 3 articles,
        // rows are made for 1 and 2, and only the row for 2 gets setSpecVisibility.
        for (int i = 1; i < articles.size(); i++) {
            ItemDialogNewsRightLayout row = new ItemDialogNewsRightLayout(getContext());
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            row.setBubble(isBubble);
            row.setChatArticle(articles.get(i), chatId);
            if (i == articles.size() - 1) {
                row.setSpecVisibility();
            }
        }
    }
}
