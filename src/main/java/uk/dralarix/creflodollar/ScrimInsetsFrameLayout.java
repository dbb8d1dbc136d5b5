/*
 * Paints a drawable over the window inset areas of a FrameLayout, on top of its children.
 * fitSystemWindows stores a copy of the reported insets, enables drawing when a drawable exists
 * and asks for a redraw. draw then fills four edge strips from those insets. The drawable comes
 * from index 0 of the ScrimInsetsFrameLayout styleable, and its callback is attached only while
 * the view is in a window.
 */
package uk.dralarix.creflodollar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that uses a {@link Drawable} to draw in the insets of the window, i.e. the areas
 * around its content that are reported through fitSystemWindows.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    /**
     * Reused for each of the four strips, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call; until then draw paints no scrim.
     */
    private Rect insets;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0
        );

        if (a == null) {
            return;
        }

        // Index 0 is the first attribute of the styleable; the TypedArray is recycled right after
        // the read.
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing stays off until fitSystemWindows switches it back on for a non-null drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the visible area instead of
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips span only between the top and bottom insets, so corners are not
            // painted twice. Example: 1080x1920 with top 72 and bottom 144 gives a top strip 0-72,
            // a bottom strip 1776-1920 and sides 72-1776.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the Rect. Returning true marks the insets as consumed, and since
        // super is not called no padding is applied.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view; it is cleared on detach so the
            // drawable stops referring to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }

}
