/*
 * MI_Effect_JNI: the editor's own effect natives (jni/Effect): gaussian and lens blur, tilt shift
 * and the whole-image filters (lomo, soft glow, invert, graduated, fading colour, sepia, beauty).
 * Pixels are ARGB ints; alpha is kept. Blurs weight colours by alpha, so padding does not bleed.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MI_SUCCESS 0xA000
#define MI_ERR_ALLOC_MEM_FAIL 0xA001
#define MI_ERR_INVALID_PARAM 0xA002

#define FN(name) Java_com_sec_android_mimage_photoeditor_jni_Effect_##name

/* Region to process: [l..r]x[t..b] where m is NULL or m != 0. */
typedef struct {
    int l, t, r, b;
    const jbyte *m;
} Sel;

/* Locked input/output pixel arrays of n = w*h ints. */
typedef struct {
    jintArray ia, oa;
    jint *src, *dst;
    int w, h, n;
} Io;

static jint *g_tilt;            /* blurred copy of the tilt-shift preview */
static int g_tw, g_th;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_beauty = 1;

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

static int maxi(int a, int b)
{
    return a > b ? a : b;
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

static int io_get(JNIEnv *env, jintArray in, jintArray out, jint w, jint h, Io *io)
{
    memset(io, 0, sizeof(*io));
    if (w <= 0 || h <= 0 || (long long)w * h > 0x7FFFFFFF || !in || !out)
        return 0;
    io->w = w; io->h = h; io->n = w * h;
    if ((*env)->GetArrayLength(env, in) < io->n || (*env)->GetArrayLength(env, out) < io->n)
        return 0;
    io->ia = in; io->oa = out;
    io->src = (*env)->GetIntArrayElements(env, in, NULL);
    io->dst = (*env)->GetIntArrayElements(env, out, NULL);
    return io->src && io->dst;
}

static void io_release(JNIEnv *env, Io *io)
{
    if (io->dst)
        (*env)->ReleaseIntArrayElements(env, io->oa, io->dst, 0);
    if (io->src)
        (*env)->ReleaseIntArrayElements(env, io->ia, io->src, JNI_ABORT);
}

static jint rgb(jint p, int r, int g, int b)
{
    return (jint)(((unsigned)p & 0xFF000000u) | (clampi(r, 0, 255) << 16)
                  | (clampi(g, 0, 255) << 8) | clampi(b, 0, 255));
}

/* Pixel from alpha-weighted sums (a, r*a, g*a, b*a), with p's alpha; transparent p is kept. */
static jint from_sums(long long a, long long r, long long g, long long b, jint p)
{
    if (a <= 0 || ((unsigned)p >> 24) == 0)
        return p;
    return rgb(p, (int)((r + a / 2) / a), (int)((g + a / 2) / a), (int)((b + a / 2) / a));
}

/* t in 0..256 from p toward q, keeping p's alpha. */
static jint mix(jint p, jint q, int t)
{
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    return rgb(p, r + ((((q >> 16) & 255) - r) * t >> 8), g + ((((q >> 8) & 255) - g) * t >> 8),
               b + (((q & 255) - b) * t >> 8));
}

/* Box average of radius r along each row, in place; line holds w ints. */
static void box_h(int *p, int w, int h, int r, int *line)
{
    int x, y;
    for (y = 0; y < h; y++) {
        int *row = p + (size_t)y * w, sum = 0, lo = 0, hi = r < w - 1 ? r : w - 1;
        memcpy(line, row, sizeof(int) * w);
        for (x = 0; x <= hi; x++)
            sum += line[x];
        for (x = 0; x < w; x++) {
            int cnt = hi - lo + 1;
            row[x] = (sum + cnt / 2) / cnt;
            if (x + r + 1 < w)
                sum += line[++hi];
            if (x - r >= 0)
                sum -= line[lo++];
        }
    }
}

/* Box average of radius r down each column, in place; tmp holds w*h ints, sum w ints. */
static void box_v(int *p, int w, int h, int r, int *tmp, int *sum)
{
    int x, y, lo = 0, hi = r < h - 1 ? r : h - 1;
    memcpy(tmp, p, sizeof(int) * (size_t)w * h);
    memset(sum, 0, sizeof(int) * w);
    for (y = 0; y <= hi; y++)
        for (x = 0; x < w; x++)
            sum[x] += tmp[(size_t)y * w + x];
    for (y = 0; y < h; y++) {
        int cnt = hi - lo + 1, *row = p + (size_t)y * w;
        for (x = 0; x < w; x++)
            row[x] = (sum[x] + cnt / 2) / cnt;
        if (y + r + 1 < h) {
            const int *add = tmp + (size_t)(++hi) * w;
            for (x = 0; x < w; x++)
                sum[x] += add[x];
        }
        if (y - r >= 0) {
            const int *sub = tmp + (size_t)(lo++) * w;
            for (x = 0; x < w; x++)
                sum[x] -= sub[x];
        }
    }
}

/* Gaussian-like blur (three box passes of radius r) of src into dst (all n pixels). */
static int blur_image(const jint *src, jint *dst, int w, int h, int r)
{
    size_t n = (size_t)w * h, i;
    int *pl = malloc(sizeof(int) * 5 * n), *line = malloc(sizeof(int) * w), *sum = malloc(sizeof(int) * w);
    int k, pass;
    if (!pl || !line || !sum) {
        free(pl); free(line); free(sum);
        return 0;
    }
    for (i = 0; i < n; i++) {
        int a = (src[i] >> 24) & 255;
        pl[i] = a << 8;     /* alpha at 8 more bits, for precision in the box passes */
        pl[n + i] = ((src[i] >> 16) & 255) * a;
        pl[2 * n + i] = ((src[i] >> 8) & 255) * a;
        pl[3 * n + i] = (src[i] & 255) * a;
    }
    for (k = 0; k < 4; k++)
        for (pass = 0; pass < 3; pass++) {
            box_h(pl + k * n, w, h, r, line);
            box_v(pl + k * n, w, h, r, pl + 4 * n, sum);
        }
    for (i = 0; i < n; i++)
        dst[i] = from_sums(pl[i], (long long)pl[n + i] << 8, (long long)pl[2 * n + i] << 8,
                           (long long)pl[3 * n + i] << 8, src[i]);
    free(pl); free(line); free(sum);
    return 1;
}

/* Disc-kernel blur of radius R for the selected pixels, from per-row prefix sums. */
static int lens_blur(const jint *src, jint *dst, int w, int h, int R, const Sel *s)
{
    size_t W = (size_t)w + 1;
    int *P = malloc(sizeof(int) * 4 * W * h), *half = malloc(sizeof(int) * (R + 1));
    int x, y, dy, k;
    if (!P || !half) {
        free(P); free(half);
        return 0;
    }
    for (dy = 0; dy <= R; dy++)
        half[dy] = (int)sqrt((double)R * R - (double)dy * dy);
    for (y = 0; y < h; y++) {
        int *q = P + (size_t)y * W * 4;
        q[0] = q[1] = q[2] = q[3] = 0;
        for (x = 0; x < w; x++, q += 4) {
            jint p = src[(size_t)y * w + x];
            int a = (p >> 24) & 255;
            q[4] = q[0] + a;
            q[5] = q[1] + ((p >> 16) & 255) * a;
            q[6] = q[2] + ((p >> 8) & 255) * a;
            q[7] = q[3] + (p & 255) * a;
        }
    }
    for (y = s->t; y <= s->b; y++)
        for (x = s->l; x <= s->r; x++) {
            size_t i = (size_t)y * w + x;
            long long sum[4] = { 0, 0, 0, 0 };
            if (s->m && !s->m[i])
                continue;
            for (dy = -R; dy <= R; dy++) {
                int yy = y + dy, hw = half[dy < 0 ? -dy : dy];
                const int *a, *b;
                if (yy < 0 || yy >= h)
                    continue;
                a = P + ((size_t)yy * W + (x + hw < w ? x + hw + 1 : w)) * 4;
                b = P + ((size_t)yy * W + (x - hw > 0 ? x - hw : 0)) * 4;
                for (k = 0; k < 4; k++)
                    sum[k] += a[k] - b[k];
            }
            dst[i] = from_sums(sum[0], sum[1], sum[2], sum[3], src[i]);
        }
    free(P); free(half);
    return 1;
}

static void blur_run(JNIEnv *env, jintArray in, jbyteArray mask, jintArray out,
                     jint w, jint h, jint step, jobject bdry, int lens)
{
    Io io;
    Sel s;
    jbyte *m = NULL;
    if (io_get(env, in, out, w, h, &io)) {
        float base = maxi(w, h) > 400 ? maxi(w, h) / 400.0f : 1.0f;
        int r = maxi(1, (int)(step * base + 0.5f));
        memcpy(io.dst, io.src, sizeof(jint) * (size_t)io.n);
        if (mask && (*env)->GetArrayLength(env, mask) >= io.n)
            m = (*env)->GetByteArrayElements(env, mask, NULL);
        get_sel(env, bdry, m, w, h, &s);
        if (step > 0 && lens) {
            lens_blur(io.src, io.dst, w, h, maxi(1, (int)(step * base * 1.5f + 0.5f)), &s);
        } else if (step > 0) {
            jint *b = malloc(sizeof(jint) * (size_t)io.n);
            if (b && blur_image(io.src, b, w, h, r)) {
                int x, y;
                for (y = s.t; y <= s.b; y++)
                    for (x = s.l; x <= s.r; x++) {
                        int i = y * w + x;
                        if (!s.m || s.m[i])
                            io.dst[i] = b[i];
                    }
            }
            free(b);
        }
        if (m)
            (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
    }
    io_release(env, &io);
}

JNIEXPORT void JNICALL FN(applyGaussianBlur)(JNIEnv *env, jclass c, jintArray in, jbyteArray mask,
                                             jintArray out, jint w, jint h, jint step, jobject bdry)
{
    (void)c;
    blur_run(env, in, mask, out, w, h, step, bdry, 0);
}

JNIEXPORT void JNICALL FN(applyLensBlur)(JNIEnv *env, jclass c, jintArray in, jbyteArray mask,
                                         jintArray out, jint w, jint h, jint step, jobject bdry)
{
    (void)c;
    blur_run(env, in, mask, out, w, h, step, bdry, 1);
}

/* ---- tilt shift ---- */

static int tilt_radius(int w, int h)
{
    return maxi(2, maxi(w, h) / 160);
}

/* Rows within yr of yc stay sharp; beyond, ramp over yr rows to the blurred copy. */
static void tilt_mix(const jint *src, const jint *blur, jint *dst, int w, int h, int yc, int yr)
{
    int x, y, ramp;
    if (yr < 0)
        yr = 0;
    ramp = yr > 0 ? yr : 1;
    for (y = 0; y < h; y++) {
        int d = abs(y - yc) - yr, t = d <= 0 ? 0 : (d >= ramp ? 256 : d * 256 / ramp);
        for (x = 0; x < w; x++) {
            int i = y * w + x;
            dst[i] = mix(src[i], blur[i], t);
        }
    }
}

static void tilt_free(void)
{
    free(g_tilt);
    g_tilt = NULL;
    g_tw = g_th = 0;
}

/* Keeps a blurred copy of src; caller holds g_lock. */
static void tilt_init(const jint *src, int w, int h)
{
    tilt_free();
    g_tilt = malloc(sizeof(jint) * (size_t)w * h);
    if (g_tilt && blur_image(src, g_tilt, w, h, tilt_radius(w, h))) {
        g_tw = w;
        g_th = h;
    } else {
        tilt_free();
    }
}

JNIEXPORT void JNICALL FN(initTiltShift)(JNIEnv *env, jclass c, jintArray in, jint w, jint h)
{
    jint *src;
    (void)c;
    if (w <= 0 || h <= 0 || (long long)w * h > 0x7FFFFFFF || !in || (*env)->GetArrayLength(env, in) < w * h)
        return;
    src = (*env)->GetIntArrayElements(env, in, NULL);
    if (!src)
        return;
    pthread_mutex_lock(&g_lock);
    tilt_init(src, w, h);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseIntArrayElements(env, in, src, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(makeTiltShift)(JNIEnv *env, jclass c, jintArray in, jintArray out,
                                         jint w, jint h, jint yc, jint yr)
{
    Io io;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        pthread_mutex_lock(&g_lock);
        if (!g_tilt || g_tw != w || g_th != h)
            tilt_init(io.src, w, h);
        if (g_tilt)
            tilt_mix(io.src, g_tilt, io.dst, w, h, yc, yr);
        else
            memcpy(io.dst, io.src, sizeof(jint) * (size_t)io.n);
        pthread_mutex_unlock(&g_lock);
    }
    io_release(env, &io);
}

JNIEXPORT void JNICALL FN(applyTiltShift)(JNIEnv *env, jclass c, jintArray in, jintArray out,
                                          jint w, jint h, jint yc, jint yr)
{
    Io io;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        jint *b = malloc(sizeof(jint) * (size_t)io.n);
        if (b && blur_image(io.src, b, w, h, tilt_radius(w, h)))
            tilt_mix(io.src, b, io.dst, w, h, yc, yr);
        else
            memcpy(io.dst, io.src, sizeof(jint) * (size_t)io.n);
        free(b);
    }
    io_release(env, &io);
}

JNIEXPORT void JNICALL FN(destroyTiltShift)(JNIEnv *env, jclass c)
{
    (void)env; (void)c;
    pthread_mutex_lock(&g_lock);
    tilt_free();
    pthread_mutex_unlock(&g_lock);
}

/* ---- whole-image filters ---- */

/* Vignette plus a warm, contrasty colour shift. */
JNIEXPORT void JNICALL FN(applyLomo)(JNIEnv *env, jclass c, jintArray in, jintArray out, jint w, jint h)
{
    static const int shift[3] = { 10, 4, -14 };
    Io io;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        unsigned char lut[3][256];
        float cx = (w - 1) / 2.0f, cy = (h - 1) / 2.0f;
        int x, y, k, i;
        for (k = 0; k < 3; k++)
            for (i = 0; i < 256; i++)
                lut[k][i] = (unsigned char)clampi((int)lrintf(128 + (i - 128) * 1.25f) + shift[k], 0, 255);
        for (y = 0; y < h; y++)
            for (x = 0; x < w; x++) {
                float dx = (x - cx) / (cx + 1), dy = (y - cy) / (cy + 1);
                int v = (int)(256 * (1.0f - 0.6f * (dx * dx + dy * dy) / 2));
                jint p = io.src[y * w + x];
                io.dst[y * w + x] = rgb(p, lut[0][(p >> 16) & 255] * v >> 8,
                                        lut[1][(p >> 8) & 255] * v >> 8, lut[2][p & 255] * v >> 8);
            }
    }
    io_release(env, &io);
}

static int screen(int a, int b)
{
    return 255 - (255 - a) * (255 - b) / 255;
}

/* Screen-blends a blurred copy over the image, strength percent. */
JNIEXPORT jint JNICALL FN(run_1softglow)(JNIEnv *env, jclass c, jintArray in, jintArray out,
                                         jint w, jint h, jint strength)
{
    Io io;
    jint ret = MI_ERR_INVALID_PARAM;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        jint *b = malloc(sizeof(jint) * (size_t)io.n);
        int i, t = clampi(strength, 0, 100) * 256 / 100;
        ret = MI_ERR_ALLOC_MEM_FAIL;
        memcpy(io.dst, io.src, sizeof(jint) * (size_t)io.n);
        if (b && blur_image(io.src, b, w, h, maxi(1, maxi(w, h) / 100))) {
            for (i = 0; i < io.n; i++) {
                jint p = io.src[i], q = b[i];
                jint s = rgb(p, screen((p >> 16) & 255, (q >> 16) & 255),
                             screen((p >> 8) & 255, (q >> 8) & 255), screen(p & 255, q & 255));
                io.dst[i] = mix(p, s, t);
            }
            ret = MI_SUCCESS;
        }
        free(b);
    }
    io_release(env, &io);
    return ret;
}

JNIEXPORT jint JNICALL FN(run_1invert)(JNIEnv *env, jclass c, jintArray in, jintArray out, jint w, jint h)
{
    Io io;
    jint ret = MI_ERR_INVALID_PARAM;
    int i;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        for (i = 0; i < io.n; i++)
            io.dst[i] = io.src[i] ^ 0x00FFFFFF;
        ret = MI_SUCCESS;
    }
    io_release(env, &io);
    return ret;
}

JNIEXPORT jint JNICALL FN(run_1sepia)(JNIEnv *env, jclass c, jintArray in, jintArray out, jint w, jint h)
{
    Io io;
    jint ret = MI_ERR_INVALID_PARAM;
    int i;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        for (i = 0; i < io.n; i++) {
            jint p = io.src[i];
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            io.dst[i] = rgb(p, (393 * r + 769 * g + 189 * b) / 1000, (349 * r + 686 * g + 168 * b) / 1000,
                            (272 * r + 534 * g + 131 * b) / 1000);
        }
        ret = MI_SUCCESS;
    }
    io_release(env, &io);
    return ret;
}

/* Call order: (in, out, w, h, tintR, tintG, tintB, strength%): a tint that multiplies the top
 * half, strongest at the top row and gone at mid height. */
JNIEXPORT jint JNICALL FN(run_1toplens)(JNIEnv *env, jclass c, jintArray in, jintArray out, jint w, jint h,
                                        jint tr, jint tg, jint tb, jint strength)
{
    Io io;
    jint ret = MI_ERR_INVALID_PARAM;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        int x, y, half = maxi(1, h / 2), s = clampi(strength, 0, 100) * 256 / 100;
        tr = clampi(tr, 0, 255); tg = clampi(tg, 0, 255); tb = clampi(tb, 0, 255);
        for (y = 0; y < h; y++) {
            int t = y < half ? s * (half - y) / half : 0;
            for (x = 0; x < w; x++) {
                jint p = io.src[y * w + x];
                jint q = rgb(p, ((p >> 16) & 255) * tr / 255, ((p >> 8) & 255) * tg / 255, (p & 255) * tb / 255);
                io.dst[y * w + x] = mix(p, q, t);
            }
        }
        ret = MI_SUCCESS;
    }
    io_release(env, &io);
    return ret;
}

/* Drains strength percent of the colour toward luma and lifts the blacks a little. */
JNIEXPORT jint JNICALL FN(run_1fadingcolour)(JNIEnv *env, jclass c, jintArray in, jintArray out,
                                             jint w, jint h, jint strength)
{
    Io io;
    jint ret = MI_ERR_INVALID_PARAM;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        int i, s = clampi(strength, 0, 100);
        for (i = 0; i < io.n; i++) {
            jint p = io.src[i];
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            int y = (299 * r + 587 * g + 114 * b) / 1000;
            r += (y - r) * s / 100; g += (y - g) * s / 100; b += (y - b) * s / 100;
            io.dst[i] = rgb(p, 24 + r * 215 / 255, 24 + g * 215 / 255, 24 + b * 215 / 255);
        }
        ret = MI_SUCCESS;
    }
    io_release(env, &io);
    return ret;
}

JNIEXPORT void JNICALL FN(set_1facebeauty)(JNIEnv *env, jclass c, jint level, jint detect, jint maxFaces)
{
    (void)env; (void)c; (void)detect; (void)maxFaces;
    g_beauty = clampi(level, 1, 5);
}

static int is_skin(int r, int g, int b)
{
    int cb = 128 + (-169 * r - 331 * g + 500 * b) / 1000;
    int cr = 128 + (500 * r - 419 * g - 81 * b) / 1000;
    return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

/* Mild skin smoothing: skin-toned pixels move toward a blurred copy, less so at edges. */
JNIEXPORT jint JNICALL FN(run_1facebeauty)(JNIEnv *env, jclass c, jintArray in, jintArray out, jint w, jint h)
{
    Io io;
    jint ret = MI_ERR_INVALID_PARAM;
    (void)c;
    if (io_get(env, in, out, w, h, &io)) {
        jint *b = malloc(sizeof(jint) * (size_t)io.n);
        int level = g_beauty;
        ret = MI_ERR_ALLOC_MEM_FAIL;
        memcpy(io.dst, io.src, sizeof(jint) * (size_t)io.n);
        if (b && blur_image(io.src, b, w, h, maxi(1, (int)(maxi(w, h) / 400.0f * (1 + level) + 0.5f)))) {
            int i, k;
            for (i = 0; i < io.n; i++) {
                jint p = io.src[i], q = b[i];
                int d = 0, t;
                if (!is_skin((p >> 16) & 255, (p >> 8) & 255, p & 255))
                    continue;
                for (k = 0; k < 24; k += 8)
                    d = maxi(d, abs(((p >> k) & 255) - ((q >> k) & 255)));
                t = (150 + 20 * level) * maxi(0, 40 - d) / 40;
                io.dst[i] = mix(p, q, t);
            }
            ret = MI_SUCCESS;
        }
        free(b);
    }
    io_release(env, &io);
    return ret;
}
