/*
 * Shows a looping GIF with android.graphics.Movie. setMovieResource decodes a raw resource and
 * resets the start time, and onMeasure sizes the view to the movie. onDraw picks the frame from
 * the time elapsed and invalidates again while visible, so the animation keeps going without a
 * timer.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF resource in a loop with android.graphics.Movie (the loading animation of the
 * progress dialog).
 */
public class GifMovieView extends View {
    /**
     * Loop length in ms used when the movie reports a duration of 0, which would otherwise make
     * the modulo in onDraw divide by zero.
     */
    private static final int DEFAULT_DURATION = 1000;

    private Movie mMovie;
    private long mMovieStart = 0;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMovieResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            // If decoding yields null, the view measures to its minimum size and onDraw draws
            // nothing.
            mMovie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do: the movie is already decoded
            }
        }
        // Zero means "not started"; onDraw stamps the start time on its first frame.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            // The measure specs are ignored, so the view always takes the GIF's own pixel size.
            setMeasuredDimension(mMovie.width(), mMovie.height());
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        if (duration == 0) {
            duration = DEFAULT_DURATION;
        }
        // The frame time wraps by the loop length: with an 800 ms movie and 1900 ms elapsed,
        // setTime gets 1900 % 800 = 300.
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        mMovie.draw(canvas, 0, 0);
        // Only a visible view asks for its next frame. The start time is kept, so a later redraw
        // resumes at the frame for the current time.
        if (getVisibility() == View.VISIBLE) {
            invalidate();
        }
    }
}
