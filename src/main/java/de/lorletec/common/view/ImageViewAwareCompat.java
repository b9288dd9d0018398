package de.lorletec.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * UIL's ImageViewAware without its reflection on ImageView's private mMaxWidth/mMaxHeight
 * fields, which newer Android versions block. When the view has no size yet, the size falls
 * back to the public getMaxWidth()/getMaxHeight() (ignored while unset, i.e. Integer.MAX_VALUE).
 */
public class ImageViewAwareCompat extends ImageViewAware {

    public ImageViewAwareCompat(ImageView imageView) {
        super(imageView);
    }

    @Override
    public int getWidth() {
        ImageView iv = getWrappedView();
        if (iv == null) {
            return 0;
        }
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        int size = measured(iv.getWidth(), params == null ? 0 : params.width, params);
        return size > 0 ? size : maxSize(iv.getMaxWidth());
    }

    @Override
    public int getHeight() {
        ImageView iv = getWrappedView();
        if (iv == null) {
            return 0;
        }
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        int size = measured(iv.getHeight(), params == null ? 0 : params.height, params);
        return size > 0 ? size : maxSize(iv.getMaxHeight());
    }

    /**
     * Same order as UIL's ViewAware: the actual view size (unless wrap_content), then the size from
     * the layout params.
     */
    private int measured(int actual, int paramSize, ViewGroup.LayoutParams params) {
        int size = 0;
        if (checkActualViewSize && params != null && paramSize != ViewGroup.LayoutParams.WRAP_CONTENT) {
            size = actual;
        }
        if (size <= 0 && params != null) {
            size = paramSize;
        }
        return size;
    }

    private static int maxSize(int max) {
        return max > 0 && max < Integer.MAX_VALUE ? max : 0;
    }
}
