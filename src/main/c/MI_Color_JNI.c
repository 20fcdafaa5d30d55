/*
 * MI_Color_JNI: the editor's own colour adjustment natives (jni/MIColor), used by ColorFilter.
 * Pixels are ARGB ints; alpha is kept. A mask/bdry selection limits the adjusted pixels.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define MI_SUCCESS 0xA000
#define MI_ERR_INVALID_PARAM 0xA002

enum { OP_BRIGHT, OP_CONTRAST, OP_SATURATION, OP_GRAY, OP_HUE, OP_EXPOSURE, OP_TEMP };

/* out = lut[c](matrix * rgb); the matrix is fixed point (4096 = 1) and skipped when ident. */
typedef struct {
    int ident;
    int m[9];
    unsigned char lut[3][256];
} ColorOp;

/* Region to process: [l..r]x[t..b] where m is NULL or m != 0. */
typedef struct {
    int l, t, r, b;
    const jbyte *m;
} Sel;

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

static void get_sel(JNIEnv *env, jobject bdry, const jbyte *m, int w, int h, Sel *s)
{
    int l = 0, t = 0, r = -1, b = -1;
    if (bdry) {
        jclass cls = (*env)->GetObjectClass(env, bdry);
        l = (*env)->GetIntField(env, bdry, (*env)->GetFieldID(env, cls, "left", "I"));
        t = (*env)->GetIntField(env, bdry, (*env)->GetFieldID(env, cls, "top", "I"));
        r = (*env)->GetIntField(env, bdry, (*env)->GetFieldID(env, cls, "right", "I"));
        b = (*env)->GetIntField(env, bdry, (*env)->GetFieldID(env, cls, "bottom", "I"));
    }
    if (l >= r || t >= b) {
        /* empty rect: the whole image, limited by the mask only if it selects something */
        int i, n = w * h, any = 0;
        for (i = 0; m && i < n && !any; i++)
            any = m[i] != 0;
        s->l = 0; s->t = 0; s->r = w - 1; s->b = h - 1;
        s->m = any ? m : NULL;
    } else {
        s->l = clampi(l, 0, w - 1); s->t = clampi(t, 0, h - 1);
        s->r = clampi(r, 0, w - 1); s->b = clampi(b, 0, h - 1);
        s->m = m;
    }
}

static void set_matrix(ColorOp *op, const float *f)
{
    int i;
    for (i = 0; i < 9; i++)
        op->m[i] = (int)lrintf(f[i] * 4096.0f);
    op->ident = 0;
}

/* Matrix that moves a colour away from (s > 1) or toward (s < 1) its luma. */
static void sat_matrix(ColorOp *op, float s)
{
    static const float L[3] = { 0.299f, 0.587f, 0.114f };
    float f[9];
    int i, j;
    for (i = 0; i < 3; i++)
        for (j = 0; j < 3; j++)
            f[i * 3 + j] = L[j] * (1.0f - s) + (i == j ? s : 0.0f);
    set_matrix(op, f);
}

static void hue_matrix(ColorOp *op, float deg)
{
    float c = cosf(deg * (float)M_PI / 180.0f), s = sinf(deg * (float)M_PI / 180.0f);
    float f[9] = {
        0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f,
        0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f,
        0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f
    };
    set_matrix(op, f);
}

static void make_op(ColorOp *op, int kind, int v)
{
    int c, i;
    op->ident = 1;
    for (c = 0; c < 3; c++)
        for (i = 0; i < 256; i++) {
            int o = i;
            switch (kind) {
            case OP_BRIGHT: case OP_GRAY:
                o = i + v * 10;
                break;
            case OP_CONTRAST: {
                float f = v >= 0 ? 1.0f + v * 0.1f : 1.0f + v * 0.05f;
                o = (int)lrintf(128.0f + (i - 128) * f);
                break;
            }
            case OP_EXPOSURE:
                o = (i * v + 50) / 100;
                break;
            case OP_TEMP:
                o = c == 0 ? i + v * 5 : (c == 2 ? i - v * 5 : i);
                break;
            }
            op->lut[c][i] = (unsigned char)clampi(o, 0, 255);
        }
    if (kind == OP_SATURATION)
        sat_matrix(op, 1.0f + v * 0.1f);
    else if (kind == OP_GRAY)
        sat_matrix(op, 0.0f);
    else if (kind == OP_HUE)
        hue_matrix(op, (float)v);
}

static jint apply_op(const ColorOp *op, jint p)
{
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    if (!op->ident) {
        const int *m = op->m;
        int r2 = (m[0] * r + m[1] * g + m[2] * b + 2048) >> 12;
        int g2 = (m[3] * r + m[4] * g + m[5] * b + 2048) >> 12;
        int b2 = (m[6] * r + m[7] * g + m[8] * b + 2048) >> 12;
        r = clampi(r2, 0, 255); g = clampi(g2, 0, 255); b = clampi(b2, 0, 255);
    }
    return (jint)(((unsigned)p & 0xFF000000u) | (op->lut[0][r] << 16) | (op->lut[1][g] << 8) | op->lut[2][b]);
}

static int too_short(JNIEnv *env, jintArray a, jsize n)
{
    return a == NULL || (*env)->GetArrayLength(env, a) < n;
}

static jint color_run(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out,
                      jint w, jint h, jint v, jobject bdry, int kind)
{
    ColorOp op;
    Sel s;
    jint *src, *dst;
    jbyte *m = NULL;
    int x, y, n;

    if (w <= 0 || h <= 0 || (long long)w * h > 0x7FFFFFFF)
        return MI_ERR_INVALID_PARAM;
    n = w * h;
    if (too_short(env, in, n) || too_short(env, out, n))
        return MI_ERR_INVALID_PARAM;
    if (mask && (*env)->GetArrayLength(env, mask) >= n)
        m = (*env)->GetByteArrayElements(env, mask, NULL);
    get_sel(env, bdry, m, w, h, &s);
    make_op(&op, kind, v);

    src = (*env)->GetIntArrayElements(env, in, NULL);
    dst = (*env)->GetIntArrayElements(env, out, NULL);
    if (src && dst) {
        memcpy(dst, src, (size_t)n * sizeof(jint));
        for (y = s.t; y <= s.b; y++)
            for (x = s.l; x <= s.r; x++) {
                int i = y * w + x;
                if (!s.m || s.m[i])
                    dst[i] = apply_op(&op, src[i]);
            }
    }
    if (dst)
        (*env)->ReleaseIntArrayElements(env, out, dst, 0);
    if (src)
        (*env)->ReleaseIntArrayElements(env, in, src, JNI_ABORT);
    if (m)
        (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
    return MI_SUCCESS;
}

#define COLOR_NATIVE(name, kind) \
    JNIEXPORT jint JNICALL Java_com_sec_android_mimage_photoeditor_jni_MIColor_##name( \
        JNIEnv *env, jclass cls, jintArray in, jbyteArray mask, jintArray out, \
        jint w, jint h, jint v, jobject bdry) \
    { \
        (void)cls; \
        return color_run(env, in, mask, out, w, h, v, bdry, kind); \
    }

COLOR_NATIVE(brightness, OP_BRIGHT)
COLOR_NATIVE(contrast, OP_CONTRAST)
COLOR_NATIVE(saturation, OP_SATURATION)
COLOR_NATIVE(grayscale, OP_GRAY)
COLOR_NATIVE(run_1hue, OP_HUE)
COLOR_NATIVE(run_1exposure, OP_EXPOSURE)
COLOR_NATIVE(temperature, OP_TEMP)

/* Per-channel levels stretch over the whole image; transparent padding is not counted. */
JNIEXPORT jint JNICALL Java_com_sec_android_mimage_photoeditor_jni_MIColor_run_1autoadjust(
    JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h)
{
    int hist[3][256], lut[3][256];
    jint *src, *dst;
    int i, c, n, cnt = 0;
    (void)cls;

    if (w <= 0 || h <= 0 || (long long)w * h > 0x7FFFFFFF)
        return MI_ERR_INVALID_PARAM;
    n = w * h;
    if (too_short(env, in, n) || too_short(env, out, n))
        return MI_ERR_INVALID_PARAM;
    src = (*env)->GetIntArrayElements(env, in, NULL);
    dst = (*env)->GetIntArrayElements(env, out, NULL);
    if (src && dst) {
        memset(hist, 0, sizeof(hist));
        for (i = 0; i < n; i++)
            if (((unsigned)src[i] >> 24) != 0) {
                hist[0][(src[i] >> 16) & 255]++;
                hist[1][(src[i] >> 8) & 255]++;
                hist[2][src[i] & 255]++;
                cnt++;
            }
        for (c = 0; c < 3; c++) {
            int clip = cnt / 200, lo = 0, hi = 255, sum;
            for (sum = 0; lo < 255 && sum + hist[c][lo] <= clip; lo++)
                sum += hist[c][lo];
            for (sum = 0; hi > 0 && sum + hist[c][hi] <= clip; hi--)
                sum += hist[c][hi];
            for (i = 0; i < 256; i++)
                lut[c][i] = hi > lo ? clampi((i - lo) * 255 / (hi - lo), 0, 255) : i;
        }
        for (i = 0; i < n; i++) {
            jint p = src[i];
            dst[i] = (jint)(((unsigned)p & 0xFF000000u) | (lut[0][(p >> 16) & 255] << 16)
                            | (lut[1][(p >> 8) & 255] << 8) | lut[2][p & 255]);
        }
    }
    if (dst)
        (*env)->ReleaseIntArrayElements(env, out, dst, 0);
    if (src)
        (*env)->ReleaseIntArrayElements(env, in, src, JNI_ABORT);
    return MI_SUCCESS;
}
