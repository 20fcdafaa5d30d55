package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that handles touches for the selection tool: erasing into the mask and moving,
 * resizing or rotating the tool frame.
 */
class SelectRegionView extends ImageView {

    private float mTouchedX, mTouchedY;
    private ImageData  mImageData = null;
    private EditorFilter mFilter = null;

    private Matrix mCopyToFrameMatrix = new Matrix();
    public ObjectSelFilter mObjectSelFilter = null;

    private RectF mToolImageRect = null;
    private RectF mToolFrameRect = null;

    private Matrix mToolImageMatrix = new Matrix();
    private Matrix mToolFrameMatrix = new Matrix();

    private float mToolStartAngle;
    private float mToolEndAngle;
    private boolean mToolRotateFlag = false;
    private int mToolResizeFlag = 0;
    private boolean mToolMoveFlag  = false;
    private float curToolAngle = 0.0f;
    ToolFilter mToolFilter = null;


    private int ImageViewWidth, ImageViewHeight;
    private Bitmap objBitmap = null;
    RectF frameRectTemp = new RectF();
    Point temp_p = new Point();

    Matrix objRectMatrix = new Matrix();
    Rect r = new Rect();

    private int mRotateIconWidth, mRotateIconHeight;
    private int mActivityWidth = 0, mActivityHeight = 0;


    // ******************* For Touch ******************* //

    private void ToolCopyToAnotherErase(View view, MotionEvent event)
    {
        final float x = event.getX();
        final float y = event.getY();
        float imgHeightFrom = mImageData.getPaddingY();
        float imgWidthFrom = mImageData.getPaddingX();
        float imgHeightTo = imgHeightFrom + mImageData.getHeight();
        float imgWidthTo = imgWidthFrom + mImageData.getWidth();

        temp_p.x = (int)x;
        temp_p.y = (int)y;

        // Only touches strictly inside the image area are handled, so an ACTION_UP outside it does
        // not refresh the preview mask.
        if(( (imgHeightFrom < y) && (imgHeightTo > y) && (imgWidthFrom < x) && (imgWidthTo > x))  )
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Corners in the order top-left, top-right, bottom-left, bottom-right, so pts2
                // pairs 0/1, 2/3, 4/5 and 6/7 hold them after mapping.
                float pts[] =
                { mToolImageRect.left, mToolImageRect.top, mToolImageRect.right, mToolImageRect.top, mToolImageRect.left, mToolImageRect.bottom, mToolImageRect.right, mToolImageRect.bottom };
                float pts2[] =
                { 0, 0, 0, 0, 0, 0, 0, 0 };

                mToolImageMatrix.mapPoints(pts2, pts);


                float rect[] ={0, 0, 0, 0};
                rect[0] = pts2[0];
                rect[1] = pts2[1];
                rect[2] = pts2[0];
                rect[3] = pts2[1];

                // Builds the axis-aligned bounding box of the four mapped corners, starting from
                // pair 0. Corners (10,20), (50,20), (10,60) and (50,60) give 10, 20, 50, 60.
                for (int i = 2; i <= 6; i = i + 2)
                {
                    if (rect[0] >= pts2[i])
                        rect[0] = pts2[i];

                    if (rect[2] <= pts2[i])
                        rect[2] = pts2[i];

                    if (rect[1] >= pts2[i + 1])
                        rect[1] = pts2[i + 1];

                    if (rect[3] <= pts2[i + 1])
                        rect[3] = pts2[i + 1];
                }


                frameRectTemp.set(rect[0], rect[1], rect[2], rect[3]);

                objRectMatrix.reset();

                // Rotates the mapped corners back by -curToolAngle about the bounding-box centre,
                // so pts[0..1] becomes the unrotated top-left and pts[6..7] the unrotated
                // bottom-right. This overwrites the original pts.
                objRectMatrix.postRotate(-curToolAngle,  frameRectTemp.left+frameRectTemp.width()/2, frameRectTemp.top+frameRectTemp.height()/2);

                objRectMatrix.mapPoints(pts, pts2) ;


                r.left = (int) pts[0];
                r.top = (int) pts[1];
                r.right = (int) pts[6];
                r.bottom =(int) pts[7];

            // frameRectTemp and r are fields set only on ACTION_DOWN, and ACTION_MOVE reuses them.
            // Before any DOWN, frameRectTemp is empty, and RectF.contains returns false for an
            // empty rect.
            if(frameRectTemp.contains(x, y))
                {
                    mToolFilter.setMaskBuff((int)x, (int)y, (int)curToolAngle,r);
                }

            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(frameRectTemp.contains(x, y))
                {
                    mToolFilter.setMaskBuff((int)x, (int)y, (int)curToolAngle,  r);
                }

            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Order matters: the preview mask is rebuilt before the ROI calculations, which
                // come before makeData, getObjectBitmap and the redraw.
                setPreviewMaskBuffer();
                mObjectSelFilter.calcRemainRoi();
                mObjectSelFilter.calcPreviewRoi();

                mToolFilter.makeData(mImageData.getToolsWidth(), mImageData.getToolsHeight());
                objBitmap = mToolFilter.getObjectBitmap();
                this.invalidate();
            }
        }
    }



    /**
     * Copies the mask into the preview mask over the preview ROI, nearest-neighbour and clamped to
     * the mask bounds. With zoom scale 2 (zoom 0.5) and pos left 100 (moveX 50), j = 10 gives t_x
     * = (int)(5 + 50 + 0.5) = 55.
     */
    public void setPreviewMaskBuffer() {
        // Please make sure Touch Visible Rect is same with Mask Visible Rect
        float x = mImageData.getPosFromOriginal().left;
        float y = mImageData.getPosFromOriginal().top;

        int PreviewX1 = mImageData.getPaddingX();
        int PreviewY1 = mImageData.getPaddingY();


        final byte[] pvTemp = mImageData.getPreviewMask();
        final byte[] temp = mImageData.getMaskBuff();

        float zoom = (float)1.0f / mImageData.getZoomScaleFromOriginal();

        Rect initPreviewROI = mImageData.getPreviewROI();


        int t_x, t_y;
        int moveX = (int)(x * zoom);
        int moveY = (int)(y * zoom);
        // The mask uses row stride ox and must hold ox * oy bytes. The preview mask uses row
        // stride ImageViewWidth and must cover the padded ROI.
        int ox = mImageData.getWidth();
        int oy = mImageData.getHeight();
        int temp_value;
        int previewX1 = PreviewX1;
        int previewY1 = PreviewY1;

        // The ROI bottom and right bounds are inclusive here.
        for (int i = initPreviewROI.top; i <= initPreviewROI.bottom; i++)
        {
            t_y = (int)(i * zoom + moveY + 0.5f);

            t_y = Math.min(t_y, oy-1);
            t_y = Math.max(t_y, 0);

            t_y *= ox;

            for (int j = initPreviewROI.left; j <= initPreviewROI.right; j++)
            {
                t_x = (int)(j * zoom + moveX + 0.5f);
                t_x = Math.min(t_x, ox-1);
                t_x = Math.max(t_x, 0);

                temp_value = temp[t_y + t_x];

                {

                    // Any mask value other than 1 is written as 0.
                    if(temp_value==1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) temp_value;
                    else if (temp_value!=1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) 0;
                }

            }

        }
    }
    /**
     * Same mapping as setPreviewMaskBuffer, but over the full preview size with exclusive bounds.
     */
    public void setPreviewMaskBuffer_notUsingPreviewRoi() {
        // Please make sure Touch Visible Rect is same with Mask Visible Rect
        float x = mImageData.getPosFromOriginal().left;
        float y = mImageData.getPosFromOriginal().top;

        int PreviewX1 = mImageData.getPaddingX();
        int PreviewY1 = mImageData.getPaddingY();


        final byte[] pvTemp = mImageData.getPreviewMask();
        final byte[] temp = mImageData.getMaskBuff();

        float zoom = (float)1.0f / mImageData.getZoomScaleFromOriginal();

        mImageData.getPreviewROI();


        int t_x, t_y;
        int moveX = (int)(x * zoom);
        int moveY = (int)(y * zoom);
        int ox = mImageData.getWidth();
        int oy = mImageData.getHeight();
        int temp_value;
        int previewX1 = PreviewX1;
        int previewY1 = PreviewY1;

        int pvWidth = mImageData.getPreviewFullWidth();
        int pvHeight = mImageData.getPreviewFullHeight();

        for (int i = 0; i < pvHeight; i++)
        {
            t_y = (int)(i * zoom + moveY + 0.5f);

            t_y = Math.min(t_y, oy-1);
            t_y = Math.max(t_y, 0);

            t_y *= ox;

            for (int j = 0; j < pvWidth; j++)
            {
                t_x = (int)(j * zoom + moveX + 0.5f);
                t_x = Math.min(t_x, ox-1);
                t_x = Math.max(t_x, 0);

                temp_value = temp[t_y + t_x];

                {

                    if(temp_value==1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) temp_value;
                    else if (temp_value!=1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) 0;
                }

            }

        }
    }




    public void ToolCopyToOrg(View view, MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        // Converts activity coordinates to view coordinates by removing the centring offset. The
        // integer division drops half a pixel when the difference is odd; activity 1080 and view
        // 1000 subtract 40.
        x -= (float)((mActivityWidth-ImageViewWidth)/2);
        y -= (float)((mActivityHeight-ImageViewHeight)/2);



        float imgHeightFrom = mImageData.getPaddingY();
        float imgWidthFrom = mImageData.getPaddingX();
        float imgHeightTo = imgHeightFrom + mImageData.getHeight();
        float imgWidthTo = imgWidthFrom + mImageData.getWidth();


        if(mToolFilter.getType() == 1) {
            imgHeightFrom = mImageData.getToolPaddingY();
            imgWidthFrom = mImageData.getToolPaddingX();
            imgHeightTo = imgHeightFrom + mImageData.getToolsHeight();
            imgWidthTo = imgWidthFrom + mImageData.getToolsWidth();
        }
        // This local shadows the field, so the field frameRectTemp used by ToolCopyToAnotherErase
        // is left untouched here.
        RectF frameRectTemp = new RectF();
        final float pts[] =
        {
            mToolImageRect.left, mToolImageRect.top,
            mToolImageRect.right, mToolImageRect.top,
            mToolImageRect.left, mToolImageRect.bottom,
            mToolImageRect.right, mToolImageRect.bottom
        };
        final float pts2[] = {0, 0, 0, 0, 0, 0, 0, 0};

        mToolImageMatrix.mapPoints(pts2, pts);


        float rect[] = new float[4];
        rect[0] = pts2[0];
        rect[1] = pts2[1];
        rect[2] = pts2[0];
        rect[3] = pts2[1];


        for (int i = 2; i <= 6; i = i+2)
        {
            if (rect[0] >= pts2[i])
                rect[0] = pts2[i];

            if (rect[2] <= pts2[i])
                rect[2] = pts2[i];

            if (rect[1] >= pts2[i + 1])
                rect[1] = pts2[i + 1];

            if (rect[3] <= pts2[i + 1])
                rect[3] = pts2[i + 1];
        }

        frameRectTemp.set(rect[0], rect[1], rect[2], rect[3]);

        // Midpoints of the four edges of the mapped tool rectangle
        float pts_temp1 = (pts2[0] + pts2[2]) /2;
        float pts_temp2 = (pts2[1] + pts2[3]) /2;
        float pts_temp3 = (pts2[2] + pts2[6]) /2;
        float pts_temp4 = (pts2[3] + pts2[7]) /2;
        float pts_temp5 = (pts2[4] + pts2[6]) /2;
        float pts_temp6 = (pts2[5] + pts2[7]) /2;
        float pts_temp7 = (pts2[4] + pts2[0]) /2;
        float pts_temp8 = (pts2[5] + pts2[1]) /2;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            /// check control box
            int iconHalfWidth = mRotateIconWidth / 2;
            int iconHalfHeight = mRotateIconHeight / 2;

            mTouchedX = x;
            mTouchedY = y;

            // Handles are tested in a fixed order: the rotate handle on the top-right corner
            // first, then the corners, then the edge midpoints, then the interior for a move.
            // Where zones overlap, the earlier test wins. Each zone is half the icon size plus 10
            // px of slack; the top-left zone reaches 30 px to the left.
            if (x > pts2[2] - (iconHalfWidth + 10) && x < pts2[2] + (iconHalfWidth + 10)
                    && y > pts2[3] - (iconHalfHeight + 10) && y < pts2[3] + (iconHalfHeight + 10))
            {
                mToolRotateFlag = true;

                // Gives the touch angle in degrees around the bounding-box centre. atan2 returns
                // -180 to 180, and the checks below shift it into 0 to 360.
                mToolStartAngle = (float) (180 * Math.atan2(y - (rect[1] + (rect[3] - rect[1]) / 2f), x - (rect[0] + (rect[2] - rect[0]) / 2f)) / Math.PI);
                mToolEndAngle = (float) (180 * Math.atan2(y - (rect[1] + (rect[3] - rect[1]) / 2f), x - (rect[0] + (rect[2] - rect[0]) / 2f)) / Math.PI);

                if (mToolStartAngle < 0)
                    mToolStartAngle = mToolStartAngle + 360;

                if (mToolStartAngle > 360)
                    mToolStartAngle = mToolStartAngle - 360;

                if (mToolEndAngle < 0)
                    mToolEndAngle = mToolEndAngle + 360;

                if (mToolEndAngle > 360)
                    mToolEndAngle = mToolEndAngle - 360;
            }
            else if (x > pts2[0] - (iconHalfWidth + 30) && x < pts2[0] + (iconHalfWidth + 10)
                    && y > pts2[1] - (iconHalfHeight + 10) && y < pts2[1] + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 5; // top-left
            }
            else if (x > pts2[4] - (iconHalfWidth + 10) && x < pts2[4] + (iconHalfWidth + 10)
                    && y > pts2[5] - (iconHalfHeight + 10) && y < pts2[5] + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 6; // bottom-left
            }
            else if (x > pts2[6] - (iconHalfWidth + 10) && x < pts2[6] + (iconHalfWidth + 10)
                    && y > pts2[7] - (iconHalfHeight + 10) && y < pts2[7] + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 7; // bottom-right
            }
            else if (x > pts_temp1 - (iconHalfWidth + 10) && x < pts_temp1 + (iconHalfWidth + 10)
                    && y > pts_temp2 - (iconHalfHeight + 10) && y < pts_temp2 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 1; // top
            }
            else if (x > pts_temp3 - (iconHalfWidth + 10) && x < pts_temp3 + (iconHalfWidth + 10)
                    && y > pts_temp4 - (iconHalfHeight + 10) && y < pts_temp4 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 2; // right
            }
            else if (x > pts_temp5 - (iconHalfWidth + 10) && x < pts_temp5 + (iconHalfWidth + 10)
                    && y > pts_temp6 - (iconHalfHeight + 10) && y < pts_temp6 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 3; // bottom
            }
            else if (x > pts_temp7 - (iconHalfWidth + 10) && x < pts_temp7 + (iconHalfWidth + 10)
                    && y > pts_temp8 - (iconHalfHeight + 10) && y < pts_temp8 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 4; // left
            }
            else if (frameRectTemp.contains(x, y))
                mToolMoveFlag = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Rotation only updates mToolEndAngle here; curToolAngle is not changed in this
            // method.
            if (mToolRotateFlag)
            {
                mToolEndAngle = (float) (180 * Math.atan2(y - (rect[1] + (rect[3] - rect[1]) / 2f), x - (rect[0] + (rect[2] - rect[0]) / 2f)) / Math.PI);
                if (mToolEndAngle < 0)
                    mToolEndAngle = mToolEndAngle + 360;

                if (mToolEndAngle > 360)
                    mToolEndAngle = mToolEndAngle - 360;
            }
            else if (mToolResizeFlag > 0)
            {
                double dis = 0;
                float __x = 0, _x = 0, __y = 0, _y = 0;

                float FactorX = 1.0f, FactorY = 1.0f;

                float dx = mTouchedX - x;
                float dy = mTouchedY - y;

                // Moves under 5 px on both axes return early without updating mTouchedX/Y, so
                // small drags add up until the total passes the threshold, instead of being lost.
                if (Math.abs(dx) < 5 && Math.abs(dy) < 5)
                    return;

                Matrix tempR = new Matrix();
                tempR.reset();
                // The drag delta is rotated by -curToolAngle into the tool's unrotated frame. Only
                // the corner cases (5 to 7) use the result pt2; the edge cases use the raw dx/dy.
                tempR.postRotate(-curToolAngle, 0f, 0f);

                dx = mTouchedX - x;
                dy = mTouchedY - y;

                float[] pt1  = {dx,  dy};
                float[] pt2  = {0, 0};


                tempR.mapPoints(pt2, pt1);
                // Edges use the absolute vertical or horizontal delta. Corners use the Euclidean
                // length, but the corner cases below read pt2, not dis.
                switch (mToolResizeFlag) {
                    case 1 : // top
                    case 3 : // bottom
                        __x = pts_temp1; _x = pts_temp5; __y = pts_temp2; _y = pts_temp6;
                        if (dy < 0) dis = -dy;
                        else dis = dy;

                        break;
                    case 2 : // right
                    case 4 : // left
                        __x = pts_temp7; _x = pts_temp3; __y = pts_temp8; _y = pts_temp4;
                        if (dx < 0) dis = -dx;
                        else dis = dx;

                        break;

                    default :
                        dis = Math.sqrt(dx*dx + dy*dy);

                        break;
                }

                float _dis = 0;
                // The sign of _dis gives the drag direction along the axis where the two opposite
                // edge midpoints lie farther apart. For corners, __x, _x, __y and _y stay 0, so
                // _dis is 0.
                if ( Math.abs(__x - _x) > Math.abs(__y - _y) )
                    _dis = (__x - _x) * dx;
                else
                    _dis = (__y - _y) * dy;

                RectF tempRect = new RectF();
                tempRect.set(mToolFrameRect);

                switch (mToolResizeFlag)
                {

                    case 1: // top
                        if (_dis > 0)
                        {
                            // Shrinking is allowed only while at least 40 px would remain; growing
                            // has no local limit and is left to checkCropBoundary. The factor is
                            // the new size over the old size: height 200 shrunk by dis 20 gives
                            // FactorY 0.9.
                            if (tempRect.top + dis < tempRect.bottom - 40)
                            {
                                FactorY = (float) (1 - (float) dis / (float) tempRect.height());
                                tempRect.top = (float) (tempRect.top + dis);

                            }
                        }
                        else
                        {
                            FactorY = (float) (1 + (float) dis / (float) tempRect.height());
                            tempRect.top = (float) (tempRect.top - dis);

                        }
                        break;

                    case 2: // right
                        if (_dis > 0)
                        {
                            FactorX = (float) (1 + (float) dis / (float)tempRect.width());
                            tempRect.right = (float) (tempRect.right + dis);

                        }
                        else
                        {
                            if (tempRect.right - dis > tempRect.left + 40)
                            {
                                FactorX = (float) (1 - (float) dis / (float) tempRect.width());
                                tempRect.right = (float) (tempRect.right - dis);

                            }
                        }
                        break;
                    case 3: // bottom
                        if (_dis > 0)
                        {
                            FactorY = (float) (1 + (float) dis / (float) tempRect.height());
                            tempRect.bottom = (float) (tempRect.bottom + dis);

                        }
                        else
                        {
                            if (tempRect.bottom - dis > tempRect.top + 40)
                            {
                                FactorY = (float) (1 - (float) dis / (float) tempRect.height());
                                tempRect.bottom = (float) (tempRect.bottom - dis);

                            }
                        }
                        break;
                    case 4: // left
                        if (_dis > 0)
                        {
                            if (tempRect.left + dis < tempRect.right - 40)
                            {
                                FactorX = (float) (1 - (float) dis / (float) tempRect.width());
                                tempRect.left = (float) (tempRect.left + dis);

                            }
                        }
                        else
                        {
                            FactorX = (float) (1 + (float) dis / (float) tempRect.width());
                            tempRect.left = (float) (tempRect.left - dis);

                        }
                        break;

                    case 5: // top-left
                        if (tempRect.left - pt2[0] < tempRect.right - 40)
                        {
                            FactorX = (float) (1 + pt2[0] / (float) tempRect.width());
                            tempRect.left = (float) (tempRect.left - pt2[0]);

                        }
                        if (tempRect.top - pt2[1] < tempRect.bottom - 40)
                        {
                            FactorY = (float) (1 + pt2[1] / (float) tempRect.height());
                            tempRect.top = (float) (tempRect.top - pt2[1]);

                        }
                        break;
                    case 6: // bottom-left
                        if (tempRect.left - pt2[0] < tempRect.right - 40)
                        {
                            FactorX = (float) (1 + pt2[0] / (float) tempRect.width());
                            tempRect.left = (float) (tempRect.left - pt2[0]);

                        }
                        if (tempRect.bottom - pt2[1] > tempRect.top + 40)
                        {
                            FactorY = (float) (1 - pt2[1] / (float) tempRect.height());
                            tempRect.bottom = (float) (tempRect.bottom - pt2[1]);

                        }
                        break;
                    case 7: // bottom-right
                        if (tempRect.right - pt2[0] > tempRect.left + 40)
                        {
                            FactorX = (float) (1 - pt2[0] / (float) tempRect.width());
                            tempRect.right = (float) (tempRect.right - pt2[0]);

                        }
                        if (tempRect.bottom - pt2[1] > tempRect.top + 40)
                        {
                            FactorY = (float) (1 - pt2[1] / (float) tempRect.height());
                            tempRect.bottom = (float) (tempRect.bottom - pt2[1]);

                        }
                        break;
                }

                // If checkCropBoundary refuses the new frame, neither the matrix nor
                // mToolFrameRect changes. The touch point is still advanced below, so the rejected
                // part of the drag is dropped.
                if (checkCropBoundary(tempRect, mToolFrameMatrix, mFilter.getType()))
                {
                    switch (mToolResizeFlag)
                    {
                        case 1: // top
                            // preScale works in the tool image's own coordinates, so the pivot is
                            // the edge or corner opposite the handle being dragged.
                            mToolImageMatrix.preScale(FactorX, FactorY, (mToolImageRect.right - mToolImageRect.left) / 2f, mToolImageRect.bottom);
                            break;
                        case 2: // right
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.left, (mToolImageRect.bottom - mToolImageRect.top) / 2f);

                            break;
                        case 3: // bottom
                            mToolImageMatrix
                                    .preScale(FactorX, FactorY, (mToolImageRect.right - mToolImageRect.left) / 2f, mToolImageRect.top);

                            break;
                        case 4: // left
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.right, (mToolImageRect.bottom - mToolImageRect.top) / 2f);

                            break;

                        case 5: // top-left
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.right, mToolImageRect.bottom);
                            break;
                        case 6: // bottom-left
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.right, mToolImageRect.top);

                            break;
                        case 7: // bottom-right
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.left, mToolImageRect.top);

                            break;
                    }

                    mToolFrameRect.set(tempRect);
                }

                mTouchedX = x;
                mTouchedY = y;

            }
            else if (mToolMoveFlag)
            {
                float tempX = x - mTouchedX;
                float tempY = y - mTouchedY;

                // Clamps the move so the bounding box stays inside the padded preview. Tool type 1
                // uses the tool preview; other types use the original preview. Example: padding
                // 20, width 600, rect[2] 610 and tempX 15 give 625 >= 620, so tempX becomes 620 -
                // 1 - 610 = 9.
                if(mFilter.getType()==1){
                    if (rect[0] + tempX < mImageData.getToolPaddingX())
                        tempX = mImageData.getToolPaddingX() - rect[0];

                    if (rect[1] + tempY < mImageData.getToolPaddingY())
                        tempY = mImageData.getToolPaddingY() - rect[1];


                    if (rect[2] + tempX >= mImageData.getToolPaddingX()+mImageData.getToolOrgPreviewWidth())
                        tempX = mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth()- 1 - rect[2];

                    if (rect[3] + tempY >= mImageData.getToolPaddingY()+mImageData.getToolOrgPreviewHeight())
                        tempY = mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight()- 1 - rect[3];
                }else{
                    if (rect[0] + tempX < mImageData.getOrgPaddingX())
                        tempX = mImageData.getOrgPaddingX() - rect[0];

                    if (rect[1] + tempY < mImageData.getOrgPaddingY())
                        tempY = mImageData.getOrgPaddingY() - rect[1];

                    if (rect[2] + tempX >= mImageData.getOrgPaddingX()+mImageData.getOrgPreviewWidth())
                        tempX = mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth()- 1 - rect[2];

                    if (rect[3] + tempY >= mImageData.getOrgPaddingY()+mImageData.getOrgPreviewHeight())
                        tempY = mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight()- 1 - rect[3];
                }


                // All three matrices get the same translation so the tool image, the frame and the
                // copy target stay aligned.
                mToolImageMatrix.postTranslate(tempX, tempY);
                mToolFrameMatrix.postTranslate(tempX, tempY);
                mCopyToFrameMatrix.postTranslate(tempX, tempY);

                mTouchedX = x;
                mTouchedY = y;
            }
            invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // UP clears every mode flag; the start and end angles are kept.
            mToolRotateFlag = false;
            mToolResizeFlag = 0;
            mToolMoveFlag = false;
        }
    }

}
