/*
 * Paints a drawable over the window inset areas of a LinearLayout, after the children are drawn.
 * fitSystemWindows saves a copy of the insets and schedules a redraw, and draw paints top, bottom,
 * left and right strips from them. The drawable is read from the ScrimInsetsFrameLayout styleable,
 * so one XML attribute configures this layout and the frame version alike.
 */
package uk.dralarix.creflodollar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that uses a {@link Drawable} to draw in the insets of the window.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    /**
     * One Rect is reset for each strip rather than allocating four on every draw.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null until fitSystemWindows runs, and the scrim is skipped while it is null.
     */
    private Rect insets;


    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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

        // Takes the drawable at attribute index 0 and then recycles the TypedArray, which must not
        // be used afterwards.
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing is re-enabled in fitSystemWindows only if a drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the scrim on the screen edges when content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left and right strips run from insets.top to height minus insets.bottom, leaving the
            // corners to the top and bottom strips.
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
        // The insets are copied, then consumed by returning true without calling super, so this
        // layout gets no inset padding.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so drawable invalidations reach the view just while it
        // is in a window.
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
