/*
 * Image view that sizes itself to keep its drawable's aspect ratio. Attributes read once in the
 * constructor choose whether to fit the available width, the height, or both. They may also name
 * an ancestor view whose size, scaled by width and height ratios, further caps the space.
 * onMeasure works out the largest allowed content width and height inside the padding and hands
 * exact specs to the ImageView measure.
 */
package com.veltetro.masterankolibri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    	super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        
        // The fit attribute is a bit set: bit 1 means fit width and bit 2 means fit height, so a
        // value of 3 turns on both.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double parentWidth;
        double parentHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // An unspecified width with fit height set gives an infinite limit, so in fit-both mode
        // the height scale is the one chosen. Otherwise the limit is the spec size minus
        // horizontal padding.
        double maxWidth = this.fitHeight && widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
        double maxHeight = this.fitWidth && heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;
        // The ancestor is only looked up when an id is given and a ratio differs from 1; with both
        // ratios at 1 the spec limits stand.
        if (this.parentId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            View parent = (View) getParent();
            // Walks up the parent chain and stops at the first ancestor whose id matches.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width is used directly. match_parent and wrap_content are
                        // negative, so they fall back to the ancestor's last measured width. For
                        // example, a 400 px width with ratio 0.5 and 20 px padding gives
                        // 400*0.5-20 = 180. A bound only lowers a limit, and only when it is
                        // positive.
                        if (params.width > 0) {
                            parentWidth = (params.width * this.widthRatio) - paddingWidth;
                        } else {
                            parentWidth = (parent.getMeasuredWidth() * this.widthRatio) - paddingWidth;
                        }
                        if (params.height > 0) {
                            parentHeight = (params.height * this.heightRatio) - paddingHeight;
                        } else {
                            parentHeight = (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
                        }
                        if (parentWidth > 0) {
                            if (maxWidth > parentWidth) {
                                maxWidth = parentWidth;
                            }
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (!this.fitWidth || !this.fitHeight) {
                if (this.fitWidth) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0.0d) {
                        // Height follows the width limit. A 200 px limit with a 100x50 drawable
                        // gives 200*50/100 = 100, rounded by adding 0.5 before truncation, plus
                        // vertical padding, and is passed as an exact spec.
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((maxWidth * d.getIntrinsicHeight()) / intrinsicWidth) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
                        return;
                    }
                    // A drawable with no positive intrinsic width gives no ratio, so the normal
                    // ImageView measuring applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else if (this.fitHeight) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    if (intrinsicHeight > 0.0d) {
                        // Width follows the height limit in the same way. For example, a limit of
                        // 90 with a 60x30 drawable gives 90*60/30 = 180, plus horizontal padding.
                        super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((maxHeight * d.getIntrinsicWidth()) / intrinsicHeight) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                        return;
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale keeps the drawable inside both limits. With limits of 300x300
                // and a 100x50 drawable the scales are 3 and 6, so 3 is used and the content
                // becomes 300x150, plus padding.
                double scaleX = Math.abs(maxWidth / intrinsicWidth);
                double scaleY = Math.abs(maxHeight / intrinsicHeight);
                double minScaleFactor = scaleX < scaleY ? scaleX : scaleY;
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * minScaleFactor) + 0.5d)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * minScaleFactor) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
