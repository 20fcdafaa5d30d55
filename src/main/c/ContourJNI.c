/*
 * ContourJNI: the editor's own selection-outline native (jni/ContourJNI), used by
 * ObjectSelFilter.contour to draw a dashed two-colour outline of the mask into the view overlay.
 */
#include <jni.h>

#define MI_SUCCESS 0xA000
#define MI_ERR_INVALID_PARAM 0xA002

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/*
 * The mask under view pixel (vx, vy), relative to the padding: 1 when selected, 0 when not or when
 * the pixel lies off the image.
 */
static int sample(const jbyte *m, int w, int h, float scale, int posLeft, int posTop, int vx, int vy)
{
    float fx = (vx + posLeft) * scale, fy = (vy + posTop) * scale;
    if (fx < 0 || fy < 0 || fx >= w || fy >= h)
        return 0;
    return m[clampi((int)(fy + .5f), 0, h - 1) * w + clampi((int)(fx + .5f), 0, w - 1)] != 0;
}

/*
 * Called as (dst, viewW, viewH, mask, padX, padY, imgW, imgH, color1, color2, 1/zoom, posLeft,
 * posTop, roiL, roiT, roiR, roiB); the Java parameter names differ. roi is in view pixels
 * relative to the padding, inclusive. The outline is found at view resolution: a view pixel whose
 * own sample is selected and a 4-neighbouring view pixel's is not (or lies off the image), so the
 * line stays closed at any zoom.
 */
JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ContourJNI_nativeContour(JNIEnv *env, jclass c,
        jintArray dstArr, jint vw, jint vh, jbyteArray maskArr, jint padX, jint padY,
        jint w, jint h, jint color1, jint color2, jfloat scale, jint posLeft, jint posTop,
        jint roiL, jint roiT, jint roiR, jint roiB)
{
    int dlen, x0, x1, y0, y1, vx, vy;
    jint *dst;
    jbyte *m;

    if (!dstArr || !maskArr || vw <= 0 || vh <= 0 || w <= 0 || h <= 0)
        return MI_ERR_INVALID_PARAM;
    dlen = (*env)->GetArrayLength(env, dstArr);
    if ((*env)->GetArrayLength(env, maskArr) < w * h)
        return MI_ERR_INVALID_PARAM;
    if (dlen < vw * vh)
        vh = dlen / vw;
    /* keep the written view pixels inside the view */
    x0 = roiL > -padX ? roiL : -padX;
    y0 = roiT > -padY ? roiT : -padY;
    x1 = roiR < vw - 1 - padX ? roiR : vw - 1 - padX;
    y1 = roiB < vh - 1 - padY ? roiB : vh - 1 - padY;
    if (x0 > x1 || y0 > y1)
        return MI_SUCCESS;

    dst = (*env)->GetPrimitiveArrayCritical(env, dstArr, NULL);
    m = dst ? (*env)->GetPrimitiveArrayCritical(env, maskArr, NULL) : NULL;
    if (!m) {
        if (dst)
            (*env)->ReleasePrimitiveArrayCritical(env, dstArr, dst, JNI_ABORT);
        return MI_ERR_INVALID_PARAM;
    }
    for (vy = y0; vy <= y1; vy++) {
        jint *row = dst + (vy + padY) * vw + padX;
        for (vx = x0; vx <= x1; vx++) {
            if (sample(m, w, h, scale, posLeft, posTop, vx, vy)
                    && (!sample(m, w, h, scale, posLeft, posTop, vx - 1, vy)
                        || !sample(m, w, h, scale, posLeft, posTop, vx + 1, vy)
                        || !sample(m, w, h, scale, posLeft, posTop, vx, vy - 1)
                        || !sample(m, w, h, scale, posLeft, posTop, vx, vy + 1)))
                row[vx] = ((vx + vy) >> 2) & 1 ? color2 : color1;
            else
                row[vx] = 0;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, maskArr, m, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, dstArr, dst, 0);
    return MI_SUCCESS;
}
