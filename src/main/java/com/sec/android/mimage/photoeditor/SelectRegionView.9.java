package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.widget.ImageView;

class SelectRegionView extends ImageView {
    private PhotoEditorMainActivity mRoot = null;
    private EditorFilter mFilter = null;
    public ObjectSelFilter mObjectSelFilter = null;
    private ImageData mImageData = null;

    private int ImageViewHeight;
    private int ImageViewWidth;

    private int mType;                  // mode type
    private boolean mRunningThread = false;
    private boolean mTouch = false;

    private float mTouchX, mTouchY;
    private boolean mOutSide = false;
    Point p = new Point();
    private Matrix matrix = new Matrix();

    private FileData mFileData = null;
    public int touch_state = 0;
    public boolean isTiltFirstTouch = false;

    private Path mPath = new Path();
    private int[] mSelect = null;
    private FrameView mFrame = null;

    ToolFilter mToolFilter = null;
    private boolean mDoneEraserFlag = true;
    private boolean mCancelEraserFlag = false;

    /**
     * Fits the bitmap inside 166×111 while keeping its aspect ratio. For example, 1000×500 gives
     * scales 0.166 and 0.222, so 0.166 is used for both and the result is 166×83.
     */
    public void makeFilterImage(Bitmap b) {
        int width = b.getWidth();
        int height = b.getHeight();
        int newWidth = 166;
        int newHeight = 111;
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        // keep the aspect ratio by using the smaller scale on both axes
        if (scaleWidth < scaleHeight) {
            scaleHeight = scaleWidth;
        } else {
            scaleWidth = scaleHeight;
        }
        Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, bitmapMatrix, false);
        int[] resizedBuffer = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
        mImageData.setFilterImage(resizedBuffer, resizedBitmap.getWidth(), resizedBitmap.getHeight());
        resizedBitmap.getPixels(resizedBuffer, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
        // The pixels are read into the buffer before the resized bitmap is recycled.
        resizedBitmap.recycle();
    }

    /**
     * With saveFlag set, modes 4 and 1 apply their filter and the result is pushed to history.
     * Otherwise the current mode is closed. Both paths then reset the matrix, clear the selection
     * and return to mode 0.
     */
    public void updateAppliedImage(boolean saveFlag) {
        if (saveFlag) {
            mRoot.mIsEdited = true;
            mRoot.mIsTrySave = false;
        }
        Bitmap b = null;
        if (saveFlag) {
            if (mType == 4) {
                ColorFilter f = (ColorFilter) mFilter;
                f.doOriginalColor();
                b = Bitmap.createBitmap(f.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Config.ARGB_8888);
                // createBitmap from an int array returns an immutable bitmap, so a mutable copy is
                // made before the temporary one is recycled.
                Bitmap ret = b.copy(Config.ARGB_8888, true);
                b.recycle();
                System.gc();
                updateImageData(ret);
                setImageBitmap(mImageData.getBitmap());
            } else if (mType == 1) {
                EffectFilter f = (EffectFilter) mFilter;

                // Effect types 12 and 13 are applied only once their step is non-zero.
                if (f.getType() != 12 && f.getType() != 13) {
                    f.applyFilterEffect();
                    b = Bitmap.createBitmap(f.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Config.ARGB_8888);
                    Bitmap ret = b.copy(Config.ARGB_8888, true);
                    b.recycle();
                    System.gc();
                    updateImageData(ret);
                    setImageBitmap(mImageData.getBitmap());
                } else if (f.getStep() != 0) {
                    f.applyFilterEffect();
                    b = Bitmap.createBitmap(f.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Config.ARGB_8888);
                    Bitmap ret = b.copy(Config.ARGB_8888, true);
                    b.recycle();
                    System.gc();
                    updateImageData(ret);
                    setImageBitmap(mImageData.getBitmap());
                }
            }
            // The history push runs for every saved mode, including effect types 12 and 13 at step
            // 0, where no new output was applied.
            mFileData.pushBitmapToHistory(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight());

        } else {            // cancel
            if (mType == 2) {
                // The thread stops itself at its next check of bKillThread. Dropping the reference
                // lets startPathThread create a new one.
                if (mPathThread != null) {
                    bKillThread = true;
                    mPathThread = null;
                }
                clearSelectPreview();
            } else if (mType == 3) {
                if (mFilter.getType() == 1) {
                    clearSelectPreview();
                }
                mFrame.setCloseCrop();
            } else if (mType == 7) {
                mFrame.setCloseScale();
            } else if (mType == 5) {
                mFrame.setCloseCrop();
            } else if (mType == 6) {
                mImageData.destroyRotateBitmap();
            }
            // The contour animation restarts after cancel only if a region of interest remains.
            if (!mImageData.getRoi().isEmpty()) {
                setPreviewMaskBuffer();
                startPathThread();
            }
        }
        matrixTurning(matrix);
        mImageData.setOriginalDraw();
        // While this is false, PathThread skips drawing the contour into mSelect, so it does not
        // write into the buffer as it is being cleared.
        mEnablePathThread = false;
        for (int i = 0; i < mSelect.length; i++) {
            mSelect[i] = 0;
        }
        mEnablePathThread = true;
        setMode(0);
        mRoot.setDisplayOptionHandler.sendMessage(mRoot.setDisplayOptionHandler.obtainMessage());
        mRoot.setActionBarTitleAppNameHandler.sendMessage(mRoot.setActionBarTitleAppNameHandler.obtainMessage());
        mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
    }

    public void killPathThread() {
        if (mPathThread != null) {
            bKillThread = true;
            mPathThread = null;
        }
        clearSelectPreview();
    }

    /**
     * At most one PathThread is started. bKillThread must be cleared before start, or the new loop
     * exits at once.
     */
    public void startPathThread() {
        if (mPathThread == null) {
            bKillThread = false;
            mPathThread = new PathThread();
            mPathThread.start();
        }
    }

    /**
     * Runs while mTouch is true and turns the latest touch coordinates into down, move and up
     * calls on mObjectSelFilter. The pause check happens only once, before the loop.
     */
    class SelectTouchThread extends Thread {
        private final int NORMAL = 0;
        private final int PAUSE = 1;
        private final int RESUME = 2;
        private int request = NORMAL;

        public SelectTouchThread() {
        }

        @Override
        public void run() {
            boolean isFirst = true;

            // These are the bounds of the drawn image in view coordinates, limited to the view
            // when the preview is larger than the view.
            float top      = mImageData.getPaddingY();
            float left     = mImageData.getPaddingX();
            float right    = mImageData.getPreviewFullWidth() + left - 1;
            float bottom   = mImageData.getPreviewFullHeight() + top - 1;

            if(mImageData.getPreviewFullWidth() > mImageData.getViewWidth()){
                right      = mImageData.getViewWidth()       - 1;
            }
            if(mImageData.getPreviewFullHeight() > mImageData.getViewHeight()){
                bottom     = mImageData.getViewHeight()      - 1;
            }
            try {
                waitIfPauseRequest();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int curSelectType = mObjectSelFilter.getMode();
            while(mTouch) {
                if (top <= mTouchY && bottom >= mTouchY && left <= mTouchX && right >= mTouchX) {
                    // Touches within 10 px of an edge snap onto it.
                    if (Math.abs(mTouchX - left) < 10) {
                        mTouchX = left;
                    }
                    if (Math.abs(right - mTouchX) < 10 || mTouchX > right) {
                        mTouchX = right;
                    }
                    if (Math.abs(mTouchY - top) < 10) {
                        mTouchY = top;
                    }
                    if (Math.abs(bottom - mTouchY) < 10 || mTouchY > bottom) {
                        mTouchY = bottom;
                    }
                    if (curSelectType == 6 || mObjectSelFilter.getMode() == 7) {
                        // Maps view coordinates to original-image coordinates by removing the
                        // padding, adding the pan offset and dividing by the zoom. For example,
                        // touch 110, left 10, pos left 50 and scale 0.5 give (110 - 10 + 50) / 0.5
                        // = 300.
                        p.x = (int) ((mTouchX - left + mImageData.getPosFromOriginal().left)/mImageData.getZoomScaleFromOriginal());
                        p.y = (int) ((mTouchY - top + mImageData.getPosFromOriginal().top)/mImageData.getZoomScaleFromOriginal());
                    } else {
                        p.x = (int) mTouchX;
                        p.y = (int) mTouchY;
                    }

					// If the first sample falls outside the image bounds, isFirst is still cleared
					// and mOutSide stays false, so no down, move or up event is sent for the rest
					// of that gesture.
					if (isFirst) {
						mOutSide = true;
                        if (curSelectType == 1) {
                            clearSelectPreview();
                        }
						if (curSelectType == 6) {
							mPath.moveTo(mTouchX, mTouchY);
						}
						mObjectSelFilter.actionDown(p);
					} else if (mOutSide) {
						if (top <= mTouchY && bottom >= mTouchY && left <= mTouchX && right >= mTouchX) {
							if (curSelectType == 6) {
								mPath.lineTo(mTouchX, mTouchY);
                                try {
                                    // Lasso points are throttled to one every 60 ms. The other
                                    // modes loop without sleeping.
                                    sleep(60);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
							} else if (curSelectType == 7) {
                                mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, Color.WHITE, Color.BLACK);
								mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
							}
							mObjectSelFilter.actionMove(p);
						}
					}
				} else if (curSelectType == 4 || curSelectType == 5) {
					if (mOutSide) {
                        p.x = (int) mTouchX;
                        p.y = (int) mTouchY;
						if (!isFirst) {
							if (left > p.x) {
								p.x = (int) left;
							}
							if (right < p.x) {
								p.x = (int) right;
							}
							if (top > p.y) {
								p.y = (int) top;
							}
							if (bottom < p.y) {
								p.y = (int) bottom;
							}
							mObjectSelFilter.actionMove(p);
						}
					}
				}
				isFirst = false;
			}
			// actionUp is sent only if actionDown was sent, using the last point left in p.
			if (mOutSide) {
				if (curSelectType == 6) {
					mPath.close();
					mPath.reset();
				}
				mObjectSelFilter.actionUp(p);
			}
			mRunningThread = false;
			mOutSide = false;
			mRoot.invalidateOptionsMenuHandler.sendMessage(mRoot.invalidateOptionsMenuHandler.obtainMessage());
		}

		/**
		 * Blocks only after pauseWork; resumeWork releases it and the request returns to NORMAL.
		 * resumeWork does nothing unless a pause is pending.
		 */
		private void waitIfPauseRequest() throws InterruptedException {
			synchronized (this) {
				if (request == PAUSE) {
					while (request != RESUME) {
						wait();
					}
					request = NORMAL;
				}
			}
		}

		public synchronized void pauseWork() {
			request = PAUSE;
			this.notify();
		}

		public synchronized void resumeWork() {
			if (request == PAUSE) {
				request = RESUME;
				this.notify();
			}
		}
	}

    /**
     * Polls the tool filter every 200 ms until cancelled or until the status values no longer
     * match. Each check calls applyContextFilter again, so the two reads of 46 are separate
     * queries.
     */
    class CheckEraserThread extends Thread {
        public CheckEraserThread() {

        }


        @Override
        public void run() {
            while (true) {
                if (mCancelEraserFlag) {
                    break;
                }
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mToolFilter.applyContextFilter(41) == 53249) {
                    if (mToolFilter.applyContextFilter(46) == 40960) {
                        mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                        mRoot.doneHandler.sendMessage(mRoot.doneHandler.obtainMessage());
                    }
                    break;
                } else if (mToolFilter.applyContextFilter(46) == 40960) {
                    mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                } else {
                    break;
                }
            }

            // Cancel while the eraser commands are still running sends command 47, then waits
            // until those commands finish or status 41 reads 53249, before posting the cancel.
            if (mCancelEraserFlag && !mDoneEraserFlag) {
                mToolFilter.applyContextFilter(47);
                while (true) {
                    if (mDoneEraserFlag) {
                        break;
                    } else if (mToolFilter.applyContextFilter(41) == 53249) {
                        break;
                    }
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mRoot.cancelHandler.sendMessage(mRoot.cancelHandler.obtainMessage());
            }
            // This runs on every exit path, so the tool filter is destroyed once this thread ends.
            mToolFilter.destroy();
        }
    } // CheckEraserThread()

    class DoEraserThread extends Thread {
        /**
         * The flags are reset on the creating thread, before start(). CheckEraserThread's cancel
         * path waits until mDoneEraserFlag is true again.
         */
        public DoEraserThread() {
            mDoneEraserFlag = true;
            mCancelEraserFlag = false;
        }

        @Override
        public void run() {
            if (mToolFilter != null) {
                mDoneEraserFlag = false;
                mRoot.setDoneButton(false);
                mToolFilter.applyContextFilter(48);
                mToolFilter.applyContextFilter(43);
            }
            mDoneEraserFlag = true;
        }
    } // DoEraserThread()

    /**
     * Every 100 ms in mode 0 or 2, the contour is redrawn with the two colors swapped on each
     * pass. i is kept at 0 or 1. The loop ends only when bKillThread is set.
     */
    class PathThread extends Thread {
        private static final int NORMAL = 0;
        private static final int PAUSE = 1;
        private static final int RESUME = 2;
        private int request = NORMAL;

        int i = 0;
        int color1 = Color.WHITE;
        int color2 = Color.BLACK;

        public PathThread() {
        }

        @Override
        public void run() {
            while (!bKillThread) {
                if (mType == 2 || mType == 0) {
                    i %= 2;

                    try {
                        waitIfPauseRequest();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (mEnablePathThread) {
                        if (i == 0) {
                            mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, color1, color2);
                        } else {
                            mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, color2, color1);
                        }
                        i++;
                    }
                    // The redraw message is posted even when contour drawing is disabled.
                    mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void waitIfPauseRequest() throws InterruptedException {
            synchronized (this) {
                if (request == PAUSE) {
                    while (request != RESUME) {
                        wait();
                    }

                    request = NORMAL;
                }
            }
        }

        public synchronized void pauseWork() {
            request = PAUSE;
            this.notify();
        }

        public synchronized void resumeWork() {
            if (request == PAUSE) {
                request = RESUME;
                this.notify();
            }
        }
    }   // PathThread()

    private boolean mEnablePathThread = true;
    public PathThread mPathThread = null;
    public boolean bKillThread = false;

    /**
     * Waits up to 10 × 300 ms = 3 s for a first touch. If none arrives, it resets touch_state and
     * returns to preview drawing.
     */
    class TiltThread extends Thread {
        public TiltThread() {
            isTiltFirstTouch = false;
        }

        @Override
        public void run() {
            for (int i = 0; i < 10; i ++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isTiltFirstTouch) {
                    break;
                }

            }
            if (!isTiltFirstTouch) {
                touch_state = 0;
                if (mImageData != null) {
                    mImageData.setPreviewDraw();
                }
                if (mRoot != null) {
                    mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                }
            }
        }
    }

    class TiltEventThread extends Thread {
        float x, y;
        /**
         * The filter is read from mFilter when the thread object is constructed, not when it runs.
         */
        EffectFilter f = (EffectFilter) mFilter;
        public TiltEventThread(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public void run() {
            try {
                sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The blur is applied only if the touch is still in state 1 after the 300 ms delay.
            if (touch_state == 1) {
                f.setTiltBlur(x, y, 0, 0);
                mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
            }
        }
    }
}
