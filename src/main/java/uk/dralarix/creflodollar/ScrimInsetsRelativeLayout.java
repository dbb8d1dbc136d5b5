/*
 * Paints a drawable over the window inset areas of a RelativeLayout, above its children.
 * fitSystemWindows copies the insets, turns drawing on when a drawable is set and posts an
 * invalidate; draw then fills the four inset strips. The drawable is taken from the
 * ScrimInsetsFrameLayout styleable, and its callback follows attach and detach.
 */
package uk.dralarix.creflodollar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that uses a {@link Drawable} to draw in the insets of the window.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    /**
     * Shared by all four strips in draw to avoid allocating during drawing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null before the first fitSystemWindows call, which leaves draw painting only the children.
     */
    private Rect insets;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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

        // Reads the drawable at index 0 and recycles the TypedArray at once.
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Kept off here; fitSystemWindows enables drawing when scrimDrawable is not null.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The canvas is moved by the scroll offset so the scrim covers the visible edges, not
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips cover only the height between the top and bottom insets; for
            // example, top 50 and bottom 100 on a 1000-pixel height gives sides from 50 to 900.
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
        // Stores a copy of the insets and returns true so they count as consumed; super is not
        // called, so no padding is added.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback is set on attach and cleared on detach, so drawable changes invalidate this
        // view only while it is attached.
        if (scrimDrawable != null) {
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
