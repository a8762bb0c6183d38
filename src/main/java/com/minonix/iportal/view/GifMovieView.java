/*
 * Plays a GIF resource through android.graphics.Movie on top of the normal ImageView behaviour.
 * setMovieResource decodes the resource. While movie is non-null, onMeasure sizes the view to the
 * movie plus padding, and onDraw draws the frame for the elapsed time, scaled and centred, then
 * schedules the next frame. setImageResource and setImageDrawable clear movie, which hands control
 * back to ImageView.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that can also play an animated GIF resource (setMovieResource), scaled to fit
 * and centred, looping. Setting an image or drawable afterwards stops the movie; a resource
 * that does not decode as a movie is shown as a plain image.
 */
@SuppressLint("AppCompatCustomView")
public class GifMovieView extends ImageView {

    private Movie movie;
    /**
     * Uptime of the first drawn frame, with 0 meaning not started yet. It is reset for each new
     * movie so playback begins at time 0.
     */
    private long movieStart;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMovieResource(int resId) {
        Movie decoded = null;
        InputStream in = null;
        try {
            in = getResources().openRawResource(resId);
            decoded = Movie.decodeStream(in);
        } catch (RuntimeException e) {
            // A decoding failure falls through to showing the resource as a plain image.
            decoded = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // An empty or zero-sized movie is also treated as not a movie.
        if (decoded == null || decoded.width() <= 0 || decoded.height() <= 0) {
            movie = null;
            setImageResource(resId);
            return;
        }
        // Drops any previous drawable so only the movie is drawn. super is called so this setter
        // does not clear movie.
        super.setImageDrawable(null);
        movie = decoded;
        movieStart = 0;
        // Movie cannot draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        requestLayout();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        movie = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        movie = null;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Wants the movie's natural size plus padding, limited by the parent's specs.
        int w = resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The clock starts at the first draw, not at decoding.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A duration of 0, as for a single-frame image, is replaced by 1000 ms to avoid a modulo
        // by zero. For example, 2500 ms elapsed on a 1000 ms movie shows time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));

        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fit-inside scale: a 200x100 movie in 100x100 space gets min(0.5, 1.0) = 0.5 and is drawn
        // 100x50, translated 25 px down so it is centred.
        float scale = Math.min(1f * availW / movie.width(), 1f * availH / movie.height());
        // When the padding leaves no room, nothing is drawn and no further frame is scheduled.
        if (scale <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft() + (availW - movie.width() * scale) / 2f,
                getPaddingTop() + (availH - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Only a visible view keeps requesting frames, so a hidden one stops animating until it is
        // redrawn.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
