/*
 * Extends the base recognition parameter set by adding extra setting keys to the inherited string,
 * integer and boolean key lists, grouped by value type.
 */
package com.minonix.iportal.bdvoice;

import android.app.Activity;

import java.util.Arrays;

public class AllRecogParams extends CommonRecogParams {
    private static final String TAG = "NluRecogParams";

    public AllRecogParams(Activity activity) {
        super(activity);

        stringParams.addAll(Arrays.asList("nlu", "_language", "_model"));
        intParams.addAll(Arrays.asList("decoder", "prop"));
        boolParams.addAll(Arrays.asList("disable-punctuation", "_nlu_online"));
    }

}
