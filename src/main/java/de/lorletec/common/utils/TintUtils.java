/*
 * Colors drawables, image views, menu icons, text and view backgrounds. Overloads that take a
 * color resource id resolve it with ContextCompat and pass it to the @ColorInt overloads. Drawable
 * tinting wraps the drawable with DrawableCompat and mutates it, so the tint stays on the returned
 * instance and does not change other users of the same resource. The returned drawable must be
 * used in place of the one passed in. Null drawables and null views are mostly skipped rather than
 * rejected.
 */
package de.lorletec.common.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

public class TintUtils {

    @SuppressWarnings("ConstantConditions")
    public static Drawable tint(@DrawableRes int iconId, @ColorRes int colorId, @NonNull Context ctx) {
        // AppCompatResources.getDrawable can return null for an unresolvable drawable, and
        // tint(Drawable, int) then returns null.
        return tint(AppCompatResources.getDrawable(ctx, iconId), ContextCompat.getColor(ctx, colorId));
    }

    @SuppressWarnings("ConstantConditions")
    public static Drawable tint(Drawable dr, @ColorRes int colorId, @NonNull Context ctx) {
        return tint(dr, ContextCompat.getColor(ctx, colorId));
    }

    public static Drawable tint(Drawable dr, @ColorInt int color) {
        if(dr == null) {
            return null;
        }
        // The wrapper may be a different object from the input, which is why callers must use the
        // return value.
        dr = DrawableCompat.wrap(dr);
        // with wrapping it is necessary to invoke mutate to avoid changing two icons
        DrawableCompat.setTint(dr.mutate(), color);
        return dr;
    }

    public static Drawable tint(Drawable dr, ColorStateList colors) {
        if(dr == null) {
            return null;
        }
        dr = DrawableCompat.wrap(dr);
        // A ColorStateList gives state-dependent tints, for example a different color while
        // pressed.
        DrawableCompat.setTintList(dr.mutate(), colors);
        return dr;
    }

    /**
     * ImageViewCompat works not only for ImageView but also for ImageButton
     */
    public static void tint(ImageView iv, ColorStateList color) {
        if(iv != null) {
            // The tint is set on the view rather than on a drawable, so it also applies to images
            // set later.
            ImageViewCompat.setImageTintList(iv, color);
        }
    }

    public static void tint(ImageView iv, @ColorInt int color) {
        // ColorStateList.valueOf uses one color for every state.
        tint(iv, ColorStateList.valueOf(color));
    }

    public static void tint(ImageView iv, @ColorRes int colorId, Context ctx) {
        tint(iv, ContextCompat.getColor(ctx, colorId));
    }

    /**
     * Tints the icons of all visible menu items.
     */
    public static void tint(Menu menu, @ColorRes int colorId, Context ctx) {
        tint(menu, colorId, ctx, false);
    }

    /**
     * Tints the icons of the menu items; with forceAll hidden items are tinted too.
     */
    public static void tint(Menu menu, @ColorRes int colorId, Context ctx, boolean forceAll) {
        // colorId is resolved again for each matching item. Items without an icon get null back
        // and stay without an icon.
        for(int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if(forceAll || mi.isVisible()) {
                Drawable dr = mi.getIcon();
                dr = tint(dr, colorId, ctx);
                mi.setIcon(dr);
            }
        }
    }

    /**
     * Set color for the varargs TextViews
     */
    public static void tintText(@ColorInt int textColor, TextView...tvS) {
        if(tvS == null) {
            return;
        }
        for (TextView tv : tvS) {
            if(tv != null) {
                tv.setTextColor(textColor);
            }
        }
    }

    /**
     * Sets the background color and, if non-zero, the text color.
     */
    public static void tintButton(@NonNull TextView buttonStyleTv, @ColorInt int mainColor, @ColorInt int pressedTextColor) {
        buttonStyleTv.setBackgroundColor(mainColor);
        // 0 is treated as "keep the current text color", so fully transparent black cannot be set
        // here.
        if(pressedTextColor != 0) {
            buttonStyleTv.setTextColor(pressedTextColor);
        }
    }

    public static void tintBackground(@Nullable View view, @ColorRes int colorRes, Context ctx) {
        tintBackground(view, ContextCompat.getColor(ctx, colorRes));
    }

    public static void tintBackground(@Nullable View view, @ColorInt int color) {
        if(view == null) {
            return;
        }

        Drawable background = view.getBackground();

        if (background instanceof GradientDrawable) {
            // Linear and Rectangular Layout Shape is a GradientDrawable
            GradientDrawable gradientDrawable = (GradientDrawable) background.mutate();
            gradientDrawable.setColor(color);
        } else if (background == null) {
            // With no background there is nothing to tint, so a plain color background is set.
            view.setBackgroundColor(color);
        } else {
            // Background Drawable
            Drawable wrapped = DrawableCompat.wrap(view.getBackground()).mutate();
            DrawableCompat.setTint(wrapped, color);
            // The wrapper must be set back because it is not the drawable the view held.
            view.setBackground(wrapped);
        }
    }

    public static void tintBackground(@ColorInt int backgroundColor, View...viewS) {
        if(viewS == null) {
            return;
        }
        for(View v : viewS) {
            if(v != null) {
                // Unlike tintBackground(View, int), this applies a tint to GradientDrawables as
                // well instead of replacing their fill color.
                if (v.getBackground() == null) {
                    v.setBackgroundColor(backgroundColor);
                    continue;
                }
                Drawable wrapped = DrawableCompat.wrap(v.getBackground()).mutate();
                DrawableCompat.setTint(wrapped, backgroundColor);
                v.setBackground(wrapped);
            }
        }
    }

    /**
     * Tints background and text color of the given TextViews.
     */
    public static void tintTextViewButton(int mainColor, int pressedTextColor, TextView...buttonStyleTvs) {
        if(buttonStyleTvs == null) {
            return;
        }
        for(TextView v : buttonStyleTvs) {
            if(v != null) {
                // Background and text are set for each view. Unlike tintButton, a pressedTextColor
                // of 0 is applied to the text too.
                tintBackground(mainColor, v);
                tintText(pressedTextColor, v);
            }
        }
    }

    public static void tintImageDrawable(@ColorInt int backgroundColor, ImageView... ivS) {
        if (ivS == null) {
            return;
        }
        // Each view gets its own ColorDrawable instance, which replaces its image
        // content.
        for (ImageView iv : ivS) {
            if (iv != null) {
                iv.setImageDrawable(new ColorDrawable(backgroundColor));
            }
        }
    }
}
