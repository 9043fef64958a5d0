/*
 * Stand-in for the rating bar of com.willy.ratingbar (SimpleRatingBar, served only from JitPack):
 * the members CallFeedbackActivity calls. A row of numStars stars drawn with the filled and empty
 * drawables; a touch sets the rating to the star under the finger, rounded up to stepSize.
 */
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BaseRatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser);
    }

    private int numStars = 5;
    private float stepSize = 1f;
    private float rating;
    private Drawable filledDrawable;
    private Drawable emptyDrawable;
    private OnRatingChangeListener listener;

    public BaseRatingBar(Context context) {
        super(context);
    }

    /**
     * The attribute set goes only to View and no rating-bar attribute is read from it, whereas the
     * library takes stars, rating, step size and drawables from the layout's XML.
     */
    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNumStars() {
        return numStars;
    }

    public void setNumStars(int numStars) {
        this.numStars = Math.max(1, numStars);
        invalidate();
    }

    public float getStepSize() {
        return stepSize;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize > 0 ? stepSize : 1f;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float value, boolean fromUser) {
        float stepped = (float) Math.ceil(Math.max(0f, Math.min(numStars, value)) / stepSize) * stepSize;
        rating = Math.min(numStars, stepped);
        invalidate();
        if (listener != null) listener.onRatingChange(this, rating, fromUser);
    }

    public void setFilledDrawable(Drawable drawable) {
        filledDrawable = drawable;
        invalidate();
    }

    public void setEmptyDrawable(Drawable drawable) {
        emptyDrawable = drawable;
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) return false;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_DOWN) {
            setRating(event.getX() / getWidth() * numStars, true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getHeight(), getWidth() / numStars);
        for (int i = 0; i < numStars; i++) {
            // Only whole stars are drawn: a rating of 2.5 fills three stars, since Math.round(2.5)
            // is 3, whereas the library fills part of a star for a fractional rating.
            Drawable star = i < Math.round(rating) ? filledDrawable : emptyDrawable;
            if (star == null) continue;
            star.setBounds(i * size, 0, (i + 1) * size, size);
            star.draw(canvas);
        }
    }
}
