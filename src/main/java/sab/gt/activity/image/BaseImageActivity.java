package sab.gt.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import imaging.ImageAspect;

import app.activity.base.BaseActivity;
import app.shared.activity.base.BaseSubscription;

abstract public class BaseImageActivity<T extends BaseSubscription> extends BaseActivity<T> {

	@Override
	public boolean allowShowNavMenu() {
		return false;
	}

    /**
     * Picks how an image fills a view of the given size.
     */
    public ImageView.ScaleType calcScaleType(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        boolean eqWidth = imageWidth == viewWidth;

        boolean eqHeight = imageHeight == viewHeight;

        boolean differentAspect = ImageAspect.hasDifferentAspect(imageWidth, imageHeight, viewWidth, viewHeight);

        // center an exact fit, or an image of another aspect that matches one side and is smaller on the other;
        // otherwise keep the aspect ratio if it differs, else stretch to fill
        return ((eqWidth && eqHeight) || (differentAspect && ((eqWidth && (imageHeight < viewHeight)) || (eqHeight && (imageWidth < viewWidth))))) ? ImageView.ScaleType.CENTER
                : ((differentAspect) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
    }

    public void setBitmap(Rect imgSize, Bitmap img, ImageView view) {
        // img must be non-null; its size picks the scale type.
        view.setScaleType(calcScaleType(imgSize.width(), imgSize.height(), img.getWidth(), img.getHeight()));
        view.setImageBitmap(img);
    }
}
