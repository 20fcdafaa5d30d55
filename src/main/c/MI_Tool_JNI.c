/*
 * MI_Tool_JNI: the editor's own object-tool natives (jni/MITool), used by ToolFilter: the
 * eraser (fills the selected object from its surroundings on a Java thread while others poll
 * its state), object copy with scale and rotation, and object recolouring.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MI_SUCCESS 0xA000
#define MI_ERR_ALLOC_MEM_FAIL 0xA001
#define MI_ERR_INVALID_PARAM 0xA002
#define MI_ERR_OVER_ERASE_REGION 0xA004
#define MI_ERR_PROCESSING 0xA006
#define MI_ERR_USER_CANCEL 0xA007
#define MI_ERR_INIT_ERASER 0xA009
#define MI_ERR_NO_SELECTED_REGION 0xA00A
#define MI_FLAG_ALREADY_DONE 0xD001
#define MI_FLAG_STOP_PROCESS 0xD002
#define MI_FLAG_PROCESSING 0xD003

#define FN(name) Java_com_sec_android_mimage_photoeditor_jni_MITool_##name

typedef struct { int l, t, r, b; } Box;     /* right/bottom inclusive */

/* Eraser state, all guarded by g_lock. g_work (over g_wbox) belongs to the running start. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_inited, g_running, g_cancel, g_status;
static int g_w, g_h;                        /* image size of the last start */
static int *g_work;                         /* fill in progress, or NULL */
static Box g_wbox;
static int *g_saved;                        /* original pixels of g_sbox, for recover */
static Box g_sbox;

static void get_rect(JNIEnv *env, jobject r, Box *b)
{
    jclass cls = (*env)->GetObjectClass(env, r);
    b->l = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "left", "I"));
    b->t = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "top", "I"));
    b->r = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "right", "I"));
    b->b = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "bottom", "I"));
}

static int rect_empty(const Box *b)
{
    return b->l >= b->r || b->t >= b->b;
}

/* Intersects b with the w x h image; returns 0 when nothing is left. */
static int clip_box(Box *b, int w, int h)
{
    if (b->l < 0) b->l = 0;
    if (b->t < 0) b->t = 0;
    if (b->r > w - 1) b->r = w - 1;
    if (b->b > h - 1) b->b = h - 1;
    return b->l <= b->r && b->t <= b->b;
}

/* True when arr holds at least w*h elements. */
static int arr_ok(JNIEnv *env, jarray arr, int w, int h)
{
    return arr && w > 0 && h > 0 && (long long)w * h <= (*env)->GetArrayLength(env, arr);
}

static int clamp255(double v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : (int)(v + 0.5));
}

/*
 * One onion-peel layer: every unknown pixel (st 0) with a known 8-neighbour (st 1) becomes
 * the weighted mean of those neighbours (4-neighbours count twice). Returns the count filled.
 */
static int fill_layer(int *px, unsigned char *st, int bw, int bh)
{
    static const int dx[8] = { 1, -1, 0, 0, 1, 1, -1, -1 };
    static const int dy[8] = { 0, 0, 1, -1, 1, -1, 1, -1 };
    static const int wt[8] = { 2, 2, 2, 2, 1, 1, 1, 1 };
    int x, y, k, n = 0, i;

    for (y = 0; y < bh; y++) {
        for (x = 0; x < bw; x++) {
            int s[4] = { 0, 0, 0, 0 }, sw = 0;
            if (st[y * bw + x] != 0)
                continue;
            for (k = 0; k < 8; k++) {
                int nx = x + dx[k], ny = y + dy[k];
                unsigned int c;
                if (nx < 0 || ny < 0 || nx >= bw || ny >= bh || st[ny * bw + nx] != 1)
                    continue;
                c = (unsigned int)px[ny * bw + nx];
                s[0] += wt[k] * (c >> 24);
                s[1] += wt[k] * ((c >> 16) & 255);
                s[2] += wt[k] * ((c >> 8) & 255);
                s[3] += wt[k] * (c & 255);
                sw += wt[k];
            }
            if (sw == 0)
                continue;
            for (k = 0; k < 4; k++)
                s[k] = (s[k] + sw / 2) / sw;
            px[y * bw + x] = (int)(((unsigned int)s[0] << 24) | (s[1] << 16) | (s[2] << 8) | s[3]);
            st[y * bw + x] = 2;
            n++;
        }
    }
    for (i = 0; i < bw * bh; i++)
        if (st[i] == 2)
            st[i] = 1;
    return n;
}

JNIEXPORT jint JNICALL FN(init_1eraser)(JNIEnv *env, jclass cls, jintArray out, jbyteArray mask,
        jint w, jint h, jobject roi)
{
    int ret = MI_SUCCESS;
    if (w <= 0 || h <= 0)
        return MI_ERR_INVALID_PARAM;
    pthread_mutex_lock(&g_lock);
    if (g_running) {
        ret = MI_ERR_PROCESSING;
    } else {
        g_inited = 1;
        g_cancel = 0;
        g_status = 0;
        g_w = w;
        g_h = h;
        free(g_saved);
        g_saved = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(destroy_1eraser)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_inited = 0;
    g_cancel = 1;                   /* a running start stops at its next layer */
    if (!g_running)
        g_status = 0;
    free(g_saved);
    g_saved = NULL;
    pthread_mutex_unlock(&g_lock);
    return MI_SUCCESS;
}

JNIEXPORT jint JNICALL FN(check_1eraser_1region)(JNIEnv *env, jclass cls, jint w, jint h,
        jobject roi)
{
    Box b;
    if (!roi)
        return MI_ERR_NO_SELECTED_REGION;
    get_rect(env, roi, &b);
    if (rect_empty(&b))
        return MI_ERR_NO_SELECTED_REGION;
    if (w <= 0 || h <= 0)
        return MI_ERR_INVALID_PARAM;
    if ((long long)(b.r - b.l + 1) * (b.b - b.t + 1) * 5 > (long long)w * h)
        return MI_ERR_OVER_ERASE_REGION;
    return MI_SUCCESS;
}

JNIEXPORT void JNICALL FN(set_1status_1eraser)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_status = MI_FLAG_PROCESSING;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL FN(get_1status_1eraser)(JNIEnv *env, jclass cls)
{
    int s;
    pthread_mutex_lock(&g_lock);
    s = g_status;
    pthread_mutex_unlock(&g_lock);
    return s;
}

static jint cancel_eraser(void)
{
    pthread_mutex_lock(&g_lock);
    g_cancel = 1;
    g_status = MI_FLAG_STOP_PROCESS;
    pthread_mutex_unlock(&g_lock);
    return MI_SUCCESS;
}

JNIEXPORT jint JNICALL FN(exit_1eraser)(JNIEnv *env, jclass cls)
{
    return cancel_eraser();
}

JNIEXPORT jint JNICALL FN(stop_1eraser)(JNIEnv *env, jclass cls)
{
    return cancel_eraser();
}

/* Ends a run: unpublishes the work buffer and sets the status; returns ret. */
static jint end_run(jint ret)
{
    pthread_mutex_lock(&g_lock);
    g_work = NULL;
    g_running = 0;
    g_status = ret == MI_ERR_USER_CANCEL ? MI_FLAG_STOP_PROCESS : MI_FLAG_ALREADY_DONE;
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/*
 * Blocks until the mask != 0 pixels of roi are filled from their surroundings and written
 * into out. Works on its own copies; the Java arrays are held only while copying.
 */
JNIEXPORT jint JNICALL FN(start_1eraser)(JNIEnv *env, jclass cls, jintArray out, jbyteArray mask,
        jint w, jint h, jobject roi)
{
    Box b, wb;
    int bw, bh, x, y, n, ret = MI_SUCCESS;
    int *px, *sv;
    unsigned char *st;
    jint *o;
    jbyte *m;

    if (!roi || !arr_ok(env, out, w, h) || !arr_ok(env, mask, w, h))
        return MI_ERR_INVALID_PARAM;
    get_rect(env, roi, &b);

    pthread_mutex_lock(&g_lock);
    if (g_running) {
        pthread_mutex_unlock(&g_lock);
        return MI_ERR_PROCESSING;
    }
    g_running = 1;
    if (!g_inited)
        ret = MI_ERR_INIT_ERASER;
    else if (g_cancel)
        ret = MI_ERR_USER_CANCEL;
    pthread_mutex_unlock(&g_lock);
    if (ret != MI_SUCCESS)
        return end_run(ret);
    if (rect_empty(&b) || !clip_box(&b, w, h))
        return end_run(MI_ERR_NO_SELECTED_REGION);

    /* work area: roi plus a one-pixel ring of known surroundings */
    wb.l = b.l - 1; wb.t = b.t - 1; wb.r = b.r + 1; wb.b = b.b + 1;
    clip_box(&wb, w, h);
    bw = wb.r - wb.l + 1;
    bh = wb.b - wb.t + 1;
    px = malloc(sizeof(int) * bw * bh);
    st = malloc(bw * bh);
    sv = malloc(sizeof(int) * (b.r - b.l + 1) * (b.b - b.t + 1));
    o = (*env)->GetIntArrayElements(env, out, NULL);
    m = (*env)->GetByteArrayElements(env, mask, NULL);
    if (!px || !st || !sv || !o || !m) {
        if (o) (*env)->ReleaseIntArrayElements(env, out, o, JNI_ABORT);
        if (m) (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
        free(px); free(st); free(sv);
        return end_run(MI_ERR_ALLOC_MEM_FAIL);
    }
    for (y = wb.t; y <= wb.b; y++) {
        for (x = wb.l; x <= wb.r; x++) {
            int i = (y - wb.t) * bw + (x - wb.l);
            int in = x >= b.l && x <= b.r && y >= b.t && y <= b.b;
            px[i] = o[y * w + x];
            st[i] = in && m[y * w + x] != 0 ? 0 : 1;
            if (in)
                sv[(y - b.t) * (b.r - b.l + 1) + (x - b.l)] = o[y * w + x];
        }
    }
    (*env)->ReleaseIntArrayElements(env, out, o, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);

    pthread_mutex_lock(&g_lock);
    free(g_saved);
    g_saved = sv;
    g_sbox = b;
    g_work = px;
    g_wbox = wb;
    g_w = w;
    g_h = h;
    pthread_mutex_unlock(&g_lock);

    /* peel inward one layer at a time; draw_eraser shows the progress between layers */
    do {
        pthread_mutex_lock(&g_lock);
        n = g_cancel ? -1 : fill_layer(px, st, bw, bh);
        pthread_mutex_unlock(&g_lock);
    } while (n > 0);

    if (n < 0) {
        ret = MI_ERR_USER_CANCEL;
    } else {
        /* write the filled roi back under the lock, so draw never sees half of it */
        pthread_mutex_lock(&g_lock);
        o = (*env)->GetIntArrayElements(env, out, NULL);
        if (o) {
            for (y = b.t; y <= b.b; y++)
                memcpy(o + y * w + b.l, px + (y - wb.t) * bw + (b.l - wb.l),
                        sizeof(int) * (b.r - b.l + 1));
            (*env)->ReleaseIntArrayElements(env, out, o, 0);
        } else {
            ret = MI_ERR_ALLOC_MEM_FAIL;
        }
        pthread_mutex_unlock(&g_lock);
    }
    ret = end_run(ret);
    free(px);
    free(st);
    return ret;
}

/* Puts the pixels saved by the last start back into out. */
JNIEXPORT jint JNICALL FN(recover_1eraser)(JNIEnv *env, jclass cls, jintArray out,
        jbyteArray mask, jint w, jint h, jobject roi)
{
    int ret = MI_SUCCESS, y, sw;
    jint *o;

    if (!arr_ok(env, out, w, h))
        return MI_ERR_INVALID_PARAM;
    pthread_mutex_lock(&g_lock);
    if (g_running) {
        ret = MI_ERR_PROCESSING;
    } else if (!g_saved || w != g_w || h != g_h) {
        ret = MI_ERR_INIT_ERASER;
    } else if ((o = (*env)->GetIntArrayElements(env, out, NULL)) == NULL) {
        ret = MI_ERR_ALLOC_MEM_FAIL;
    } else {
        sw = g_sbox.r - g_sbox.l + 1;
        for (y = g_sbox.t; y <= g_sbox.b; y++)
            memcpy(o + y * w + g_sbox.l, g_saved + (y - g_sbox.t) * sw, sizeof(int) * sw);
        (*env)->ReleaseIntArrayElements(env, out, o, 0);
        g_status = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/*
 * Draws the image (out, w x h) with the fill's current progress, scaled to the view rect
 * (inclusive), into the view-sized preview buffer.
 */
JNIEXPORT jint JNICALL FN(draw_1eraser)(JNIEnv *env, jclass cls, jintArray prev, jint vw, jint vh,
        jintArray out, jint w, jint h, jobject roi, jobject rect)
{
    Box r;
    int rw, rh, vx, vy, ww;
    jsize plen;
    jint *p, *o;

    if (!rect || !arr_ok(env, prev, vw, vh) || !arr_ok(env, out, w, h))
        return MI_ERR_INVALID_PARAM;
    get_rect(env, rect, &r);
    rw = r.r - r.l + 1;
    rh = r.b - r.t + 1;
    if (rw <= 0 || rh <= 0)
        return MI_ERR_INVALID_PARAM;
    plen = (*env)->GetArrayLength(env, prev);

    pthread_mutex_lock(&g_lock);
    p = (*env)->GetIntArrayElements(env, prev, NULL);
    o = (*env)->GetIntArrayElements(env, out, NULL);
    if (!p || !o) {
        if (p) (*env)->ReleaseIntArrayElements(env, prev, p, JNI_ABORT);
        if (o) (*env)->ReleaseIntArrayElements(env, out, o, JNI_ABORT);
        pthread_mutex_unlock(&g_lock);
        return MI_ERR_ALLOC_MEM_FAIL;
    }
    ww = g_wbox.r - g_wbox.l + 1;
    for (vy = r.t < 0 ? 0 : r.t; vy <= r.b && vy < vh; vy++) {
        int iy = (int)((long long)(vy - r.t) * h / rh);
        for (vx = r.l < 0 ? 0 : r.l; vx <= r.r && vx < vw; vx++) {
            int ix = (int)((long long)(vx - r.l) * w / rw);
            long long idx = (long long)vy * vw + vx;
            jint c = o[iy * w + ix];
            if (idx >= plen)
                break;
            if (g_work && w == g_w && h == g_h && ix >= g_wbox.l && ix <= g_wbox.r
                    && iy >= g_wbox.t && iy <= g_wbox.b)
                c = g_work[(iy - g_wbox.t) * ww + (ix - g_wbox.l)];
            p[idx] = c;
        }
    }
    (*env)->ReleaseIntArrayElements(env, out, o, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, prev, p, 0);
    pthread_mutex_unlock(&g_lock);
    return MI_SUCCESS;
}

/* Normalises the mask to 0/1 inside roi (the whole image when roi is empty). */
JNIEXPORT jint JNICALL FN(init_1copy_1mask)(JNIEnv *env, jclass cls, jbyteArray mask, jint w,
        jint h, jobject roi, jint step)
{
    Box b = { 0, 0, w - 1, h - 1 };
    int x, y;
    jbyte *m;

    if (!arr_ok(env, mask, w, h))
        return MI_ERR_INVALID_PARAM;
    if (roi) {
        get_rect(env, roi, &b);
        if (rect_empty(&b)) {
            b.l = 0; b.t = 0; b.r = w - 1; b.b = h - 1;
        }
    }
    if (!clip_box(&b, w, h))
        return MI_SUCCESS;
    m = (*env)->GetByteArrayElements(env, mask, NULL);
    if (!m)
        return MI_ERR_ALLOC_MEM_FAIL;
    for (y = b.t; y <= b.b; y++)
        for (x = b.l; x <= b.r; x++)
            m[y * w + x] = m[y * w + x] != 0;
    (*env)->ReleaseByteArrayElements(env, mask, m, 0);
    return MI_SUCCESS;
}

/*
 * Scales the object (ow x oh) to destW x destH, rotates it by angle degrees about its centre,
 * centres it in rect (dst coordinates) and writes the pixels whose objMask is set; mask (dw x dh)
 * becomes the pasted object's selection.
 */
JNIEXPORT jint JNICALL FN(copy_1object)(JNIEnv *env, jclass cls, jintArray dst, jbyteArray mask,
        jint dw, jint dh, jintArray obj, jbyteArray objMask, jint ow, jint oh, jint destW,
        jint destH, jint angle, jobject rect, jint touch)
{
    Box r;
    double a, cs, sn, cx, cy, fx, fy;
    int x, y;
    jint *d, *s;
    jbyte *om, *dm = NULL;

    if (!rect || !arr_ok(env, dst, dw, dh) || !arr_ok(env, obj, ow, oh)
            || !arr_ok(env, objMask, ow, oh) || destW <= 0 || destH <= 0)
        return MI_ERR_INVALID_PARAM;
    get_rect(env, rect, &r);
    cx = (r.l + r.r) / 2.0;
    cy = (r.t + r.b) / 2.0;
    if (arr_ok(env, mask, dw, dh) && (dm = (*env)->GetByteArrayElements(env, mask, NULL)) != NULL)
        memset(dm, 0, (size_t)dw * dh);
    if (!clip_box(&r, dw, dh)) {
        if (dm) (*env)->ReleaseByteArrayElements(env, mask, dm, 0);
        return MI_SUCCESS;
    }
    a = angle * M_PI / 180.0;
    cs = cos(a);
    sn = sin(a);
    fx = (double)ow / destW;
    fy = (double)oh / destH;

    d = (*env)->GetIntArrayElements(env, dst, NULL);
    s = (*env)->GetIntArrayElements(env, obj, NULL);
    om = (*env)->GetByteArrayElements(env, objMask, NULL);
    if (d && s && om) {
        for (y = r.t; y <= r.b; y++) {
            for (x = r.l; x <= r.r; x++) {
                /* inverse transform: undo the rotation, then the scale */
                double px = x + 0.5 - cx, py = y + 0.5 - cy;
                int sx = (int)floor((px * cs + py * sn) * fx + ow / 2.0);
                int sy = (int)floor((-px * sn + py * cs) * fy + oh / 2.0);
                if (sx < 0 || sy < 0 || sx >= ow || sy >= oh || om[sy * ow + sx] == 0)
                    continue;
                d[y * dw + x] = s[sy * ow + sx];
                if (dm)
                    dm[y * dw + x] = 1;
            }
        }
    }
    if (dm) (*env)->ReleaseByteArrayElements(env, mask, dm, 0);
    if (om) (*env)->ReleaseByteArrayElements(env, objMask, om, JNI_ABORT);
    if (s) (*env)->ReleaseIntArrayElements(env, obj, s, JNI_ABORT);
    if (d) (*env)->ReleaseIntArrayElements(env, dst, d, 0);
    return d && s && om ? MI_SUCCESS : MI_ERR_ALLOC_MEM_FAIL;
}

/* Per-channel mean and deviation of n pixels (mask NULL = all) into mean[3], dev[3]. */
static int channel_stats(const jint *px, const jbyte *m, int n, double *mean, double *dev)
{
    double s[3] = { 0, 0, 0 }, q[3] = { 0, 0, 0 };
    int i, k, cnt = 0;
    for (i = 0; i < n; i++) {
        if (m && m[i] == 0)
            continue;
        for (k = 0; k < 3; k++) {
            double v = (px[i] >> (16 - 8 * k)) & 255;
            s[k] += v;
            q[k] += v * v;
        }
        cnt++;
    }
    for (k = 0; k < 3 && cnt > 0; k++) {
        mean[k] = s[k] / cnt;
        dev[k] = sqrt(fmax(q[k] / cnt - mean[k] * mean[k], 0));
    }
    return cnt;
}

/* Moves the object's colours halfway toward the other image's channel mean and deviation. */
JNIEXPORT jint JNICALL FN(copy_1recolor_1object)(JNIEnv *env, jclass cls, jintArray obj,
        jbyteArray objMask, jint w, jint h, jintArray other, jint ow, jint oh)
{
    double om[3], od[3], tm[3], td[3];
    int i, k;
    jint *s, *t;
    jbyte *m;

    if (!arr_ok(env, obj, w, h) || !arr_ok(env, objMask, w, h) || !arr_ok(env, other, ow, oh))
        return MI_ERR_INVALID_PARAM;
    s = (*env)->GetIntArrayElements(env, obj, NULL);
    m = (*env)->GetByteArrayElements(env, objMask, NULL);
    t = (*env)->GetIntArrayElements(env, other, NULL);
    if (s && m && t && channel_stats(s, m, w * h, om, od) > 0) {
        channel_stats(t, NULL, ow * oh, tm, td);
        for (i = 0; i < w * h; i++) {
            int c[3];
            if (m[i] == 0)
                continue;
            for (k = 0; k < 3; k++) {
                double v = (s[i] >> (16 - 8 * k)) & 255;
                double mean = (om[k] + tm[k]) / 2, dev = (od[k] + td[k]) / 2;
                c[k] = clamp255(mean + (v - om[k]) * (od[k] > 1 ? dev / od[k] : 1.0));
            }
            s[i] = (s[i] & (jint)0xFF000000) | (c[0] << 16) | (c[1] << 8) | c[2];
        }
    }
    if (t) (*env)->ReleaseIntArrayElements(env, other, t, JNI_ABORT);
    if (m) (*env)->ReleaseByteArrayElements(env, objMask, m, JNI_ABORT);
    if (s) (*env)->ReleaseIntArrayElements(env, obj, s, 0);
    return s && m && t ? MI_SUCCESS : MI_ERR_ALLOC_MEM_FAIL;
}
