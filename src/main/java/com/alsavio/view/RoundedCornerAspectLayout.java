/*
 * Clips an aspect-ratio frame layout, children included, to a rounded rectangle. The radius comes
 * from an XML attribute or the setter. A path is rebuilt from it whenever the size changes, and
 * draw applies that path as a clip.
 */
package com.alsavio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alsavio.R;

public class RoundedCornerAspectLayout extends AspectRatioFrameLayout {

    private Path path;
    private float cornerRadius;

    public RoundedCornerAspectLayout(Context context) {
        this(context,null);
    }

    public RoundedCornerAspectLayout(Context context,AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context,attributeSet);
        // ViewGroups skip draw() by default and call only dispatchDraw; without this, the clipping
        // override below would never run.
        setWillNotDraw(false);
    }

    private void init(Context context,AttributeSet attributeSet){
        if (attributeSet != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.RoundedCornerAspectLayout, 0, 0);
            try {
                // Read as whole pixels; a missing attribute gives radius 0, which means square
                // corners.
                cornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundedCornerAspectLayout_corners_rad, 0);
            } finally {
                typedArray.recycle();
            }
            
        }
        setWillNotDraw(false);
    }
    /**
     * The path is built only in onSizeChanged, so a new radius shows after the next size change,
     * not right away.
     */
    public void setCornerRadius(float cornerRadius){
        this.cornerRadius = cornerRadius;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rectF = new RectF(0,0,w,h);
        path = new Path();
        path.addRoundRect(rectF,cornerRadius,cornerRadius, Path.Direction.CW);
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep the clip limited to this view's own drawing.
        canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restore();
    }

}
