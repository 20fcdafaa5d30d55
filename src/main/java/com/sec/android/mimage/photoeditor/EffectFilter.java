/*
 * EffectFilter runs one of several image effects, chosen by an integer type, by sending each
 * request to static Effect routines. setData copies full-size and preview buffer references from
 * an ImageData, and changeView refreshes only the preview set. init prepares per-type state, then
 * showFilterBlur and makeFilterEffect render into the preview output, and applyFilterEffect
 * renders the full-size buffers. destroy releases Effect state for motion and tilt-shift types.
 * setData must run before any method that reads mImageData, and setType must run before init.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Rect;

import com.sec.android.mimage.photoeditor.jni.Effect;

public class EffectFilter implements EditorFilter {

    private static String TAG = "EffectFilter";

    /**
     * Selects the branch in every switch. It starts at 0, which matches no constant, so until
     * setType runs every switch does nothing and getStep returns -1.
     */
    private int type;
    /**
     * Blur strength passed to Gaussian and lens blur, for both preview and full-size output; init
     * resets it to 0 for those two types.
     */
    private int step;
    /**
     * Tilt-shift band centre in padded preview coordinates, including getOrgPaddingY;
     * applyFilterEffect removes that padding and scales it to the original size.
     */
    private int y_center;
    /**
     * Tilt-shift band size in preview pixels; init, setTiltBlur and the clamp keep it at least 1.
     */
    private int y_range;
    private boolean y_up;
    private boolean y_down;

    public static final int GAUSSIAN_BLUR = 12;
    public static final int LENS_BLUR = 13;
    public static final int LINEAR_BLUR = 14;
    public static final int RADIAL_BLUR = 15;
    public static final int GHOST_EFFECT = 16;
    public static final int SPEED_LINE_EFFECT = 17;
    public static final int TILT_SHIFT = 18;
    public static final int LOMOR = 19;
    public static final int SOFTGLOW = 20;
    public static final int INVERT = 21;
    public static final int GRADUATED_FILTER = 22;
    public static final int FADING_COLOUR = 23;
    public static final int SEPIA = 24;
    public static final int FACE_BEAUTY = 25;
    public static final int FRAMES = 26;
    /**
     * FILTER_START equals LOMOR, so type minus FILTER_START gives the popup icon index: LOMOR 0
     * through SEPIA 5, the order makeFilterPopup fills.
     */
    public static final int FILTER_START = LOMOR;

    private ImageData mImageData = null;

    /**
     * Full-size image and buffers, read by applyFilterEffect; width and height describe
     * oriInputBuff, outputBuff and maskBuff.
     */
    private int width;
    private int height;
    private int [] oriInputBuff = null;
    private int [] outputBuff = null;
    private byte[] maskBuff = null;
    private Rect roi = null;

    /**
     * Preview dimensions come from the view size, not from the preview full size, and are the
     * stride used for every preview buffer.
     */
    private int previewPartWidth;
    private int previewPartHeight;

    private Rect previewRoi = null;
    private byte[] previewMask = null;
    private int [] previewImage = null;
    private int [] previewOutputImage = null;

    /*
     * data setting
     * @see com.sec.android.mimage.photoeditor.EditorFilter#setData(com.sec.android.mimage.photoeditor.ImageData)
     */
    public void setData(ImageData imgData){

        // Kept because init, setTiltBlur and the render methods query padding, zoom and sizes
        // again on each call.
        mImageData = imgData;

        width = imgData.getWidth();
        height = imgData.getHeight();

        oriInputBuff = imgData.getInput();
        outputBuff = imgData.getOutput();
        maskBuff = imgData.getMaskBuff();
        roi = imgData.getRoi();

        previewRoi = imgData.getPreviewROI();
        previewMask = imgData.getPreviewMask();
        previewImage = imgData.getPreviewImage();
        previewOutputImage = imgData.getPreviewOutputImage();

        previewPartWidth = imgData.getViewWidth();
        previewPartHeight = imgData.getViewHeight();
    }

    /**
     * if preview image is changed, update the preview image
     */
    public void changeView(){
        // Only the preview set is re-read; the full-size buffers, roi, width and height keep the
        // values from setData.
        previewRoi = mImageData.getPreviewROI();
        previewMask = mImageData.getPreviewMask();
        previewImage = mImageData.getPreviewImage();
        previewOutputImage = mImageData.getPreviewOutputImage();

        previewPartWidth = mImageData.getViewWidth();
        previewPartHeight = mImageData.getViewHeight();
    }

    /**
     * initialize the current effect
     * @see com.sec.android.mimage.photoeditor.EditorFilter#init()
     */
    public void init(){

        int offsetX = mImageData.getPaddingX();
        int offsetY = mImageData.getPaddingY();
        // A non-empty preview ROI is shifted by the padding into view coordinates, e.g. ROI
        // (10,20,110,220) with padding (5,8) becomes (15,28,115,228); an empty ROI is passed
        // unchanged.
        Rect dstRect = previewRoi;

        if (!previewRoi.isEmpty()){
            dstRect = new Rect(previewRoi.left+offsetX, previewRoi.top+offsetY, previewRoi.right+offsetX, previewRoi.bottom+offsetY);
        }

        switch (type){
            case GAUSSIAN_BLUR:
            case LENS_BLUR:
                // getStep reports 0 until setStep is called again.
                step = 0;
                break;

            case LINEAR_BLUR:
                Effect.initLinearBlur(dstRect);
                break;

            case RADIAL_BLUR:
                Effect.initRadialBlur(previewPartWidth, previewPartHeight, dstRect);
                break;

            case GHOST_EFFECT:
                Effect.initMotionGhost(dstRect);
                break;

            case SPEED_LINE_EFFECT:
                Effect.initMotionSpeedLine(previewMask, previewPartWidth, previewPartHeight, dstRect);
                break;

            case TILT_SHIFT:
                // Centres the band on the preview, e.g. org padding 40 and full height 600 give
                // centre 340 and range 120. Heights under 5 make the range 0, so it is forced to
                // 1.
                y_center = mImageData.getOrgPaddingY() + (mImageData.getPreviewFullHeight() / 2);
                y_range =  mImageData.getPreviewFullHeight() / 5;
                if(y_range == 0)
                    y_range = 1;
                y_up = false;
                y_down = false;

                Effect.initTiltShift(previewImage, previewPartWidth, previewPartHeight);
                break;

            case LOMOR:
            default :
                break;
        }
    }

    /**
     * destroy all objects
     */
    public void destroy4exit(){

        // destroy runs first while mImageData and type are still set; afterwards setData must run
        // again, because most methods dereference mImageData or previewRoi.
        destroy();
        oriInputBuff = null;
        outputBuff = null;
        maskBuff = null;

        roi = null;
        previewRoi = null;
        previewMask = null;
        previewImage = null;
        previewOutputImage = null;
        mImageData = null;
    }

    /*
     * destroy object
     * @see com.sec.android.mimage.photoeditor.EditorFilter#destroy()
     */
    public void destroy(){

        // The four motion types share one destroy_motion call and tilt shift has its own. Every
        // other type made no Effect init call in init, so nothing is released for it.
        switch (type){
            case LINEAR_BLUR:
            case RADIAL_BLUR:
            case GHOST_EFFECT:
            case SPEED_LINE_EFFECT:
                Effect.destroy_motion();
                break;

            case TILT_SHIFT:
                Effect.destroyTiltShift();
                break;

            default :
                break;

        }
    }

    /**
     * setting filter type
     * @param type
     */
    public void setType(int type){

        // Only stores the value. destroy reads the current type, so call it before changing the
        // type or the previous effect's Effect teardown is skipped.
        this.type = type;
    }


    /**
     * setting for  Gaussian Blur effect
     * @param stepValue
     */
    public void setStep(int stepValue){
        step = stepValue;
    }

    /**
     * setting for Motion effect
     * @param valueX
     * @param valueY
     */
    public void setStartPos(float valueX, float valueY){
       // Passed straight to Effect; no start point is kept in this object.
       Effect.setStartPoint(valueX, valueY);
    }

    /**
     * setting for TiltShift effect
     * @param value
     * @param rangeDelta
     */
    public void setTiltBlur(float orginalValueX, float orginalValueY, float value, float rangeDelta){

        // Two negative coordinates act as a release: the flags are cleared and the centre and
        // range are kept. Otherwise a non-zero rangeDelta resizes the band, and a zero one moves
        // the centre.
        if(orginalValueX < 0  && orginalValueY < 0){
            y_up = false;
            y_down = false;

        } else  if(rangeDelta != 0) {
            // range increase/decrease
            int temp = (int)(y_range + rangeDelta);

            // The range is clamped to [10, fullHeight/3]. For example, range 100 with rangeDelta +20 and
            // full height 500 gives 120, under the cap of 166. Previews no taller than 10 fall
            // back to 1.
            if(temp < 10){
                if(mImageData.getPreviewFullHeight() > 10){
                    temp = 10;
                }else{
                    temp = 1;
                }
            }
            else if(temp > mImageData.getPreviewFullHeight()/3){
                temp = mImageData.getPreviewFullHeight()/3;
            }
            // When full height is below 3 the cap full height / 3 is 0, e.g. height 2 gives temp
            // 0, which falls back to 1 here.
            if(temp < 1){
                y_range = 1;
            }else{
               y_range = temp;
            }

        }else{

            // The bounds are strict, so a Y equal to the top padding or to the bottom edge is
            // ignored. The stored centre keeps the padding, as in init.
            if(orginalValueY > mImageData.getOrgPaddingY() && orginalValueY < (mImageData.getOrgPaddingY()+mImageData.getOrgPreviewHeight()) ){
                // y_center last position decided
                y_center = (int)orginalValueY;
            }
        }

    }

    /**
     * show preview for Blur filter
     * @return
     */
    public boolean showFilterBlur(float valueX, float valueY, float mode, float action){

        // Builds an inclusive rect over the visible part of the preview, not over previewRoi. For
        // example, padding 20, full width 800 and view width 720 give left 20 and right 739.
        boolean ret = false;
        int offsetX = mImageData.getPaddingX();
        int offsetY = mImageData.getPaddingY();
        int temp = mImageData.getPreviewFullWidth();
        if (temp > mImageData.getViewWidth()){
            temp = mImageData.getViewWidth();
        }
        int left = offsetX;
        int right = offsetX+temp-1;
        temp = mImageData.getPreviewFullHeight();
        if (temp > mImageData.getViewHeight()){
            temp = mImageData.getViewHeight();
        }
        int top = offsetY;
        int bottom = offsetY+temp-1;

        Rect dstRect = new Rect(left, top, right, bottom);

        // Only the four motion types return Effect's result. Tilt shift ignores its result, so ret
        // stays false. Gaussian, lens and the colour filters are rendered by makeFilterEffect
        // instead.
        switch (type){
        case GAUSSIAN_BLUR:
            break;
        case LENS_BLUR:
            break;
        case LINEAR_BLUR:
            ret = Effect.showLinearBlur(valueX, valueY, previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, dstRect);
            break;
        case RADIAL_BLUR:
            ret = Effect.showRadialBlur(valueX, valueY, previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, dstRect);
            break;
        case GHOST_EFFECT:
            ret = Effect.showMotionGhost(valueX, valueY, previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, dstRect);
            break;
        case SPEED_LINE_EFFECT:
            ret = Effect.showMotionSpeedLine(valueX, valueY, previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, dstRect);
            break;
        case TILT_SHIFT:
            // The centre and range go to Effect in padded preview coordinates, with no scaling.
            Effect.makeTiltShift(previewImage, previewOutputImage, previewPartWidth, previewPartHeight, y_center, y_range);
            break;
        case LOMOR:
            break;
        default :
            break;
        }

        return ret;
    }

    /**
     * apply filter effect
     */
    public void applyFilterEffect(){

        // The offsets are used only by the ghost and speed-line calls below.
        int offsetX = mImageData.getPaddingX();
        int offsetY = mImageData.getPaddingY();

        switch (type) {
            case GAUSSIAN_BLUR:
                Effect.applyGaussianBlur(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);
                break;
            case LENS_BLUR:
                Effect.applyLensBlur(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);
                break;
            case LINEAR_BLUR:
                Effect.applyLinearBlur(oriInputBuff, maskBuff, outputBuff, width, height, roi);
                break;
            case RADIAL_BLUR:
                // An empty roi zooms about the image centre, as the preview's empty rect does.
                Effect.applyRadialBlur(oriInputBuff, maskBuff, outputBuff, width, height, roi.isEmpty() ? new Rect(width - 1, height - 1, 0, 0) : roi);
                break;
            case GHOST_EFFECT:
                // The reciprocal of the zoom maps preview distances to the original; a zoom of
                // 0.25 gives 4.0.
                Effect.applyMotionGhost(oriInputBuff, maskBuff, outputBuff, width, height, 1.0f / mImageData.getZoomScaleFromOriginal(), roi, offsetX, offsetY);
                break;
            case SPEED_LINE_EFFECT:
                Effect.applyMotionSpeedLine(oriInputBuff, maskBuff, outputBuff, width, height, 1.0f / mImageData.getZoomScaleFromOriginal(), roi, offsetX, offsetY);
                break;
            case TILT_SHIFT:
                // The centre loses its org padding, is scaled and rounded with +0.5. For example,
                // centre 340, padding 40 and zoom 0.5 give 600, and range 120 gives 240.
                Effect.applyTiltShift(oriInputBuff, outputBuff, width, height,
                        (int)((y_center - mImageData.getOrgPaddingY())*(1.0f / mImageData.getZoomScaleFromOriginal())+0.5f),
                        (int)(y_range*(1.0f / mImageData.getZoomScaleFromOriginal())+0.5f));
                break;
            case LOMOR:
                Effect.applyLomo(oriInputBuff, outputBuff, width, height);
                break;
            case SOFTGLOW:
                // These fixed arguments, like those of run_toplens and run_fadingcolour, match the
                // ones in makeFilterEffect and makeFilterPopup, so preview and result agree only
                // while all three stay the same.
                Effect.run_softglow(oriInputBuff, outputBuff, width, height, 50);

                break;
            case INVERT:
                Effect.run_invert(oriInputBuff, outputBuff, width, height);
                break;
            case GRADUATED_FILTER:
                Effect.run_toplens(oriInputBuff, outputBuff, width, height, 128, 128, 200, 80);
                break;
            case FADING_COLOUR:
                Effect.run_fadingcolour(oriInputBuff, outputBuff, width, height, 50 );
                break;
            case SEPIA:
                Effect.run_sepia(oriInputBuff, outputBuff, width, height);
                break;
            case FACE_BEAUTY:
                // The face-beauty settings are set again before every run, in the preview too.
                Effect.set_facebeauty(1, 3, 2);
                Effect.run_facebeauty(oriInputBuff, outputBuff, width, height );
                break;
        }
    }

    /**
     * Returns the preview-space centre, including org padding, not the scaled value that
     * applyFilterEffect uses.
     */
    public int getTiltYcenter(){
        return y_center;
    }

    public int getTiltYrangle(){
        return y_range;
    }

    /**
     * get current filter output image
     */
    public int [] getOutput() {
        return outputBuff;
    }

    /**
     * Always null, whatever mask ImageData holds.
     */
    public byte[] getMaskBuff(){
        return null;
    }

    /**
     * make preview image of the current filter
     */
    public void makeFilterEffect(){

        int offsetX = mImageData.getPaddingX();
        int offsetY = mImageData.getPaddingY();
        // Same shifted ROI as in init. Only Gaussian and lens blur below use it with the mask;
        // motion and tilt types render through showFilterBlur and do nothing here.
        Rect dstRect = previewRoi;

        if (!previewRoi.isEmpty()){
            dstRect = new Rect(previewRoi.left+offsetX, previewRoi.top+offsetY, previewRoi.right+offsetX, previewRoi.bottom+offsetY);
        }

        switch (type){
        case GAUSSIAN_BLUR:
            Effect.applyGaussianBlur(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, dstRect);
            break;
        case LENS_BLUR:
            Effect.applyLensBlur(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, dstRect);
            break;
        case LINEAR_BLUR:
            break;
        case RADIAL_BLUR:
            break;
        case GHOST_EFFECT:
            break;
        case SPEED_LINE_EFFECT:
            break;
        case TILT_SHIFT:
            break;
        case LOMOR:
            Effect.applyLomo(previewImage, previewOutputImage, previewPartWidth, previewPartHeight);
            break;
        case SOFTGLOW:
            Effect.run_softglow(previewImage, previewOutputImage, previewPartWidth, previewPartHeight, 50);
                break;
        case INVERT:
            Effect.run_invert(previewImage, previewOutputImage, previewPartWidth, previewPartHeight);
                break;
        case GRADUATED_FILTER:
            Effect.run_toplens(previewImage, previewOutputImage, previewPartWidth, previewPartHeight, 128, 128, 200, 80);
                break;
        case FADING_COLOUR:
            Effect.run_fadingcolour(previewImage, previewOutputImage, previewPartWidth, previewPartHeight, 50 );
                break;
        case SEPIA:
            Effect.run_sepia(previewImage, previewOutputImage, previewPartWidth, previewPartHeight);
            break;
        case FACE_BEAUTY:
            Effect.set_facebeauty(1, 3, 2);
            Effect.run_facebeauty(previewImage, previewOutputImage, previewPartWidth, previewPartHeight );
            break;
        case FRAMES:
            break;
        }
    }

    public void makeFilterPopup(){

        // Each of the six colour filters renders the same icon source into its own output slot, in
        // type order from LOMOR at 0 to SEPIA at 5.
        Effect.applyLomo(mImageData.getFilterImage(), mImageData.getFilterOutputImage(0), mImageData.filterIconWidth , mImageData.filterIconHeight );
        Effect.run_softglow(mImageData.getFilterImage(), mImageData.getFilterOutputImage(1), mImageData.filterIconWidth , mImageData.filterIconHeight , 50);
        Effect.run_invert(mImageData.getFilterImage(), mImageData.getFilterOutputImage(2), mImageData.filterIconWidth , mImageData.filterIconHeight );
        Effect.run_toplens(mImageData.getFilterImage(), mImageData.getFilterOutputImage(3), mImageData.filterIconWidth , mImageData.filterIconHeight , 128, 128, 200, 80);
        Effect.run_fadingcolour(mImageData.getFilterImage(), mImageData.getFilterOutputImage(4), mImageData.filterIconWidth , mImageData.filterIconHeight , 50 );
        Effect.run_sepia(mImageData.getFilterImage(), mImageData.getFilterOutputImage(5), mImageData.filterIconWidth , mImageData.filterIconHeight );
    }

    /**
     * Other ids go to getFilterOutputImage unchecked, so only 0 to 5 hold rendered icons from
     * makeFilterPopup.
     */
    public int[] getFilterPopupImage(int filterId) {
        // index 6 is the unfiltered popup image
        return (filterId == 6) ? mImageData.getFilterImage() : mImageData.getFilterOutputImage(filterId);
    }

    public int getType(){
        return this.type;
    }

    public int[] getInput(){
        return oriInputBuff;
    }

    /**
     * Returns the preview input, while getPreviewImage returns the rendered preview output.
     */
    public int[] getPreviewOriginalImage(){
        return (previewImage);
    }

    public int[] getPreviewImage() {
        return previewOutputImage;
    }

    /**
     * -1 marks types that have no step; only the two blur types use step.
     */
    public int getStep(){

        if (type == GAUSSIAN_BLUR || type == LENS_BLUR)
            return step;
        else
            return -1;
    }
    /**
     * The icon sizes are read directly from ImageData fields and match the sizes makeFilterPopup
     * renders with.
     */
    public int getFilterIconWidth(){
        return  mImageData.filterIconWidth;
    }
    public int getFilterIconHeight(){
        return  mImageData.filterIconHeight;
    }
}
