/*
 * View animations: a horizontal shake built by chaining three translations through end listeners,
 * and a 45-degree rotation about the view centre along with its reverse. Offsets are in pixels,
 * and every step keeps its end state through fill-after, so the next step starts where the last
 * one stopped.
 */
package com.minonix.iportal.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    /**
     * Shake amplitude in pixels on each side of the rest position.
     */
    private static float SHAKE_SIZE = 10;

    public static void shakeForLeftRight(View v) {
        // Only the first step goes in the set; the later steps are started from end listeners.
        AnimationSet animationset = new AnimationSet(true);
        TranslateAnimation translateRight = new TranslateAnimation(0, -SHAKE_SIZE, 0, 0);
        translateRight.setFillAfter(true);
        translateRight.setDuration(50);
        animationset.addAnimation(translateRight);


        TranslateAnimation translate = new TranslateAnimation(-SHAKE_SIZE, SHAKE_SIZE, 0, 0);
        translate.setFillAfter(true);
        translate.setDuration(100);
        // Two reverse repeats give three 100 ms sweeps: -10 to 10, back to -10, and to 10 again,
        // ending at +10 for the final step.
        translate.setRepeatCount(2);
        translate.setRepeatMode(Animation.REVERSE);
        setAnimationAfter(translate, translateRight, v);

        TranslateAnimation translateLeft = new TranslateAnimation(SHAKE_SIZE, 0, 0, 0);
        translateLeft.setFillAfter(true);
        translateLeft.setDuration(50);
        setAnimationAfter(translateLeft, translate, v);
        // The whole shake runs 50 + 300 + 50 = 400 ms.
        v.startAnimation(animationset);
    }

    public static void rotateLeft45(View target) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 45, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        target.startAnimation(rotateAnimation);
    }

    public static void rotateRight45(View target) {
        RotateAnimation rotateAnimation = new RotateAnimation(45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        target.startAnimation(rotateAnimation);
    }

    /**
     * Starts nextMove on v when curMove ends, after all its repeats; this replaces any listener
     * already set on curMove.
     */
    public static void setAnimationAfter(final Animation nextMove, Animation curMove, final View v) {
        curMove.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.startAnimation(nextMove);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
