/*
 * Scales ViewPager pages from 0.85 when a page is one page away or more to 1.0 when it is centred,
 * giving a card effect.
 */
package com.minonix.iportal.index;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CardTransformer implements ViewPager.PageTransformer {
	
    private static final float MIN_SCALE = 0.85f;
    
    private static final float MAX_SCALE = 1.0f;

    @Override
    public void transformPage(View page, float position) {

        if (position < -1) { // position左偏移
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            
        } else if (position <= 1) {
            // Scale grows linearly as the page nears the centre: at position -0.5 it is 0.85 +
            // 0.15 * 0.5 = 0.925, and the page is shifted 1.85 px toward the centre; at exactly 0
            // no translation is set.
            float scale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scale);
            if (position > 0) {
                page.setTranslationX(-scale * 2);
            } else if (position < 0) {
                page.setTranslationX(scale * 2);
            }
            page.setScaleY(scale);
        } else { // position右偏移，卡片从ViewPager的最右端进入动画
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
        }

    }

}
