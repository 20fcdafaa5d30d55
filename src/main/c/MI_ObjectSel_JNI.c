/*
 * MI_ObjectSel_JNI: the editor's own object-selection natives (jni/ObjectSel), used by
 * ObjectSelFilter. Masks hold one byte a pixel (1 = selected); the state is the image size,
 * the selection ROI (right/bottom inclusive), the brush radius and the stroke's seed colour.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MI_SUCCESS 0xA000
#define MI_ERR_ALLOC_MEM_FAIL 0xA001
#define MI_ERR_INVALID_PARAM 0xA002
#define MI_TOUCH_DOWN 0xC001
#define MI_TOUCH_UP 0xC003
#define MI_SEG_SMART_DEL 0xB002
#define MI_SEG_LASSO_DEL 0xB006

/* squared RGB distance from the seed colour that still counts as the same object */
#define COLOR_THRES2 (45 * 45)

static int g_w, g_h;
static int g_roi[4];            /* left, top, right, bottom */
static int g_radius = 10;
static int g_seed[3], g_has_seed;

static const char *rect_fields[4] = { "left", "top", "right", "bottom" };

static void get_rect(JNIEnv *env, jobject r, int *v)
{
    jclass cls = (*env)->GetObjectClass(env, r);
    int i;
    for (i = 0; i < 4; i++)
        v[i] = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, rect_fields[i], "I"));
}

static void set_rect(JNIEnv *env, jobject r, const int *v)
{
    jclass cls = (*env)->GetObjectClass(env, r);
    int i;
    for (i = 0; i < 4; i++)
        (*env)->SetIntField(env, r, (*env)->GetFieldID(env, cls, rect_fields[i], "I"), v[i]);
}

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Number of mask bytes that may be touched: w*h limited by the array. */
static int mask_len(JNIEnv *env, jbyteArray mask, int w, int h)
{
    int n, len;
    if (!mask || w <= 0 || h <= 0)
        return 0;
    n = w * h;
    len = (*env)->GetArrayLength(env, mask);
    return n < len ? n : len;
}

static void roi_union(const int *b)
{
    if (g_roi[0] >= g_roi[2] || g_roi[1] >= g_roi[3]) {
        memcpy(g_roi, b, sizeof(g_roi));
        return;
    }
    if (b[0] < g_roi[0]) g_roi[0] = b[0];
    if (b[1] < g_roi[1]) g_roi[1] = b[1];
    if (b[2] > g_roi[2]) g_roi[2] = b[2];
    if (b[3] > g_roi[3]) g_roi[3] = b[3];
}

JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_init_1objectsel(JNIEnv *env, jclass c,
        jint w, jint h)
{
    if (w <= 0 || h <= 0)
        return MI_ERR_INVALID_PARAM;
    g_w = w;
    g_h = h;
    memset(g_roi, 0, sizeof(g_roi));
    g_has_seed = 0;
    return MI_SUCCESS;
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_destroy_1objectsel(JNIEnv *env, jclass c)
{
    g_w = g_h = 0;
    memset(g_roi, 0, sizeof(g_roi));
    g_has_seed = 0;
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_reset_1objectsel(JNIEnv *env, jclass c,
        jbyteArray mask, jint w, jint h)
{
    int n = mask_len(env, mask, w, h);
    if (n > 0) {
        jbyte *m = (*env)->GetPrimitiveArrayCritical(env, mask, NULL);
        if (m) {
            memset(m, 0, n);
            (*env)->ReleasePrimitiveArrayCritical(env, mask, m, 0);
        }
    }
    memset(g_roi, 0, sizeof(g_roi));
    g_has_seed = 0;
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_set_1objectROI(JNIEnv *env, jclass c,
        jobject roi)
{
    if (roi)
        get_rect(env, roi, g_roi);
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_get_1objectROI(JNIEnv *env, jclass c,
        jobject roi)
{
    if (roi)
        set_rect(env, roi, g_roi);
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_inverse_1objectsel(JNIEnv *env, jclass c,
        jbyteArray mask, jint w, jint h)
{
    int i, n = mask_len(env, mask, w, h);
    jbyte *m;
    if (n <= 0 || !(m = (*env)->GetPrimitiveArrayCritical(env, mask, NULL)))
        return;
    for (i = 0; i < n; i++)
        m[i] = m[i] ? 0 : 1;
    (*env)->ReleasePrimitiveArrayCritical(env, mask, m, 0);
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_set_1brush_1radius(JNIEnv *env, jclass c,
        jint r)
{
    g_radius = r;
}

JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_get_1brush_1radius(JNIEnv *env, jclass c)
{
    return g_radius;
}

/* Mean colour of the 3x3 around (x, y), to be less sensitive to noise. */
static void take_seed(const jint *img, int w, int h, int x, int y)
{
    int s[3] = { 0, 0, 0 }, n = 0, i, j;
    for (j = y - 1; j <= y + 1; j++)
        for (i = x - 1; i <= x + 1; i++) {
            unsigned int p;
            if (i < 0 || j < 0 || i >= w || j >= h)
                continue;
            p = (unsigned int)img[j * w + i];
            s[0] += (p >> 16) & 255;
            s[1] += (p >> 8) & 255;
            s[2] += p & 255;
            n++;
        }
    for (i = 0; i < 3; i++)
        g_seed[i] = s[i] / n;
    g_has_seed = 1;
}

static int near_seed(unsigned int p)
{
    int dr = (int)((p >> 16) & 255) - g_seed[0];
    int dg = (int)((p >> 8) & 255) - g_seed[1];
    int db = (int)(p & 255) - g_seed[2];
    return dr * dr + dg * dg + db * db <= COLOR_THRES2;
}

/*
 * Smart brush: 4-connected flood from (px, py) over pixels inside the brush disc whose colour is
 * close to the seed; they become val. box gets the changed pixels' bounds (left > right if none).
 */
static int brush_fill(const jint *img, jbyte *m, int w, int h, int px, int py, int val, int *box)
{
    int r = g_radius > 0 ? g_radius : 1;
    int x0 = clampi(px - r, 0, w - 1), y0 = clampi(py - r, 0, h - 1);
    int bw = clampi(px + r, 0, w - 1) - x0 + 1, bh = clampi(py + r, 0, h - 1) - y0 + 1;
    unsigned char *seen = calloc((size_t)bw * bh, 1);
    int *stack = malloc(sizeof(int) * bw * bh);
    int sp = 0;

    box[0] = w; box[1] = h; box[2] = -1; box[3] = -1;
    if (!seen || !stack) {
        free(seen);
        free(stack);
        return MI_ERR_ALLOC_MEM_FAIL;
    }
    if (near_seed((unsigned int)img[py * w + px])) {
        seen[(py - y0) * bw + px - x0] = 1;
        stack[sp++] = (py - y0) * bw + px - x0;
    }
    while (sp > 0) {
        int k = stack[--sp], x = x0 + k % bw, y = y0 + k / bw, d;
        static const int dx[4] = { 1, -1, 0, 0 }, dy[4] = { 0, 0, 1, -1 };
        if (m[y * w + x] != val) {
            m[y * w + x] = (jbyte)val;
            if (x < box[0]) box[0] = x;
            if (y < box[1]) box[1] = y;
            if (x > box[2]) box[2] = x;
            if (y > box[3]) box[3] = y;
        }
        for (d = 0; d < 4; d++) {
            int nx = x + dx[d], ny = y + dy[d], nk;
            if (nx < x0 || ny < y0 || nx >= x0 + bw || ny >= y0 + bh)
                continue;
            if ((nx - px) * (nx - px) + (ny - py) * (ny - py) > r * r)
                continue;
            nk = (ny - y0) * bw + nx - x0;
            if (seen[nk] || !near_seed((unsigned int)img[ny * w + nx]))
                continue;
            seen[nk] = 1;
            stack[sp++] = nk;
        }
    }
    free(seen);
    free(stack);
    return MI_SUCCESS;
}

/* Called as (img, mask, w, h, point, flag, action, outRect): flag and action are swapped. */
JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_modify_1objectsel(JNIEnv *env, jclass c,
        jintArray data, jbyteArray bmask, jint w, jint h, jobject point, jint flag, jint action,
        jobject outRect)
{
    int box[4] = { 0, 0, 0, 0 }, px, py, ret;
    jclass pc;
    jint *img;
    jbyte *m;

    if (w <= 0 || h <= 0 || !data || !point || mask_len(env, bmask, w, h) < w * h
            || (*env)->GetArrayLength(env, data) < w * h)
        return MI_ERR_INVALID_PARAM;
    pc = (*env)->GetObjectClass(env, point);
    px = clampi((*env)->GetIntField(env, point, (*env)->GetFieldID(env, pc, "x", "I")), 0, w - 1);
    py = clampi((*env)->GetIntField(env, point, (*env)->GetFieldID(env, pc, "y", "I")), 0, h - 1);

    img = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    m = img ? (*env)->GetPrimitiveArrayCritical(env, bmask, NULL) : NULL;
    if (!m) {
        if (img)
            (*env)->ReleasePrimitiveArrayCritical(env, data, img, JNI_ABORT);
        return MI_ERR_ALLOC_MEM_FAIL;
    }
    if (action == MI_TOUCH_DOWN || !g_has_seed)
        take_seed(img, w, h, px, py);
    ret = brush_fill(img, m, w, h, px, py, flag == MI_SEG_SMART_DEL ? 0 : 1, box);
    (*env)->ReleasePrimitiveArrayCritical(env, bmask, m, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, data, img, JNI_ABORT);
    if (action == MI_TOUCH_UP)
        g_has_seed = 0;

    if (box[0] > box[2]) {
        memset(box, 0, sizeof(box));
    } else {
        roi_union(box);
    }
    if (outRect)
        set_rect(env, outRect, box);
    return ret;
}

/*
 * Lasso: Java drew a closed outline of 1 (add) or 3 (del). Flood the outside from the roi's
 * border (4-connected, stopped by the outline); the unreached rest of the roi is inside.
 */
JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_ObjectSel_fill_1mask(JNIEnv *env, jclass c,
        jbyteArray bmask, jint w, jint h, jobject boundary, jint flag)
{
    int n = mask_len(env, bmask, w, h), b[4] = { 0, 0, 0, 0 };
    int del = flag == MI_SEG_LASSO_DEL, wall = del ? 3 : 1;
    int x0, y0, bw, bh, sp = 0, x, y, i;
    unsigned char *seen;
    int *stack;
    jbyte *m;

    if (n < w * h || n <= 0)
        return MI_ERR_INVALID_PARAM;
    if (boundary)
        get_rect(env, boundary, b);
    b[0] = clampi(b[0], 0, w - 1); b[1] = clampi(b[1], 0, h - 1);
    b[2] = clampi(b[2], 0, w - 1); b[3] = clampi(b[3], 0, h - 1);
    if (b[0] > b[2] || b[1] > b[3]) {
        b[0] = 0; b[1] = 0; b[2] = w - 1; b[3] = h - 1;
    }
    x0 = b[0]; y0 = b[1]; bw = b[2] - x0 + 1; bh = b[3] - y0 + 1;
    seen = calloc((size_t)bw * bh, 1);
    stack = malloc(sizeof(int) * bw * bh);
    m = (seen && stack) ? (*env)->GetPrimitiveArrayCritical(env, bmask, NULL) : NULL;
    if (!m) {
        free(seen);
        free(stack);
        return MI_ERR_ALLOC_MEM_FAIL;
    }

#define SEED(xx, yy) do { int k_ = ((yy) - y0) * bw + (xx) - x0; \
        if (!seen[k_] && m[(yy) * w + (xx)] != wall) { seen[k_] = 1; stack[sp++] = k_; } } while (0)
    for (x = x0; x < x0 + bw; x++) {
        SEED(x, y0);
        SEED(x, y0 + bh - 1);
    }
    for (y = y0; y < y0 + bh; y++) {
        SEED(x0, y);
        SEED(x0 + bw - 1, y);
    }
    while (sp > 0) {
        int k = stack[--sp];
        x = x0 + k % bw;
        y = y0 + k / bw;
        if (x > x0) SEED(x - 1, y);
        if (x < x0 + bw - 1) SEED(x + 1, y);
        if (y > y0) SEED(x, y - 1);
        if (y < y0 + bh - 1) SEED(x, y + 1);
    }
#undef SEED

    for (y = 0; y < bh; y++)
        for (x = 0; x < bw; x++)
            if (!seen[y * bw + x])
                m[(y + y0) * w + x + x0] = del ? 0 : 1;
    for (i = 0; i < n; i++)     /* outline pixels outside the roi, if any */
        if (m[i] == 3)
            m[i] = 0;
    (*env)->ReleasePrimitiveArrayCritical(env, bmask, m, 0);
    free(seen);
    free(stack);
    return MI_SUCCESS;
}
