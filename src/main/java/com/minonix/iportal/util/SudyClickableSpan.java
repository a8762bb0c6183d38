/*
 * ClickableSpan applies updateDrawState every time the span is drawn, so the TextView's current
 * link colour is used and the default underline is turned off.
 */
package com.minonix.iportal.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the text view's link colour without an underline; subclasses give
 * onClick.
 */
public abstract class SudyClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.linkColor);
		ds.setUnderlineText(false);
	}
}
