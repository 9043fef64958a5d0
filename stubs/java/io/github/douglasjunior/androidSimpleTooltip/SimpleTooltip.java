// Stand-in for Android Simple Tooltip's io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
// (not served). A plain PopupWindow holding the given content view, placed above its anchor for
// Gravity.TOP, below it otherwise; it is shown once the anchor is attached to a window, without the original's arrow,
// overlay and animation. The dismiss listener is told when it closes.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip implements PopupWindow.OnDismissListener {
  public interface OnDismissListener {
    void onDismiss(SimpleTooltip tooltip);
  }

  public static class Builder {
    private final Context context;
    private View anchorView;
    private int gravity = Gravity.BOTTOM;
    private View contentView;
    private int textViewId;
    private CharSequence text;
    private boolean dismissOnInsideTouch = true;
    private boolean dismissOnOutsideTouch = true;
    private OnDismissListener onDismissListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder anchorView(View anchorView) {
      this.anchorView = anchorView;
      return this;
    }

    /**
     * Only Gravity.TOP is told apart in this stub: START, END and CENTER all put the tooltip
     * centred below the anchor, unlike the library, which places it beside or over the anchor for
     * those.
     */
    public Builder gravity(int gravity) {
      this.gravity = gravity;
      return this;
    }

    public Builder contentView(View contentView, int textViewId) {
      this.contentView = contentView;
      this.textViewId = textViewId;
      return this;
    }

    public Builder text(int textRes) {
      this.text = context.getString(textRes);
      return this;
    }

    public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
      this.dismissOnInsideTouch = dismissOnInsideTouch;
      return this;
    }

    public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
      this.dismissOnOutsideTouch = dismissOnOutsideTouch;
      return this;
    }

    public Builder onDismissListener(OnDismissListener onDismissListener) {
      this.onDismissListener = onDismissListener;
      return this;
    }

    public SimpleTooltip build() {
      if (anchorView == null) {
        throw new IllegalArgumentException("Anchor view not specified.");
      }
      if (contentView == null) {
        TextView textView = new TextView(context);
        contentView = textView;
        textViewId = 0;
      }
      if (text != null) {
        View textView = textViewId == 0 ? contentView : contentView.findViewById(textViewId);
        if (textView instanceof TextView) {
          ((TextView) textView).setText(text);
        }
      }
      return new SimpleTooltip(this);
    }
  }

  private final View anchorView;
  private final int gravity;
  private final View contentView;
  private final OnDismissListener onDismissListener;
  private final PopupWindow popupWindow;
  private boolean dismissed;

  private SimpleTooltip(Builder builder) {
    anchorView = builder.anchorView;
    gravity = builder.gravity;
    contentView = builder.contentView;
    onDismissListener = builder.onDismissListener;
    popupWindow = new PopupWindow(contentView,
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setOutsideTouchable(builder.dismissOnOutsideTouch);
    popupWindow.setOnDismissListener(this);
    if (builder.dismissOnInsideTouch) {
      contentView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }
  }

  public void show() {
    anchorView.post(new Runnable() {
      @Override
      public void run() {
        // Calling show() after dismiss() does nothing in this stub, unlike the library, which
        // throws IllegalArgumentException.
        if (dismissed || anchorView.getWindowToken() == null) return;
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchorView.getWidth() - contentView.getMeasuredWidth()) / 2;
        // Above the anchor for TOP, below it otherwise.
        int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
            ? -(anchorView.getHeight() + contentView.getMeasuredHeight()) : 0;
        popupWindow.showAsDropDown(anchorView, x, y);
      }
    });
  }

  public void dismiss() {
    if (dismissed) return;
    dismissed = true;
    if (popupWindow.isShowing()) {
      popupWindow.dismiss();
    } else if (onDismissListener != null) {
      onDismissListener.onDismiss(this);
    }
  }

  @Override
  public void onDismiss() {
    dismissed = true;
    if (onDismissListener != null) {
      onDismissListener.onDismiss(this);
    }
  }
}
