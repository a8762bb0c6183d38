/*
 * Turns chat text into styled text. The constructor maps each smiley code in the string array to a
 * drawable found by its index and compiles a single alternation pattern of all codes. replace then
 * lays image spans over every code and, in group chats, zero-width spans over at-tags. The
 * characters themselves stay in the result and only their drawing changes. One parser is bound to
 * its context and can be reused for many texts.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;

import com.minonix.iportal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows chat text with its smiley codes (R.array.smiles, the i-th code drawn by drawable
 * smiley_i) as images. In group chats the &lt;at uid=.. uxid=.. name=../&gt; tags that follow an
 * "@name" are kept in the text (they are sent) but drawn with no width, so only "@name" shows and
 * one delete removes a whole tag.
 */
public class SmileyParser {

    /**
     * Lazy quantifiers stop each match at the first "/>" after "name", so two tags in one text
     * match separately. The attributes must appear in the order uid, uxid, name.
     */
    private static final Pattern AT_TAG = Pattern.compile("<at.*?uid.*?uxid.*?name.*?/>");

    private final Context context;
    private final Map<String, Integer> smileyRes = new HashMap<String, Integer>();
    private final Pattern smileyPattern;
    private final int size;

    public SmileyParser(Context context) {
        this.context = context;
        String[] codes = context.getResources().getStringArray(R.array.smiles);
        for (int i = 0; i < codes.length; i++) {
            // A code that is empty or has no drawable (id 0) is dropped and stays plain text.
            int resId = context.getResources().getIdentifier("smiley_" + i, "drawable", SeuUtil.SUDY_TAG);
            if (resId != 0 && codes[i].length() > 0) {
                smileyRes.put(codes[i], resId);
            }
        }
        // longer codes first, so that a code is not cut short by another that starts it
        List<String> sorted = new ArrayList<String>(smileyRes.keySet());
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Descending length: with codes "/a" and "/ab", the alternation tries "/ab" first,
                // so that text becomes one smiley and not "/a" followed by a "b".
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String code : sorted) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            // Quoting makes each code match literally, whatever characters it holds.
            regex.append(Pattern.quote(code));
        }
        // With no usable code the pattern is null, and replace skips smiley matching.
        smileyPattern = regex.length() > 0 ? Pattern.compile(regex.toString()) : null;
        // 20dp rounded to pixels, e.g. 40px at density 2.0.
        size = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public CharSequence replace(CharSequence text, boolean isGroup) {
        if (text == null) {
            // Null text gives an empty string, never null.
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (smileyPattern != null) {
            Matcher matcher = smileyPattern.matcher(text);
            while (matcher.find()) {
                // matcher.group() is always a key of smileyRes, because the pattern is built only
                // from its keys.
                Drawable drawable = ContextCompat.getDrawable(context, smileyRes.get(matcher.group()));
                if (drawable == null) {
                    continue;
                }
                // ImageSpan draws the drawable within its bounds, so every smiley is drawn as a
                // size-by-size square.
                drawable.setBounds(0, 0, size, size);
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Outside group chats the tags show as typed.
        if (isGroup) {
            Matcher matcher = AT_TAG.matcher(text);
            while (matcher.find()) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a tag out of the hidden
                // span.
                builder.setSpan(new HiddenSpan(), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /** draws nothing and takes no room */
    private static class HiddenSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Zero width and an empty draw mean the tag's characters take no space and show
            // nothing.
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint) {
        }
    }
}
