/*
 * MI_Motion_JNI: the editor's own motion-effect natives (jni/Motion): linear and radial
 * panning blur, ghost copies and speed lines. The state lives in Java; these keep none.
 * Pixels are ARGB ints (alpha kept); mask 1 = the selected object.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define MI_SUCCESS 0xA000

#define LP_MAX_TAPS 256     /* packed 16-bit channel sums hold 256 * 255 */
#define RP_MAX_TAPS 128
#define RP_EXTENT 1311      /* zoom extent per radial sample: 0.02 in 16.16 */
#define GHOST_ALPHA 200     /* nearest ghost copy's opacity, out of 256 */
#define SLINE_ALPHA 200     /* opacity at a speed line's start, out of 256 */

/* Inclusive box [l..r]x[t..b]. */
typedef struct {
    int l, t, r, b;
} Box;

typedef struct {
    jintArray ain, aout;
    jbyteArray amask, aside;
    jint *in, *out;
    jbyte *mask, *side;
} Bufs;

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

static long long clampll(long long v, long long lo, long long hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Direction components within [-1, 1]; NaN gives 0. */
static float unit(float v)
{
    return v >= -1.0f && v <= 1.0f ? v : (v > 1.0f ? 1.0f : (v < -1.0f ? -1.0f : 0.0f));
}

static int box_empty(const Box *b)
{
    return b->l > b->r || b->t > b->b;
}

static Box box_clip(Box a, const Box *c)
{
    if (a.l < c->l) a.l = c->l;
    if (a.t < c->t) a.t = c->t;
    if (a.r > c->r) a.r = c->r;
    if (a.b > c->b) a.b = c->b;
    return a;
}

/* Reads an android.graphics.Rect; a null rect gives an empty box. */
static Box get_rect(JNIEnv *env, jobject rect)
{
    Box b = { 0, 0, -1, -1 };
    if (rect == NULL)
        return b;
    jclass cls = (*env)->GetObjectClass(env, rect);
    b.l = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "left", "I"));
    b.t = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "top", "I"));
    b.r = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "right", "I"));
    b.b = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "bottom", "I"));
    (*env)->DeleteLocalRef(env, cls);
    return b;
}

/* The area to read and write: padBdry clipped to the image, or the whole image. */
static Box region(JNIEnv *env, jobject pad, int w, int h)
{
    Box img = { 0, 0, w - 1, h - 1 };
    return pad ? box_clip(get_rect(env, pad), &img) : img;
}

static int big_enough(JNIEnv *env, jarray a, long long n)
{
    return a != NULL && (*env)->GetArrayLength(env, a) >= n;
}

static void release(JNIEnv *env, Bufs *b)
{
    if (b->side) (*env)->ReleasePrimitiveArrayCritical(env, b->aside, b->side, JNI_ABORT);
    if (b->mask) (*env)->ReleasePrimitiveArrayCritical(env, b->amask, b->mask, JNI_ABORT);
    if (b->out) (*env)->ReleasePrimitiveArrayCritical(env, b->aout, b->out, 0);
    if (b->in) (*env)->ReleasePrimitiveArrayCritical(env, b->ain, b->in, JNI_ABORT);
}

/* Pins the arrays (side is optional) after checking each holds w*h entries; 0 on failure. */
static int acquire(JNIEnv *env, Bufs *b, jintArray in, jbyteArray mask, jintArray out,
                   jbyteArray side, int w, int h)
{
    long long n = (long long)w * h;
    b->ain = in; b->amask = mask; b->aout = out; b->aside = side;
    b->in = b->out = NULL;
    b->mask = b->side = NULL;
    if (w <= 0 || h <= 0 || !big_enough(env, in, n) || !big_enough(env, mask, n)
        || !big_enough(env, out, n) || (side && !big_enough(env, side, n)))
        return 0;
    b->in = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    b->out = b->in ? (*env)->GetPrimitiveArrayCritical(env, out, NULL) : NULL;
    b->mask = b->out ? (*env)->GetPrimitiveArrayCritical(env, mask, NULL) : NULL;
    if (b->mask && side)
        b->side = (*env)->GetPrimitiveArrayCritical(env, side, NULL);
    if (!b->mask || (side && !b->side)) {
        release(env, b);
        return 0;
    }
    return 1;
}

static void copy_box(const jint *in, jint *out, int w, const Box *r)
{
    for (int y = r->t; y <= r->b; y++)
        for (int x = r->l; x <= r->r; x++)
            out[y * w + x] = in[y * w + x];
}

/* s over d with opacity a/256; d's alpha is kept. */
static jint blend(jint d, jint s, int a)
{
    unsigned int du = (unsigned int)d, su = (unsigned int)s;
    unsigned int rb = ((du & 0xFF00FF) * (256 - a) + (su & 0xFF00FF) * a) >> 8;
    unsigned int g = ((du & 0xFF00) * (256 - a) + (su & 0xFF00) * a) >> 8;
    return (jint)((du & 0xFF000000u) | (rb & 0xFF00FF) | (g & 0xFF00));
}

/* Average of n pixels from packed sums (R|B and A|G, 16 bits a lane) with c's alpha. */
static jint average(unsigned int rb, unsigned int ag, int n, jint c)
{
    unsigned int r = ((rb >> 16) + n / 2) / n, b = ((rb & 0xFFFF) + n / 2) / n;
    unsigned int g = ((ag & 0xFFFF) + n / 2) / n;
    return (jint)(((unsigned int)c & 0xFF000000u) | (r << 16) | (g << 8) | b);
}

#define ACC(c) do { unsigned int u_ = (unsigned int)(c); \
    rb += u_ & 0xFF00FF; ag += (u_ >> 8) & 0xFF00FF; } while (0)

/*
 * Linear panning: each unselected pixel in r averages n samples at k*(tx, ty), k = 0..n-1,
 * (L1 step 1 a sample), so colours smear against (tx, ty). Samples clamp to r.
 */
static void linear(const Bufs *b, int w, Box r, float tx, float ty, int step)
{
    int ox[LP_MAX_TAPS], oy[LP_MAX_TAPS], idx[LP_MAX_TAPS];
    int size = r.r - r.l > r.b - r.t ? r.r - r.l + 1 : r.b - r.t + 1;
    int n = clampi((int)((long long)step * size / 100) + 1, 1, LP_MAX_TAPS);
    int minx = 0, maxx = 0, miny = 0, maxy = 0;

    tx = unit(tx);
    ty = unit(ty);
    for (int k = 0; k < n; k++) {
        ox[k] = (int)lroundf(k * tx);
        oy[k] = (int)lroundf(k * ty);
        idx[k] = oy[k] * w + ox[k];
        if (ox[k] < minx) minx = ox[k];
        if (ox[k] > maxx) maxx = ox[k];
        if (oy[k] < miny) miny = oy[k];
        if (oy[k] > maxy) maxy = oy[k];
    }
    for (int y = r.t; y <= r.b; y++) {
        int yin = y + miny >= r.t && y + maxy <= r.b;
        for (int x = r.l; x <= r.r; x++) {
            int i = y * w + x;
            unsigned int rb = 0, ag = 0;
            if (b->mask[i]) {
                b->out[i] = b->in[i];
                continue;
            }
            if (yin && x + minx >= r.l && x + maxx <= r.r) {
                const jint *p = b->in + i;
                for (int k = 0; k < n; k++)
                    ACC(p[idx[k]]);
            } else {
                for (int k = 0; k < n; k++) {
                    int sx = clampi(x + ox[k], r.l, r.r), sy = clampi(y + oy[k], r.t, r.b);
                    ACC(b->in[sy * w + sx]);
                }
            }
            b->out[i] = average(rb, ag, n, b->in[i]);
        }
    }
}

/*
 * Radial panning: each unselected pixel averages samples on the segment from itself towards
 * (cx, cy), reaching n * 2% of the way; about one sample a pixel of that span.
 */
static void radial(const Bufs *b, int w, Box r, int n, int cx, int cy)
{
    long long f = (long long)clampi(n, 1, 64) * RP_EXTENT;

    for (int y = r.t; y <= r.b; y++) {
        for (int x = r.l; x <= r.r; x++) {
            int i = y * w + x;
            long long dx = (long long)cx - x, dy = (long long)cy - y;
            long long d = llabs(dx) > llabs(dy) ? llabs(dx) : llabs(dy);
            long long span = (d * f) >> 16;
            int m = span >= RP_MAX_TAPS ? RP_MAX_TAPS : (int)span + 1;
            unsigned int rb = 0, ag = 0;
            if (b->mask[i] || m < 2) {
                b->out[i] = b->in[i];
                continue;
            }
            /* 16.16 positions stepping towards the centre by (d * f / m) a sample. */
            long long px = ((long long)x << 16) + 32768, py = ((long long)y << 16) + 32768;
            long long sx = dx * f / m, sy = dy * f / m;
            for (int k = 0; k < m; k++, px += sx, py += sy)
                ACC(b->in[clampll(py >> 16, r.t, r.b) * w + clampll(px >> 16, r.l, r.r)]);
            b->out[i] = average(rb, ag, m, b->in[i]);
        }
    }
}

/* Puts the object (mask == 1 in ob) back on top. */
static void paste_object(const Bufs *b, int w, const Box *ob)
{
    for (int y = ob->t; y <= ob->b; y++)
        for (int x = ob->l; x <= ob->r; x++)
            if (b->mask[y * w + x] == 1)
                b->out[y * w + x] = b->in[y * w + x];
}

/* Ghosts: copies of the object at k*(dx, dy), k = n..1, fading with k, then the object. */
static void ghost(const Bufs *b, int w, Box r, Box bdry, int n, int dx, int dy)
{
    Box ob = box_clip(bdry, &r);

    copy_box(b->in, b->out, w, &r);
    if (box_empty(&ob))
        return;
    for (int k = n; k >= 1; k--) {
        long long ox = (long long)k * dx, oy = (long long)k * dy;
        int a = GHOST_ALPHA * (n + 1 - k) / (n + 1);
        /* Source pixels whose shifted position stays inside r. */
        long long l = ob.l > r.l - ox ? ob.l : r.l - ox, rr = ob.r < r.r - ox ? ob.r : r.r - ox;
        long long t = ob.t > r.t - oy ? ob.t : r.t - oy, bb = ob.b < r.b - oy ? ob.b : r.b - oy;
        if (l > rr || t > bb || a <= 0)
            continue;
        for (int y = (int)t; y <= (int)bb; y++) {
            int d = (int)((y + oy) * w + ox);
            for (int x = (int)l; x <= (int)rr; x++)
                if (b->mask[y * w + x] == 1)
                    b->out[d + x] = blend(b->out[d + x], b->in[y * w + x], a);
        }
    }
    paste_object(b, w, &ob);
}

/* Speed lines: from each edge pixel in bdry, a fading streak along (dx, dy) * side / 100. */
static void sline(const Bufs *b, int w, Box r, Box bdry, int dx, int dy)
{
    Box ob = box_clip(bdry, &r);

    copy_box(b->in, b->out, w, &r);
    if (box_empty(&ob))
        return;
    for (int y = ob.t; y <= ob.b; y++) {
        for (int x = ob.l; x <= ob.r; x++) {
            int v = (unsigned char)b->side[y * w + x];
            if (v > 100)
                v = 100;
            double ex = (double)dx * v / 100, ey = (double)dy * v / 100;
            /* One pixel a step along the major axis; the streak stops where it leaves r. */
            long long steps = (long long)fmax(fabs(ex), fabs(ey));
            jint c = b->in[y * w + x];
            for (long long s = 1; s < steps; s++) {
                int px = x + (int)lround(ex * s / steps), py = y + (int)lround(ey * s / steps);
                if (px < r.l || px > r.r || py < r.t || py > r.b)
                    break;
                jint *o = &b->out[py * w + px];
                *o = blend(*o, c, (int)(SLINE_ALPHA * (steps - s) / steps));
            }
        }
    }
    paste_object(b, w, &ob);
}

static void linear_call(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out, jint w, jint h,
                        jfloat tx, jfloat ty, jint step, jobject pad, int use_pad)
{
    Bufs b;
    Box r;
    r = region(env, use_pad ? pad : NULL, w, h);
    if ((use_pad && pad == NULL) || box_empty(&r) || !acquire(env, &b, in, mask, out, NULL, w, h))
        return;
    linear(&b, w, r, tx, ty, step);
    release(env, &b);
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_LinearPanning(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jfloat tx, jfloat ty, jint step)
{
    (void)cls;
    linear_call(env, in, mask, out, w, h, tx, ty, step, NULL, 0);
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_LinearPanningWithPad(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jfloat tx, jfloat ty, jint step,
        jobject pad)
{
    (void)cls;
    linear_call(env, in, mask, out, w, h, tx, ty, step, pad, 1);
}

static jint radial_call(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out, jint w, jint h,
                        jint n, jint cx, jint cy, jobject pad, int use_pad)
{
    Bufs b;
    Box r;
    r = region(env, use_pad ? pad : NULL, w, h);
    if ((use_pad && pad == NULL) || box_empty(&r) || !acquire(env, &b, in, mask, out, NULL, w, h))
        return n;
    radial(&b, w, r, n, cx, cy);
    release(env, &b);
    return n;
}

/* Returns n, which Java keeps as the next call's pre. */
JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_RadialPanning(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jint pre, jint n,
        jint cx, jint cy)
{
    (void)cls; (void)pre;
    return radial_call(env, in, mask, out, w, h, n, cx, cy, NULL, 0);
}

JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_RadialPanningWithPad(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jint pre, jint n,
        jint cx, jint cy, jobject pad)
{
    (void)cls; (void)pre;
    return radial_call(env, in, mask, out, w, h, n, cx, cy, pad, 1);
}

static jint ghost_call(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out, jint w, jint h,
                       jint n, jint dx, jint dy, jobject bdry, jobject pad, int use_pad)
{
    Bufs b;
    Box r, ob;
    r = region(env, use_pad ? pad : NULL, w, h);
    ob = get_rect(env, bdry);
    if ((use_pad && pad == NULL) || box_empty(&r) || !acquire(env, &b, in, mask, out, NULL, w, h))
        return MI_SUCCESS;
    ghost(&b, w, r, ob, n < 0 ? 0 : n, dx, dy);
    release(env, &b);
    return MI_SUCCESS;
}

JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_MakeGhostTrans(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jint n, jint dx, jint dy,
        jobject bdry)
{
    (void)cls;
    return ghost_call(env, in, mask, out, w, h, n, dx, dy, bdry, NULL, 0);
}

JNIEXPORT jint JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_MakeGhostTransWithPad(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jint n, jint dx, jint dy,
        jobject bdry, jobject pad)
{
    (void)cls;
    return ghost_call(env, in, mask, out, w, h, n, dx, dy, bdry, pad, 1);
}

static void sline_call(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out, jint w, jint h,
                       jbyteArray side, jint dx, jint dy, jobject bdry, jobject pad, int use_pad)
{
    Bufs b;
    Box r, ob;
    if (side == NULL)
        return;
    r = region(env, use_pad ? pad : NULL, w, h);
    ob = get_rect(env, bdry);
    if ((use_pad && pad == NULL) || box_empty(&r) || !acquire(env, &b, in, mask, out, side, w, h))
        return;
    sline(&b, w, r, ob, dx, dy);
    release(env, &b);
}

/* scale is not needed: Java has already scaled (dx, dy) to the image. */
JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_MakeSLineTrans(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jbyteArray side,
        jint dx, jint dy, jobject bdry, jfloat scale)
{
    (void)cls; (void)scale;
    sline_call(env, in, mask, out, w, h, side, dx, dy, bdry, NULL, 0);
}

JNIEXPORT void JNICALL
Java_com_sec_android_mimage_photoeditor_jni_Motion_MakeSLineTransWithPad(JNIEnv *env, jclass cls,
        jintArray in, jbyteArray mask, jintArray out, jint w, jint h, jbyteArray side,
        jint dx, jint dy, jobject bdry, jobject pad)
{
    (void)cls;
    sline_call(env, in, mask, out, w, h, side, dx, dy, bdry, pad, 1);
}
