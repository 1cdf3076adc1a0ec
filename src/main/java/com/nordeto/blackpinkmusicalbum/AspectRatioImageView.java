package com.nordeto.blackpinkmusicalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio, fitting the width, the height
 * or both, optionally capped by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The mode attribute is a bit set: bit 1 fits the width and bit 2 fits the height, so a
        // value of 3 fits inside both.
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // View.NO_ID means no reference ancestor. The cap below is also skipped when both ratios are 1.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get exact or max measured dimensions passed to this method.
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get padding.
        int paddingX = this.getPaddingLeft() + this.getPaddingRight();
        int paddingY = this.getPaddingTop() + this.getPaddingBottom();
        // This is the content box available to the image. It starts as the spec sizes minus
        // padding and can only shrink below.
        double frameWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double frameHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Walk up the parents to the first ancestor with the reference id. Use its layout size
        // when that is positive, otherwise its measured size. Example: widthRatio 0.5, ancestor
        // width 800 and paddingX 20 cap the frame width at 380.
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View reference = (View) getParent();
            while (reference != null) {
                if (reference.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = reference.getLayoutParams();
                    if (params != null) {
                        int refWidth = params.width > 0 ? params.width : reference.getMeasuredWidth();
                        int refHeight = params.height > 0 ? params.height : reference.getMeasuredHeight();
                        double maxWidth = widthRatio * refWidth - paddingX;
                        double maxHeight = params.height > 0 ? heightRatio * params.height - paddingY : heightRatio * refHeight - paddingY;
                        // A cap only ever lowers the frame, and a non-positive cap is ignored.
                        frameWidth = maxWidth > 0 && frameWidth > maxWidth ? maxWidth : frameWidth;
                        frameHeight = maxHeight > 0 && frameHeight > maxHeight ? maxHeight : frameHeight;
                    }
                    break;
                } else {
                    reference = (View) reference.getParent();
                }
            }
        }

        // Get the drawable.
        Drawable drawable = getDrawable();

        // If image is available.
        if (drawable != null) {

            // Fit the image inside both the width and the height.
            if (matchWidth && matchHeight) {

                // Get image height and width.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1. Default measuring avoids dividing
                // by zero or a negative size.
                if (drawableWidth <= 0 || drawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Get image/max ratio for both width and height.
                double widthScale = Math.abs(frameWidth / drawableWidth);
                double heightScale = Math.abs(frameHeight / drawableHeight);

                // Scale image to match either width or height to max.
                // If height is matched, width will be < max.
                // If width is matched, height will be < max.
                double scale = Math.min(widthScale, heightScale);

                // Adding 0.5 before the int cast rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scale * drawableWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (scale * drawableHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
            } else if (matchWidth) {

                // Get image height and width.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Fall back when the drawable has no intrinsic width.
                if (drawableWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Get scale for height so image width-height matches.
                double widthScale = frameWidth / drawableWidth;

                // Get image height to be reset by using the height scale factor.
                double scaledDrawableHeight = widthScale * drawableHeight;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + scaledDrawableHeight) + paddingY, MeasureSpec.EXACTLY));
            } else if (matchHeight) {

                // Get image height and width.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Fall back when the drawable has no intrinsic height.
                if (drawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Get scale for width so image height-width ratio maintained.
                double heightScale = frameHeight / drawableHeight;


                // Get image width to be reset by using the width scale factor.
                double scaledDrawableWidth = heightScale * drawableWidth;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + scaledDrawableWidth) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
