/*
 * Turns touches into a pattern of dots and reports it to a listener. onSizeChanged computes the
 * dot centres; touch events hit-test against them and append to selected; onDraw paints the path
 * and dots from selected, error and drawing. On release, finishPattern hands the pattern to the
 * listener, which can then call markError, clearPassword or clearPassword(delay). resetPassWord
 * and verifyPassword store and compare a hash of the pattern string, independent of the touch
 * state.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 gesture lock. The user links dots; on release the pattern is reported as the dot
 * numbers 1-9 in drawing order (for example "14789"). The pattern is kept per user in the
 * persist-sys preference "gestureLock" + userId as {"openClose":1,"password":MD5(pattern)}.
 * Log/set tag 1 is the unlock screen, 2 the set-up screen, where a pattern of fewer than 3
 * dots is refused on the spot; on the unlock screen it is reported as "".
 */
public class GestureLockView extends View {

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    private static final int MIN_POINTS = 3;
    private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");
    private static final int COLOR_SELECTED = Color.parseColor("#3296FA");
    private static final int COLOR_ERROR = Color.parseColor("#F25F5F");

    /**
     * Centres of dots 0-8 in row-major order: dot i is at column i % 3 and row i / 3. Filled in
     * onSizeChanged.
     */
    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    /**
     * Hit and drawing radius of every dot, a quarter of a cell, so neighbouring circles never
     * overlap.
     */
    private float radius;
    /**
     * Dot indexes 0-8 in the order they were linked, with no duplicates. They are reported as
     * index + 1.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Latest finger position, used to draw the trailing line from the last dot while drawing is
     * true.
     */
    private float touchX, touchY;
    private boolean drawing;
    private boolean error;
    /**
     * While true, touches are swallowed and the shown pattern stays unchanged until clearTask runs
     * clearPassword().
     */
    private boolean locked;
    private int logSetTag = 1;
    private OnCompleteListener listener;
    /**
     * A single shared runnable, so removeCallbacks can cancel a pending delayed clear, for example
     * when a new touch starts.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            clearPassword();
        }
    };

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStrokeWidth(dp(1.5f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(3));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /** 1 for the unlock screen, 2 for the set-up screen. */
    public void setLogSetTag(int tag) {
        this.logSetTag = tag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Makes the view square using the smaller side, so 1080x1400 becomes 1080x1080. If one
        // side measured 0, the larger side is used so the grid does not vanish.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid fills a square of the shorter side, centred. On 900x1200, cell is 300, offsetY
        // is 150 and radius is 75, so dot 4 sits at (450, 600).
        float cell = Math.min(w, h) / 3f;
        float offsetX = (w - cell * 3) / 2;
        float offsetY = (h - cell * 3) / 2;
        radius = cell / 4;
        for (int i = 0; i < 9; i++) {
            centerX[i] = offsetX + cell * (i % 3) + cell / 2;
            centerY[i] = offsetY + cell * (i / 3) + cell / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines and linked dots share one colour, which stays the error colour after markError
        // until the next touch or clear.
        int activeColor = error ? COLOR_ERROR : COLOR_SELECTED;
        if (!selected.isEmpty()) {
            // The path is rebuilt from selected on every draw rather than kept between frames.
            path.reset();
            for (int i = 0; i < selected.size(); i++) {
                int p = selected.get(i);
                if (i == 0) {
                    path.moveTo(centerX[p], centerY[p]);
                } else {
                    path.lineTo(centerX[p], centerY[p]);
                }
            }
            // While the finger is down, the path runs on to the finger so the pending link is
            // visible.
            if (drawing) {
                path.lineTo(touchX, touchY);
            }
            linePaint.setColor(activeColor);
            canvas.drawPath(path, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            circlePaint.setColor(on ? activeColor : COLOR_NORMAL);
            circlePaint.setStyle(Paint.Style.STROKE);
            // Every dot gets a ring, and linked dots also get a filled centre a third of the
            // ring's radius.
            canvas.drawCircle(centerX[i], centerY[i], radius, circlePaint);
            if (on) {
                circlePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX[i], centerY[i], radius / 3, circlePaint);
            }
        }
    }

    /**
     * Returns the first dot whose circle contains the point, or -1 when the point lies between
     * dots.
     */
    private int hit(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX[i], dy = y - centerY[i];
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void addPoint(int p) {
        // A miss (-1) and an already linked dot are ignored, so each dot appears at most once.
        if (p < 0 || selected.contains(p)) {
            return;
        }
        // A dot passed over between the last one and this one (such as the middle of a row) is
        // linked too.
        if (!selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            int r1 = last / 3, c1 = last % 3, r2 = p / 3, c2 = p % 3;
            // A dot lies between two dots only when both the row sum and the column sum are even.
            // From 0 to 8 that gives middle 4, and from 3 to 5 also 4. From 0 to 5 the row sum is
            // 1, so no dot is added.
            if ((r1 + r2) % 2 == 0 && (c1 + c2) % 2 == 0) {
                int middle = (r1 + r2) / 2 * 3 + (c1 + c2) / 2;
                if (!selected.contains(middle)) {
                    selected.add(middle);
                }
            }
        }
        selected.add(p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Locked while a delayed clear is pending: events are consumed but change nothing.
        if (locked) {
            return true;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending clear and starts a fresh pattern. A touch that
                // begins outside every dot still starts drawing and links the dots reached later.
                removeCallbacks(clearTask);
                selected.clear();
                error = false;
                drawing = true;
                addPoint(hit(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addPoint(hit(touchX, touchY));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release when no pattern is being drawn is ignored, so it cannot report twice.
                if (!drawing) {
                    break;
                }
                drawing = false;
                finishPattern();
                break;
            default:
                break;
        }
        // Every handled event redraws, so the dots and the trailing line follow the finger.
        invalidate();
        return true;
    }

    private void finishPattern() {
        // A release that linked no dot reports nothing.
        if (selected.isEmpty()) {
            return;
        }
        // On the set-up screen a short pattern shows in the error colour and clears itself after
        // 500 ms without reaching the listener.
        if (selected.size() < MIN_POINTS && logSetTag == 2) {
            markError();
            clearPassword(500);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // On the unlock screen a short pattern reaches the listener as an empty string, which both
        // resetPassWord and verifyPassword reject.
        if (selected.size() >= MIN_POINTS) {
            for (int p : selected) {
                // Index p is reported as p + 1, so dots 0, 3 and 6 become "147".
                sb.append(p + 1);
            }
        }
        if (listener != null) {
            listener.onComplete(sb.toString());
        }
    }

    /** Shows the current pattern in the error colour. */
    public void markError() {
        error = true;
        invalidate();
    }

    public void clearPassword() {
        // Also cancels a pending delayed clear and unlocks touches, so calling it at any time
        // fully resets the view.
        removeCallbacks(clearTask);
        selected.clear();
        error = false;
        drawing = false;
        locked = false;
        invalidate();
    }

    /** Keeps the pattern on screen, ignoring touches, for the given time, then clears it. */
    public void clearPassword(long delay) {
        // Locking first means touches during the delay cannot alter the pattern being shown.
        locked = true;
        removeCallbacks(clearTask);
        postDelayed(clearTask, delay);
    }

    /**
     * Preference key per user; user 42 gives "gestureLock42".
     */
    private static String key(long userId) {
        return "gestureLock" + userId;
    }

    /** Saves the pattern for the current user and turns the lock on; false when nobody is logged in. */
    public boolean resetPassWord(String password, Context context) {
        long userId = SeuMobileUtil.getCurrentUserId();
        // A user id of 0 counts as nobody logged in, and an empty pattern is refused.
        if (userId == 0 || password == null || password.length() == 0) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("openClose", 1);
            // Only the hash of the pattern string is stored, so verifyPassword has to hash the
            // candidate the same way before comparing.
            json.put("password", MdUtil.MD5(password));
            PreferenceUtil.getInstance(context).savePersistSys(key(userId), json.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Whether the pattern matches the one saved for the current user. */
    public boolean verifyPassword(Context context, String password) {
        long userId = SeuMobileUtil.getCurrentUserId();
        if (userId == 0 || password == null || password.length() == 0) {
            return false;
        }
        String saved = PreferenceUtil.getInstance(context).queryPersistSysString(key(userId));
        // No saved entry for this user means no match.
        if (saved == null || saved.length() == 0) {
            return false;
        }
        try {
            // Hashes the candidate and compares it with the stored "password" field. Stored text
            // that is not valid JSON counts as a mismatch.
            return MdUtil.MD5(password).equals(new JSONObject(saved).optString("password"));
        } catch (JSONException e) {
            return false;
        }
    }
}
