package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

class SelectRegionView extends ImageView {

    private PhotoEditorMainActivity mRoot = null;
    private Bitmap mBitmapMain = null;
    private int ImageViewWidth;
    private int ImageViewHeight;

    private int mSelect[] = null;

    public PathThread mPathThread = null;

    private ImageData mImageData = null;

    private RectF mScaleRect = null;
    private RectF mScaleRectTmp = null;
    private float mScaleValue = 1.0f;
    private int mScaleType;
    private boolean mScaleFlag = false;

    private Matrix mRotMatrix = new Matrix();

    public ObjectSelFilter mObjectSelFilter = null;

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix savedMatrix2 = new Matrix();
    int mZoomMode = 0;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    private FrameView mFrame = null;

    private int mRotateIconWidth;
    private int mRotateIconHeight;


    /**
     * @def Rotate
     */
    public void doRotate(int degree) {
        int rotImageWidth = 0;
        int rotImageHeight = 0;
        // Both buffers hold one int per pixel of the rotate bitmap, for example 1000x1000 is
        // 1,000,000 ints, about 4 MB each. Only the mirror cases fill them.
        int oldpixels[] = new int[mImageData.getRotateBitmap().getWidth() * mImageData.getRotateBitmap().getHeight()];
        int newpixels[] = new int[mImageData.getRotateBitmap().getWidth() * mImageData.getRotateBitmap().getHeight()];

        final int tWidth = mImageData.getRotateBitmap().getWidth();
        final int tHeight = mImageData.getRotateBitmap().getHeight();

        // Cases 0 and 1 only pass -90 or 90 to setRotDegree and leave the pixels alone. The turn
        // is drawn through mRotMatrix below. Cases 2 and 3 rewrite the pixels in place.
        switch (degree) {
            case 0:
                mImageData.setRotDegree(-90);
            break;
            case 1:
                mImageData.setRotDegree(90);
            break;
            case 2:
                // mirror (vertical)
                mImageData.getRotateBitmap().getPixels(oldpixels, 0, tWidth, 0, 0, tWidth, tHeight);
                // At 0 or 180 degrees each row is reversed. At 90 or 270 the row order is reversed
                // instead, so the mirror shows on screen along the same axis once the bitmap is
                // drawn turned.
                if (mImageData.getRotDegree() == 0 || mImageData.getRotDegree() == 180) {
                    mImageData.setFlipVerticalFlag();
                    for (int i = 0; i < tHeight; ++i) {
                        for (int j = 0; j < tWidth; ++j) {
                            newpixels[i * tWidth + j] = oldpixels[i * tWidth + (tWidth - j - 1)];
                        }
                    }
                } else {
                    mImageData.setFlipHorizontalFlag();
                    for (int i = 0; i < tHeight; ++i) {
                        for (int j = 0; j < tWidth; ++j) {
                            newpixels[i * tWidth + j] = oldpixels[(tHeight - i - 1) * tWidth + j];
                        }
                    }
                }
                mImageData.getRotateBitmap().setPixels(newpixels, 0, mBitmapMain.getWidth(), 0, 0, mBitmapMain.getWidth(), mBitmapMain.getHeight());
            break;
            case 3:
                // mirror (horizontal)
                mImageData.getRotateBitmap().getPixels(oldpixels, 0, tWidth, 0, 0, tWidth, tHeight);
                if (mImageData.getRotDegree() == 0 || mImageData.getRotDegree() == 180) {
                    mImageData.setFlipHorizontalFlag();
                    for (int i = 0; i < mBitmapMain.getHeight(); ++i) {
                        for (int j = 0; j < mBitmapMain.getWidth(); ++j) {
                            newpixels[i * tWidth + j] = oldpixels[(tHeight - i - 1) * tWidth + j];
                        }
                    }
                } else {
                    mImageData.setFlipVerticalFlag();
                    for (int i = 0; i < mBitmapMain.getHeight(); ++i) {
                        for (int j = 0; j < mBitmapMain.getWidth(); ++j) {
                            newpixels[i * tWidth + j] = oldpixels[i * tWidth + (tWidth - j - 1)];
                        }
                    }
                }
                mImageData.getRotateBitmap().setPixels(newpixels, 0, mBitmapMain.getWidth(), 0, 0, mBitmapMain.getWidth(), mBitmapMain.getHeight());
            break;
        }

        // Rotate and scale share the bitmap centre as pivot. The padding translate comes last so
        // it is neither rotated nor scaled.
        mRotMatrix.reset();
        mRotMatrix.postRotate(mImageData.getRotDegree(), mImageData.getRotateBitmap().getWidth() / 2,
                mImageData.getRotateBitmap().getHeight() / 2);

        mRotMatrix.postScale(mImageData.getRotScale(), mImageData.getRotScale(), mImageData.getRotateBitmap().getWidth() / 2,
                mImageData.getRotateBitmap().getHeight() / 2);

        mRotMatrix.postTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

        // A quarter turn swaps the frame's sides. For example a 400x300 bitmap at rotScale 0.5 and
        // 90 degrees gives a 150x200 frame.
        if (mImageData.getRotDegree() == 90 || mImageData.getRotDegree() == 270) {
            rotImageWidth = (int)(mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
            rotImageHeight = (int)(mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
        } else {
            rotImageWidth = (int)(mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
            rotImageHeight = (int)(mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
        }

        // Drop both full-size buffers before the frame update so they can be collected.
        oldpixels = null;
        newpixels = null;
        System.gc();

        mFrame.setParams(rotImageWidth, rotImageHeight);
        mRoot.invalidateFrameViewHandler.sendMessage(mRoot.invalidateFrameViewHandler.obtainMessage());

        invalidate();
    }

    /** @def Touch */
    private void normalTouch(View v, MotionEvent event) {
        // mZoomMode: 0 is idle, 1 is a one-finger drag, 2 is a pinch. Each move rebuilds matrix
        // from savedMatrix, so a gesture is applied relative to its start and does not compound.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mZoomMode = 0;
                if (mPathThread != null) {
                    // The path thread is paused while pinching and resumed when any finger lifts.
                    mPathThread.resumeWork();
                }
            break;
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mZoomMode = 1;
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    oldDist = spacing(event);
                    // A pinch starts only when the fingers are over 10 px apart. This keeps
                    // oldDist, the divisor in the scale ratio, away from tiny values.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mZoomMode = 2;
                    }
                }
            break;
            case MotionEvent.ACTION_MOVE:
                if (mZoomMode == 1) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mZoomMode == 2) {
                    if (event.getPointerCount() >= 2) {
                        float newDist = spacing(event);
                        if (mPathThread != null) {
                            mPathThread.pauseWork();
                        }
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                // This runs on every move, even in mode 0, so the clamps in matrixTurning always
                // apply.
                matrixTurning(matrix);

                // With a selected object, the preview ROI and contour are redrawn for the new view
                // transform.
                if (!mObjectSelFilter.getObjectRoi().isEmpty()) {
                    mObjectSelFilter.calcPreviewRoi();
                    clearSelectPreview();
                    mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, Color.WHITE, Color.BLACK);
                }

            break;
        }  // switch
    }

    public void clearSelectPreview() {

        // previewMask must be at least as long as mSelect, or the loop runs past its end.
        byte[] previewMask = mImageData.getPreviewMask();

        for (int j = 0; j < mSelect.length; j++) {
            mSelect[j] = 0x00000000;
            previewMask[j] = 0;
        }
    }

    /**
     * Clamps matrix so the image stays within legal pan and zoom, records the visible region in
     * mImageData, then writes the result back to matrix and savedMatrix2.
     */
    private void matrixTurning(Matrix matrix) {

        float[] value = new float[9];
        matrix.getValues(value);
        float[] savedValue = new float[9];
        // savedMatrix2 holds the last accepted matrix and is used to undo a zoom past 3x.
        savedMatrix2.getValues(savedValue);

        int width = ImageViewWidth; // ImageView width
        int height = ImageViewHeight; // ImageView height
        int imageWidth = mImageData.getOrgPreviewWidth(); // ImageData width
        int imageHeight = mImageData.getOrgPreviewHeight();  // ImageData height

        int scaleWidth = (int)(imageWidth * value[Matrix.MSCALE_X]);
        int scaleHeight = (int)(imageHeight * value[Matrix.MSCALE_Y]);

        // Keeps MTRANS_X in [width - scaleWidth, 0] so the image covers the view. For example a
        // view 800 wide and an image scaled to 1200 allow -400..0. When the image is narrower than
        // the view the lower bound is positive, so the result is 0.
        if (value[Matrix.MTRANS_X] < width - scaleWidth) {
            value[Matrix.MTRANS_X] = width - scaleWidth;
        }

        if (value[Matrix.MTRANS_Y] < height - scaleHeight) {
            value[Matrix.MTRANS_Y] = height - scaleHeight;
        }

        if (value[Matrix.MTRANS_X] > 0) {
            value[Matrix.MTRANS_X] = 0;
        }

        if (value[Matrix.MTRANS_Y] > 0) {
            value[Matrix.MTRANS_Y] = 0;
        }

        if (value[Matrix.MSCALE_X] > 3.0f || value[Matrix.MSCALE_Y] > 3.0f) {
            value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X];
            value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
            value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
            value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
        }

        // For an image larger than the view, zooming out until both sides fit snaps the scale to
        // fit. The width is used unless the image is taller than wide. For example 1600x1200 in
        // 800x600 gives 0.5, which is 800x600. The checks after that switch to the other side if
        // the first choice still overflows.
        if ((imageWidth > width) || (imageHeight > height)) {
            if ((scaleWidth < width) && (scaleHeight < height)) {
                int target = 0; // 0 : width, 1 : height
                if (imageWidth < imageHeight) {
                    target = 1;
                }

                if (target == 0) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / (float) imageWidth;
                }

                if (target == 1) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / (float) imageHeight;
                }

                scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
                scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

                if (scaleWidth > width) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / (float) imageWidth;
                }
                if (scaleHeight > height) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / (float) imageHeight;
                }
            }
        } else {
            // An image that already fits is never shown below 1:1.
            if (value[Matrix.MSCALE_X] < 1.0f)
                value[Matrix.MSCALE_X] = 1.0f;
            if (value[Matrix.MSCALE_Y] < 1.0f)
                value[Matrix.MSCALE_Y] = 1.0f;
        }

        scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
        scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

        mImageData.setZoomScaleFromOriginal(value[Matrix.MSCALE_X]);

        // Recorded before centring, so sx and sy are 0 whenever that side is smaller than the
        // view. dx and dy are inclusive ends, hence the -1.
        float sx = Math.abs(value[Matrix.MTRANS_X]);
        float sy = Math.abs(value[Matrix.MTRANS_Y]);
        float dx = sx + (scaleWidth - 1);
        float dy = sy + (scaleHeight - 1);

        mImageData.setPosFromOriginal(sx, sy, dx, dy);
        mImageData.setPreviewSize(scaleWidth, scaleHeight);

        int w = width;
        int h = height;

        // A side narrower than the view is centred, and the frame shrinks to the image size.
        if (scaleWidth < width) {
            w = scaleWidth;
            value[Matrix.MTRANS_X] = width / 2.0f - scaleWidth / 2.0f;
            if (value[Matrix.MTRANS_X] < 1) {
                value[Matrix.MTRANS_X] = 0;
            }
        }

        if (scaleHeight < height) {
            h = scaleHeight;
            value[Matrix.MTRANS_Y] = height / 2.0f - scaleHeight / 2.0f;
        }

        mFrame.setParams(w, h);
        mRoot.invalidateFrameViewHandler.sendMessage(mRoot.invalidateFrameViewHandler.obtainMessage());

        matrix.setValues(value);
        savedMatrix2.set(matrix);
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Only pointers 0 and 1 are used. Any further fingers are ignored.
        return FloatMath.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void ColorFilterTouch(View v, MotionEvent event) {
    }

    /** @def Touch */
    public void ScaleTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // At a view width of 792, touch coordinates get a fixed shift before they are tested
        // against mScaleRectTmp.
        if (mImageData.getViewWidth() == 792) {
            x -= 244;
            y -= 49;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mScaleFlag = false;
                mZoomMode = 0;
            break;
            case MotionEvent.ACTION_DOWN:
                int ix = mRotateIconWidth / 2;
                int iy = mRotateIconHeight / 2;
                // Each corner handle is hit within half the icon size plus 30 px on each side.
                // Types 0..3 are top-left, top-right, bottom-left and bottom-right. On a small
                // rect the boxes can overlap, and the first match in this order wins.
                if (x > (mScaleRectTmp.left - (ix + 30)) && x < (mScaleRectTmp.left + (ix + 30)) && y > (mScaleRectTmp.top - (iy + 30))
                        && y < (mScaleRectTmp.top + (iy + 30))) {
                    mScaleType = 0;
                    mScaleFlag = true;
                } else if (x > (mScaleRectTmp.right - (ix + 30)) && x < (mScaleRectTmp.right + (ix + 30))
                        && y > (mScaleRectTmp.top - (iy + 30)) && y < (mScaleRectTmp.top + (iy + 30))) {
                    mScaleType = 1;
                    mScaleFlag = true;
                } else if (x > (mScaleRectTmp.left - (ix + 30)) && x < (mScaleRectTmp.left + (ix + 30))
                        && y > (mScaleRectTmp.bottom - (iy + 30)) && y < (mScaleRectTmp.bottom + (iy + 30))) {
                    mScaleType = 2;
                    mScaleFlag = true;
                } else if (x > (mScaleRectTmp.right - (ix + 30)) && x < (mScaleRectTmp.right + (ix + 30))
                        && y > (mScaleRectTmp.bottom - (iy + 30)) && y < (mScaleRectTmp.bottom + (iy + 30))) {
                    mScaleType = 3;
                    mScaleFlag = true;
                } else {
                    mScaleFlag = false;
                }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mZoomMode = 2;
                    }
                }
            break;
            case MotionEvent.ACTION_MOVE:
                float sx = 0;
                float sy = 0;
                // Moves are ignored while the rect is under 2 px on either side.
                if (mScaleRectTmp.right - mScaleRectTmp.left < 2 || mScaleRectTmp.bottom - mScaleRectTmp.top < 2) {
                    return;
                }
                // sx and sy are how far the finger has moved inward from the grabbed corner. For
                // example, with mScaleRect at 200x100 and sx=40, sy=10, the remaining lengths are
                // 160 and 90. Since 160 > 90 the scale is 160/200 = 0.8.
                if (mScaleFlag) {
                    if (mScaleType == 0) {
                        sx = x - mScaleRectTmp.left;
                        sy = y - mScaleRectTmp.top;
                    } else if (mScaleType == 1) {
                        sx = mScaleRectTmp.right - x;
                        sy = y - mScaleRectTmp.top;
                    } else if (mScaleType == 2) {
                        sx = x - mScaleRectTmp.left;
                        sy = mScaleRectTmp.bottom - y;
                    } else if (mScaleType == 3) {
                        sx = mScaleRectTmp.right - x;
                        sy = mScaleRectTmp.bottom - y;
                    }

                    float ir = mScaleRect.right - mScaleRect.left;
                    float ib = mScaleRect.bottom - mScaleRect.top;
                    float rt = ir - sx;
                    float bt = ib - sy;

                    if (rt > bt) {
                        mScaleValue = rt / ir;
                    } else {
                        mScaleValue = bt / ib;
                    }
                } else {
                    if (mZoomMode == 2 && event.getPointerCount() >= 2) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // oldDist advances on every move, so the stored value is the ratio
                            // against the previous move.
                            mScaleValue = (newDist / oldDist);
                        }
                        oldDist = newDist;
                    }
                }
                mFrame.invalidate();
            break;
        }
        // setScale is called for every action, including down and up.
        mImageData.setScale(mScaleValue);
        invalidate();
    }

    private boolean checkCropBoundary(RectF inputRect, Matrix matrix, int editType, RectF selRect) {

        // Rects under 2 px on either side always fail.
        if ((inputRect.bottom - inputRect.top < 2) || (inputRect.right - inputRect.left < 2)) {
            return false;
        }

        // map the rect's corners through the matrix
        float[] src = {
                inputRect.left, inputRect.top, inputRect.right, inputRect.top, inputRect.left, inputRect.bottom, inputRect.right,
                inputRect.bottom
        };

        float[] dst = {
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // The four corners are mapped, and their axis-aligned bounds are tested, so a rotated rect
        // is judged by its enclosing box.
        matrix.mapPoints(dst, src);

        float dst_lt_rb[] = new float[4]; // left top, right bottom
        dst_lt_rb[0] = dst[0]; // left
        dst_lt_rb[1] = dst[1]; // top
        dst_lt_rb[2] = dst[0]; // right
        dst_lt_rb[3] = dst[1]; // bottom

        int pos_dst_lt_rb[] = new int[4]; // left top, right bottom

        for (int i = 0; i <= 6; i += 2) {
            if (dst_lt_rb[0] >= dst[i]) {
                dst_lt_rb[0] = dst[i]; // left
                pos_dst_lt_rb[0] = i;
            }
            if (dst_lt_rb[2] <= dst[i]) {
                dst_lt_rb[2] = dst[i]; // right
                pos_dst_lt_rb[2] = i;
            }
            if (dst_lt_rb[1] >= dst[i + 1]) {
                dst_lt_rb[1] = dst[i + 1]; // top
                pos_dst_lt_rb[1] = i + 1;
            }
            if (dst_lt_rb[3] <= dst[i + 1]) {
                dst_lt_rb[3] = dst[i + 1]; // bottom
                pos_dst_lt_rb[3] = i + 1;
            }
        }

        // editType 1 tests against the tool preview area, and any other value against the original
        // preview area. Left and top may touch the padding edge, but right and bottom must stay
        // strictly inside padding plus size.
        switch (editType) {
            case 1:
                if ((dst_lt_rb[0] < mImageData.getToolPaddingX())) {
                    return false;
                }
                if ((dst_lt_rb[1] < mImageData.getToolPaddingY())) {
                    return false;
                }
                if ((dst_lt_rb[2] >= mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth())) {
                    return false;
                }
                if ((dst_lt_rb[3] >= mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight())) {
                    return false;
                }
            break;
            default:
                if (dst_lt_rb[0] < mImageData.getOrgPaddingX()) {
                    return false;
                }
                if (dst_lt_rb[1] < mImageData.getOrgPaddingY()) {
                    return false;
                }
                if (dst_lt_rb[2] >= mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth()) {
                    return false;
                }
                if (dst_lt_rb[3] >= mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight()) {
                    return false;
                }
            break;
        }

        return true;
    }

    /**
     * Same test as the overload above, without tracking which corner gave each bound.
     */
    private boolean checkCropBoundary(RectF inputRect, Matrix matrix, int editType) {

        if ((inputRect.bottom - inputRect.top < 2) || (inputRect.right - inputRect.left < 2)) {
            return false;
        }

        // map the rect's corners through the matrix
        float[] src = {
                inputRect.left, inputRect.top, inputRect.right, inputRect.top, inputRect.left, inputRect.bottom, inputRect.right,
                inputRect.bottom
        };

        float[] dst = {
                0, 0, 0, 0, 0, 0, 0, 0
        };

        matrix.mapPoints(dst, src);

        float dst_lt_rb[] = new float[4]; // left top, right bottom
        dst_lt_rb[0] = dst[0]; // left
        dst_lt_rb[1] = dst[1]; // top
        dst_lt_rb[2] = dst[0]; // right
        dst_lt_rb[3] = dst[1]; // bottom

        for (int i = 0; i <= 6; i += 2) {
            if (dst_lt_rb[0] >= dst[i]) {
                dst_lt_rb[0] = dst[i]; // left
            }
            if (dst_lt_rb[2] <= dst[i]) {
                dst_lt_rb[2] = dst[i]; // right
            }
            if (dst_lt_rb[1] >= dst[i + 1]) {
                dst_lt_rb[1] = dst[i + 1]; // top
            }
            if (dst_lt_rb[3] <= dst[i + 1]) {
                dst_lt_rb[3] = dst[i + 1]; // bottom
            }
        }

        switch (editType) {
            case 1:
                if (dst_lt_rb[0] < mImageData.getToolPaddingX()) {
                    return false;
                }
                if (dst_lt_rb[1] < mImageData.getToolPaddingY()) {
                    return false;
                }
                if (dst_lt_rb[2] >= mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth()) {
                    return false;
                }
                if (dst_lt_rb[3] >= mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight()) {
                    return false;
                }
            break;
            default:
                if (dst_lt_rb[0] < mImageData.getOrgPaddingX()) {
                    return false;
                }
                if (dst_lt_rb[1] < mImageData.getOrgPaddingY()) {
                    return false;
                }
                if (dst_lt_rb[2] >= mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth()) {
                    return false;
                }
                if (dst_lt_rb[3] >= mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight()) {
                    return false;
                }
            break;
        }

        return true;
    }
}
