package com.sec.android.mimage.photoeditor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch handling for a crop frame: mFrameRect is kept in the frame's own axes and mFrameMatrix
 * maps it onto the view, while mImageData supplies the preview bounds the mapped frame has to stay
 * inside.
 */
class SelectRegionView extends ImageView {
    private Matrix mFrameMatrix = new Matrix();
    private Matrix mCropFrameMatrix = new Matrix();
    private RectF mFrameRect = null;
    private ImageData mImageData = null;
    private float mTouchedX, mTouchedY;
    private float mFrameStartAngle, mFrameEndAngle;
    private boolean mFrameRotateFlag;
    /**
     * Handle codes: 0 none, 1 top, 2 right, 3 bottom, 4 left, 5 left-top, 6 left-bottom, 7
     * right-bottom. The right-top corner is the rotate handle, not a resize handle.
     */
    private int mFrameResizeFlag;
    private boolean mFrameMoveFlag;
    /**
     * Degrees. Drag vectors are rotated by -curAngle to bring them into the frame's unrotated
     * axes.
     */
    private float curAngle;
    private int ImageViewWidth;
    private int ImageViewHeight;
    private int mActivityWidth;
    private int mActivityHeight;
    private int mRotateIconWidth;
    private int mRotateIconHeight;


    /**
     * Returns the vector from the new point back to where the line old->new meets the preview edge
     * picked by dir (0 left, 1 right, 2 top, 3 bottom), one pixel inside that edge.
     */
    public Point calcDistance(int oldx, int oldy, int newx, int newy,
                               int dir) {
        Log.i("PhotoEditor SelectRegionView", "calcDistance = " + dir);
        Point p = new Point();

        // Both deltas are used as divisors below, so a point that moved only horizontally or only
        // vertically gets a zero offset instead of a division by zero.
        if (newx == oldx || oldy == newy)
            return p;

        switch (dir) {
            case 0:
                int x0 = mImageData.getOrgPaddingX() + 1;
                int y0 = ((newy - oldy) / (newx - oldx)) * (x0 - oldx) + oldy;
                // If the crossing with the vertical edge falls outside the preview's height, the
                // top or bottom edge is used instead, depending on which side the new point lies.
                if ((y0 < mImageData.getOrgPaddingY())
                        || (y0 > mImageData.getOrgPaddingY()
                        + mImageData.getOrgPreviewHeight())) {
                    if (newy < mImageData.getOrgPaddingY()) {
                        y0 = mImageData.getOrgPaddingY() + 1;
                        x0 = ((newx - oldx) / (newy - oldy)) * (y0 - oldy)
                                + oldx;
                    } else {
                        y0 = mImageData.getOrgPaddingY()
                                + mImageData.getOrgPreviewHeight() - 1;
                        x0 = ((newx - oldx) / (newy - oldy)) * (y0 - oldy)
                                + oldx;
                    }
                }
                // The caller uses only this vector's length, or its rotated form, to pull the
                // frame back.
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;

            case 1:
                x0 = mImageData.getOrgPaddingX()
                        + mImageData.getOrgPreviewWidth() - 1;
                y0 = ((newy - oldy) / (newx - oldx)) * (x0 - oldx) + oldy;
                if ((y0 < mImageData.getOrgPaddingY())
                        || (y0 > mImageData.getOrgPaddingY()
                        + mImageData.getOrgPreviewHeight())) {
                    if (newy < mImageData.getOrgPaddingY()) {
                        y0 = mImageData.getOrgPaddingY() + 1;
                        x0 = ((newx - oldx) / (newy - oldy)) * (y0 - oldy)
                                + oldx;
                    } else {
                        y0 = mImageData.getOrgPaddingY()
                                + mImageData.getOrgPreviewHeight() - 1;
                        x0 = ((newx - oldx) / (newy - oldy)) * (y0 - oldy)
                                + oldx;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;

            case 2:
                y0 = mImageData.getOrgPaddingY() + 1;
                x0 = ((newx - oldx) / (newy - oldy)) * (y0 - oldy) + oldx;
                if ((x0 < mImageData.getOrgPaddingX())
                        || (x0 > mImageData.getOrgPaddingX()
                        + mImageData.getOrgPreviewWidth())) {
                    if (newx < mImageData.getOrgPaddingX()) {
                        x0 = mImageData.getOrgPaddingX() + 1;
                        y0 = ((newy - oldy) / (newx - oldx)) * (x0 - oldx)
                                + oldy;
                    } else {
                        x0 = mImageData.getOrgPaddingX()
                                + mImageData.getOrgPreviewWidth() - 1;
                        y0 = ((newy - oldy) / (newx - oldx)) * (x0 - oldx)
                                + oldy;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;

            case 3:
                y0 = mImageData.getOrgPaddingY()
                        + mImageData.getOrgPreviewHeight() - 1;
                x0 = ((newx - oldx) / (newy - oldy)) * (y0 - oldy) + oldx;
                if ((x0 < mImageData.getOrgPaddingX())
                        || (x0 > mImageData.getOrgPaddingX()
                        + mImageData.getOrgPreviewWidth())) {
                    if (newx < mImageData.getOrgPaddingX()) {
                        x0 = mImageData.getOrgPaddingX() + 1;
                        y0 = ((newy - oldy) / (newx - oldx)) * (x0 - oldx)
                                + oldy;
                    } else {
                        x0 = mImageData.getOrgPaddingX()
                                + mImageData.getOrgPreviewWidth() - 1;
                        y0 = ((newy - oldy) / (newx - oldx)) * (x0 - oldx)
                                + oldy;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;
        }
        return p;
    }

    /**
     * Maps the candidate rect mRect and the current rect mOrgRect through mScaleMatrix. If any
     * mapped candidate corner leaves the preview, the edge or corner named by mResizeFlag is
     * pulled back by the largest overshoot. Returns true only when the bounding box of the result
     * lies inside the preview. mRect is changed in place even when false is returned.
     */
    private boolean newCheckCropBoundary(RectF mOrgRect,
                                         RectF mRect, Matrix mScaleMatrix, int mResizeFlag) {
        float mOrgCoord[] = null;
        float mCoord[] = null;
        float mNewCoord[] = null;
        float mCoordBackup[] = null;
        int mRect_i[] = null;
        int mOrgRect_i[] = null;
        boolean flag = false;
        int max_diff = 0;
        int temp_diff = 0;
        int max_index = 0;
        int mShortDistance = 0;
        boolean mCheckFlag = false;
        Point t[] = new Point[4];

        // Rects with a width or height under 2 are rejected before any mapping.
        if ((mRect.bottom - mRect.top < 2) || (mRect.right - mRect.left < 2))
            return false;

        // Corner order is left-top, right-top, left-bottom, right-bottom as x,y pairs. It matches
        // the order used in CropFilterTouch.
        mOrgCoord = new float[]{
                mRect.left, mRect.top,
                mRect.right, mRect.top,
                mRect.left, mRect.bottom,
                mRect.right, mRect.bottom
        };
        mCoord = new float[]{0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f
        };
        mRect_i = new int[8]; //for integer

        mCoordBackup = new float[]{
                mOrgRect.left, mOrgRect.top,
                mOrgRect.right, mOrgRect.top,
                mOrgRect.left, mOrgRect.bottom,
                mOrgRect.right, mOrgRect.bottom
        };
        mNewCoord = new float[]{0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f
        };
        mOrgRect_i = new int[8]; //for integer

        mScaleMatrix.mapPoints(mCoord, mOrgCoord);
        mScaleMatrix.mapPoints(mNewCoord, mCoordBackup);

        for (int i = 0; i < 8; i++) {
            // Adding 0.5 and then casting rounds half up for non-negative values, e.g. 10.5 -> 11
            // and 10.4 -> 10. Negative values truncate toward zero, e.g. -0.7 -> 0.
            mRect_i[i] = (int) (mCoord[i] + 0.5);
            mOrgRect_i[i] = (int) (mNewCoord[i] + 0.5);
        }

        // The left edge is tested first, so a corner past both the left and the top edge is
        // measured only against the left edge.
        for (int i = 0; i <= 6; i = i + 2) {
            t[i / 2] = new Point();
            //old_x, old_y, new_x, new_y
            if (mRect_i[i] < mImageData.getOrgPaddingX()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        0);
                mCheckFlag = true;
            } else if (mRect_i[i] >= mImageData.getOrgPaddingX()
                    + mImageData.getOrgPreviewWidth()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        1);
                mCheckFlag = true;
            } else if (mRect_i[i + 1] < mImageData.getOrgPaddingY()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        2);
                mCheckFlag = true;
            } else if (mRect_i[i + 1] >= mImageData.getOrgPaddingY()
                    + mImageData.getOrgPreviewHeight()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        3);
                mCheckFlag = true;
            } else {
                t[i / 2].x = 0;
                t[i / 2].y = 0;
            }
        }
        // No corner is outside, so the candidate is accepted unchanged.
        if (mCheckFlag == false)
            return true;

        max_diff = 0;
        max_index = 0;
        //find max offset
        for (int i = 0; i < 4; i++) {
            // Squared lengths are compared, so no sqrt is needed. On a tie the lower corner index
            // wins.
            temp_diff = t[i].x * t[i].x + t[i].y * t[i].y;
            if (max_diff < temp_diff) {
                max_diff = temp_diff;
                max_index = i;
            }
        }
        //start find shortdistance
        Matrix mat = new Matrix();
        mat.reset();
        // Rotating the overshoot into the frame's axes lets corner drags (5-7) correct two edges
        // at once. Edge drags (1-4) use only its length.
        mat.postRotate(-curAngle, 0, 0);

        float[] dst = {
                t[max_index].x,
                t[max_index].y
        }; //input vector

        float[] score = {0, 0};

        mat.mapPoints(score, dst);

        // Example: an overshoot of (3,4) gives 5, so an edge moves inward by 5.
        mShortDistance = (int) Math.sqrt(t[max_index].x * t[max_index].x +
                t[max_index].y * t[max_index].y);

        switch (mResizeFlag) {
            case 1:
                mRect.top = mRect.top + mShortDistance;
                break;

            case 2:
                mRect.right = mRect.right - mShortDistance;
                break;

            case 3:
                mRect.bottom = mRect.bottom - mShortDistance;
                break;

            case 4:
                mRect.left = mRect.left + mShortDistance;
                break;

            case 5:
                mRect.left = mRect.left + score[0];
                mRect.top = mRect.top + score[1];
                break;

            case 6:
                mRect.left = mRect.left + score[0];
                mRect.bottom = mRect.bottom + score[1];
                break;

            case 7:
                mRect.right = mRect.right + score[0];
                mRect.bottom = mRect.bottom + score[1];
                break;
        }

        float[] Coord = {mRect.left,
                mRect.top,
                mRect.right,
                mRect.top,
                mRect.left,
                mRect.bottom,
                mRect.right,
                mRect.bottom
        };

        float[] dstConorResult = {
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
        };

        // Re-maps after the correction. The bounding box must lie within [padding, padding+size)
        // on both axes.
        mScaleMatrix.mapPoints(dstConorResult, Coord);

        float[] maxx = {
                dstConorResult[0], dstConorResult[1],
                dstConorResult[0], dstConorResult[1]
        };

        for (int i = 0; i <= 6; i = i + 2) {
            if (maxx[0] >= dstConorResult[i])
                maxx[0] = dstConorResult[i];
            if (maxx[2] <= dstConorResult[i])
                maxx[2] = dstConorResult[i];
            if (maxx[1] >= dstConorResult[i + 1])
                maxx[1] = dstConorResult[i + 1];
            if (maxx[3] <= dstConorResult[i + 1])
                maxx[3] = dstConorResult[i + 1];
        }

        if (maxx[0] < mImageData.getOrgPaddingX()
                || maxx[1] < mImageData.getOrgPaddingY()
                || maxx[2] >= mImageData.getOrgPaddingX()
                + mImageData.getOrgPreviewWidth()
                || maxx[3] >= mImageData.getOrgPaddingY()
                + mImageData.getOrgPreviewHeight()) {
            flag = false;
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * On down, picks the rotate handle, a resize handle or a move. Move applies the chosen action
     * and up clears it. Events outside the image bounds are ignored entirely, including ACTION_UP.
     */
    public void CropFilterTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        RectF frameRectTemp;         // temp Rect for frame drawing
        float[] mCoord;
        float[] mWriteCoordDummy;
        float[] maxx;
        float tleft, tright, ttop, tbottom;
        Matrix matrixTemp = new Matrix();
        float left_top_x, left_top_y, right_top_x, right_top_y, left_bottom_x, left_bottom_y, right_bottom_x, right_bottom_y;
        float left_center_x, left_center_y, top_center_x, top_center_y;
        float right_center_x, right_center_y, bottom_center_x, bottom_center_y;

        // Shifts the event into view coordinates, with the view centred in the activity. Example:
        // activity width 1080 and view width 1000 give an offset of 40.
        x -= ((mActivityWidth - ImageViewWidth) / 2);
        y -= ((mActivityHeight - ImageViewHeight) / 2);

        ttop = mImageData.getPaddingY();
        tleft = mImageData.getPaddingX();
        tright = tleft + mImageData.getWidth();
        tbottom = ttop + mImageData.getHeight();

        frameRectTemp = new RectF();

        matrixTemp.reset();

        // The comparisons are strict, so a touch exactly on the image border is ignored.
        if (ttop < y && tbottom > y && tleft < x && tright > x) {
            mCoord = new float[]{
                    mFrameRect.left, mFrameRect.top,
                    mFrameRect.right, mFrameRect.top,
                    mFrameRect.left, mFrameRect.bottom,
                    mFrameRect.right, mFrameRect.bottom
            };
            mWriteCoordDummy = new float[]{0.0f, 0.0f,
                    0.0f, 0.0f,
                    0.0f, 0.0f,
                    0.0f, 0.0f
            };

            // The mapped corners include rotation, so frameRectTemp is the axis-aligned box around
            // the rotated frame.
            mFrameMatrix.mapPoints(mWriteCoordDummy, mCoord);

            maxx = new float[]{mWriteCoordDummy[0], mWriteCoordDummy[1],
                    mWriteCoordDummy[0], mWriteCoordDummy[1]
            };

            // Starts at 2 because maxx is seeded from the first corner.
            for (int i = 2; i <= 6; i = i + 2) {
                if (maxx[0] >= mWriteCoordDummy[i])
                    maxx[0] = mWriteCoordDummy[i];
                if (maxx[2] <= mWriteCoordDummy[i])
                    maxx[2] = mWriteCoordDummy[i];
                if (maxx[1] >= mWriteCoordDummy[i + 1])
                    maxx[1] = mWriteCoordDummy[i + 1];
                if (maxx[3] <= mWriteCoordDummy[i + 1])
                    maxx[3] = mWriteCoordDummy[i + 1];
            }

            frameRectTemp.set(maxx[0], maxx[1], maxx[2], maxx[3]);

            left_top_x = mWriteCoordDummy[0];
            left_top_y = mWriteCoordDummy[1];
            right_top_x = mWriteCoordDummy[2];
            right_top_y = mWriteCoordDummy[3];
            left_bottom_x = mWriteCoordDummy[4];
            left_bottom_y = mWriteCoordDummy[5];
            right_bottom_x = mWriteCoordDummy[6];
            right_bottom_y = mWriteCoordDummy[7];
            top_center_x = (left_top_x + right_top_x) / 2;
            top_center_y = (left_top_y + right_top_y) / 2;
            bottom_center_x = (left_bottom_x + right_bottom_x) / 2;
            bottom_center_y = (left_bottom_y + right_bottom_y) / 2;
            left_center_x = (left_top_x + left_bottom_x) / 2;
            left_center_y = (left_top_y + left_bottom_y) / 2;
            right_center_x = (right_top_x + right_bottom_x) / 2;
            right_center_y = (right_top_y + right_bottom_y) / 2;

            // Hit tests run in order: rotate, corners, edge midpoints, then interior. Where
            // handles overlap on a small frame, the earlier test wins. Each hit box is half the
            // icon size plus 20 px on every side; a 40x40 icon gives ±40.
            if (event.getAction() == MotionEvent.ACTION_DOWN)    // down
            {
                int w = mRotateIconWidth / 2;
                int h = mRotateIconHeight / 2;
                mTouchedX = x;
                mTouchedY = y;

                if (x > right_top_x - (w + 20) && x < right_top_x + (w + 20) && y > right_top_y - (h + 20) && y < right_top_y + (h + 20)) {
                    mFrameRotateFlag = true;

                    // atan2 gives degrees in (-180,180], which are shifted into [0,360). Start and
                    // end are equal on down, so rotation begins at zero.
                    mFrameStartAngle = (float) (180 * Math.atan2(y - frameRectTemp.centerY(), x - frameRectTemp.centerX()) / Math.PI);
                    mFrameEndAngle = (float) (180 * Math.atan2(y - frameRectTemp.centerY(), x - frameRectTemp.centerX()) / Math.PI);
                    if (mFrameStartAngle < 0)
                        mFrameStartAngle = mFrameStartAngle + 360.0f;
                    if (mFrameStartAngle > 360.0f)
                        mFrameStartAngle = mFrameStartAngle - 360.0f;

                    if (mFrameEndAngle < 0)
                        mFrameEndAngle = mFrameEndAngle + 360.0f;
                    if (mFrameEndAngle > 360.0f)
                        mFrameEndAngle = mFrameEndAngle - 360.0f;

                } else if (x > left_top_x - (w + 20) && x < left_top_x + (w + 20) && y > left_top_y - (h + 20) && y < left_top_y + (h + 20)) {
                    mFrameResizeFlag = 5;
                } else if (x > left_bottom_x - (w + 20) && x < left_bottom_x + (w + 20) && y > left_bottom_y - (h + 20) && y < left_bottom_y + (h + 20)) {
                    mFrameResizeFlag = 6;
                } else if (x > right_bottom_x - (w + 20) && x < right_bottom_x + (w + 20) && y > right_bottom_y - (h + 20) && y < right_bottom_y + (h + 20)) {
                    mFrameResizeFlag = 7;
                } else if (x > top_center_x - (w + 20) && x < top_center_x + (w + 20) && y > top_center_y - (h + 20) && y < top_center_y + (h + 20)) {
                    mFrameResizeFlag = 1;
                } else if (x > right_center_x - (w + 20) && x < right_center_x + (w + 20) && y > right_center_y - (h + 20) && y < right_center_y + (h + 20)) {
                    mFrameResizeFlag = 2;
                } else if (x > bottom_center_x - (w + 20) && x < bottom_center_x + (w + 20) && y > bottom_center_y - (h + 20) && y < bottom_center_y + (h + 20)) {
                    mFrameResizeFlag = 3;
                } else if (x > left_center_x - (w + 20) && x < left_center_x + (w + 20) && y > left_center_y - (h + 20) && y < left_center_y + (h + 20)) {
                    mFrameResizeFlag = 4;
                } else if (frameRectTemp.contains(x, y)) {
                    mFrameMoveFlag = true;
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float diffX;
                float diffY;

                if (mFrameRotateFlag) {
                    mFrameEndAngle = (float) (180 * Math.atan2(y - frameRectTemp.centerY(), x - frameRectTemp.centerX()) / Math.PI);
                    if (mFrameEndAngle < 0)
                        mFrameEndAngle = mFrameEndAngle + 360.0f;
                    if (mFrameEndAngle > 360.0f)
                        mFrameEndAngle = mFrameEndAngle - 360.0f;

                } else if (mFrameResizeFlag > 0) {
                    RectF tempRect = new RectF();
                    float ax = 0;
                    float ay = 0;
                    float bx = 0;
                    float by = 0;
                    float checker = 0;

                    Matrix mat = new Matrix();
                    mat.reset();
                    mat.postRotate(-curAngle, 0, 0);
                    // The delta is previous minus current, the opposite sign to the move branch
                    // below. That is why the corner cases subtract score.
                    diffX = mTouchedX - x;
                    diffY = mTouchedY - y;
                    float[] dst = {diffX,
                            diffY
                    }; //input vector
                    float[] score = {0, 0};

                    mat.mapPoints(score, dst);

                    // Moves under 5 px on both axes are dropped without updating mTouchedX/Y, so
                    // small moves add up until the threshold is crossed.
                    if (Math.abs(diffX) < 5 && Math.abs(diffY) < 5) {
                        return;
                    }
                    // edge midpoints perpendicular to the dragged edge decide the drag direction
                    switch (mFrameResizeFlag) {
                        case 1:
                        case 3:
                            ax = top_center_x;
                            ay = top_center_y;
                            bx = bottom_center_x;
                            by = bottom_center_y;
                            break;
                        case 2:
                        case 4:
                            ax = left_center_x;
                            ay = left_center_y;
                            bx = right_center_x;
                            by = right_center_y;
                            break;
                    }

                    double dist_resize = (Math.sqrt((diffX) * (diffX) + (diffY) * (diffY)));

                    // The sign of checker tells which way the drag runs along the line between the
                    // two opposite midpoints, using the dominant axis of that line. For top (1), a
                    // positive value means the finger moved down, so top increases. dist_resize is
                    // the full drag length, not its projection.
                    if (Math.abs(ax - bx) > Math.abs(ay - by))
                        checker = (ax - bx) * (diffX);
                    else
                        checker = (ay - by) * (diffY);

                    tempRect.set(mFrameRect);

                    switch (mFrameResizeFlag) {
                        case 1:

                            if (checker > 0) {
                                // Shrinking keeps at least 60 between opposite edges. Growing is
                                // limited only by newCheckCropBoundary.
                                if (tempRect.top + dist_resize < tempRect.bottom - 60) {
                                    tempRect.top = (float) (tempRect.top + dist_resize);
                                }
                            } else {
                                tempRect.top = (float) (tempRect.top - dist_resize);
                            }
                            break;

                        case 2:
                            if (checker > 0) {
                                tempRect.right = (float) (tempRect.right + dist_resize);
                            } else {

                                if (tempRect.right - dist_resize > tempRect.left + 60) {
                                    tempRect.right = (float) (tempRect.right - dist_resize);
                                }
                            }
                            break;

                        case 3:
                            if (checker > 0) {
                                tempRect.bottom = (float) (tempRect.bottom + dist_resize);
                            } else {

                                if (tempRect.bottom - dist_resize > tempRect.top + 60) {
                                    tempRect.bottom = (float) (tempRect.bottom - dist_resize);

                                }
                            }
                            break;

                        case 4:
                            if (checker > 0) {
                                if (tempRect.left + dist_resize < tempRect.right - 60) {
                                    tempRect.left = (float) (tempRect.left + dist_resize);
                                }
                            } else {
                                tempRect.left = (float) (tempRect.left - dist_resize);
                            }
                            // Only the left edge (case 4) is clamped at 0 here.
                            if (tempRect.left < 0)
                                tempRect.left = 0;
                            break;

                        case 5:
                            // Corner drags use the unrotated vector score, so each axis moves only
                            // its own edge, and each is checked separately against the 60 minimum.
                            if (tempRect.left - score[0] < tempRect.right - 60) {
                                tempRect.left = tempRect.left - score[0];
                            }
                            if (tempRect.top - score[1] < tempRect.bottom - 60) {
                                tempRect.top = tempRect.top - score[1];
                            }
                            break;

                        case 6:
                            if (tempRect.left - score[0] < tempRect.right - 60) {
                                tempRect.left = tempRect.left - score[0];
                            }
                            if (tempRect.bottom - score[1] > tempRect.top + 60) {
                                tempRect.bottom = tempRect.bottom - score[1];
                            }
                            break;

                        case 7:
                            if (tempRect.right - score[0] > tempRect.left + 60) {
                                tempRect.right = tempRect.right - score[0];
                            }
                            if (tempRect.bottom - score[1] > tempRect.top + 60) {
                                tempRect.bottom = tempRect.bottom - score[1];
                            }
                            break;
                    }

                    // tempRect may be trimmed by the check and is copied only when accepted. The
                    // touch point advances regardless, so a rejected drag distance is not
                    // replayed.
                    if (newCheckCropBoundary(mFrameRect, tempRect, mFrameMatrix, mFrameResizeFlag)) {
                        mFrameRect.set(tempRect);
                    }

                    mTouchedX = x;
                    mTouchedY = y;

                } else if (mFrameMoveFlag) {
                    diffX = x - mTouchedX;
                    diffY = y - mTouchedY;

                    // Clamps the translation so the pre-move bounding box stays inside the
                    // preview, with right and bottom held on the last pixel inside. Example:
                    // padding 10, maxx[0] 15 and diffX -8 give diffX -5.
                    if (maxx[0] + diffX < mImageData.getOrgPaddingX())
                        diffX = mImageData.getOrgPaddingX() - maxx[0];
                    if (maxx[1] + diffY < mImageData.getOrgPaddingY())
                        diffY = mImageData.getOrgPaddingY() - maxx[1];
                    if (maxx[2] + diffX >= mImageData.getOrgPaddingX()
                            + mImageData.getOrgPreviewWidth())
                        diffX = mImageData.getOrgPaddingX()
                                + mImageData.getOrgPreviewWidth() - 1 - maxx[2];
                    if (maxx[3] + diffY >= mImageData.getOrgPaddingY()
                            + mImageData.getOrgPreviewHeight())
                        diffY = mImageData.getOrgPaddingY()
                                + mImageData.getOrgPreviewHeight() - 1 - maxx[3];

                    // Both matrices get the same translation so they stay in step.
                    mFrameMatrix.postTranslate(diffX, diffY);
                    mCropFrameMatrix.postTranslate(diffX, diffY);

                    mTouchedX = x;
                    mTouchedY = y;
                }

                invalidate();

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Clears every mode; the next down picks again.
                mFrameRotateFlag = false;
                mFrameResizeFlag = 0;
                mFrameMoveFlag = false;
            }
        }
    }
}
