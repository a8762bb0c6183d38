package com.minonix.iportal.view;

import android.content.DialogInterface;

/**
 * Callbacks for dialog buttons; the third and cancel handlers are optional.
 */
public abstract class MyDialogListener {
	public abstract void onFirst(DialogInterface dialog);
	public abstract void onSecond(DialogInterface dialog);
	public void onThird(DialogInterface dialog){};
	public void onCancle(){};
}
