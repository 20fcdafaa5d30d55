/*
 * Stand-in for the outside XIVCoder codec (com.obrovio.xiv.XIVCoder), written for this project.
 * Only the two natives the editor calls: ParseImageFromFile reads the size and type of a JPEG,
 * PNG, GIF or BMP file; DecodeJPEGFromFile decodes a JPEG with libjpeg into a Bitmap.
 */
#include <jni.h>
#include <jpeglib.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_obrovio_xiv_XIVCoder_##name

enum { TYPE_JPEG = 1, TYPE_PNG = 2, TYPE_GIF = 3, TYPE_BMP = 4 };

#define BAND 64     /* rows handed to Bitmap.setPixels at a time */

struct jerr {
    struct jpeg_error_mgr pub;
    jmp_buf jb;
};

static void jerr_exit(j_common_ptr cinfo)
{
    longjmp(((struct jerr *)cinfo->err)->jb, 1);
}

static void jerr_quiet(j_common_ptr cinfo)
{
}

static FILE *open_path(JNIEnv *env, jstring path)
{
    const char *p;
    FILE *f;
    if (!path)
        return NULL;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p)
        return NULL;
    f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

static unsigned int le16(const unsigned char *b) { return b[0] | b[1] << 8; }
static unsigned int be32(const unsigned char *b)
{
    return (unsigned int)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
}
static int le32(const unsigned char *b)
{
    return (int)(b[0] | b[1] << 8 | b[2] << 16 | (unsigned int)b[3] << 24);
}

/* Reads the JPEG header with libjpeg; returns 0 on failure. */
static int jpeg_size(FILE *f, int *w, int *h)
{
    struct jpeg_decompress_struct ci;
    struct jerr je;
    volatile int ok = 0;

    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = jerr_exit;
    je.pub.output_message = jerr_quiet;
    jpeg_create_decompress(&ci);
    if (setjmp(je.jb) == 0) {
        jpeg_stdio_src(&ci, f);
        jpeg_read_header(&ci, TRUE);
        *w = ci.image_width;
        *h = ci.image_height;
        ok = 1;
    }
    jpeg_destroy_decompress(&ci);
    return ok;
}

/* Fills info with {width, height, type}; non-zero on success. */
JNIEXPORT jint JNICALL FN(ParseImageFromFile)(JNIEnv *env, jclass cls, jstring path,
        jintArray info, jint options)
{
    unsigned char b[32];
    int v[3] = { 0, 0, 0 };
    size_t n;
    FILE *f;

    if (!info || (*env)->GetArrayLength(env, info) < 3 || !(f = open_path(env, path)))
        return 0;
    n = fread(b, 1, sizeof(b), f);
    if (n >= 3 && b[0] == 0xFF && b[1] == 0xD8 && b[2] == 0xFF) {
        rewind(f);
        if (jpeg_size(f, &v[0], &v[1]))
            v[2] = TYPE_JPEG;
    } else if (n >= 24 && memcmp(b, "\x89PNG\r\n\x1a\n", 8) == 0 && memcmp(b + 12, "IHDR", 4) == 0) {
        v[0] = be32(b + 16);
        v[1] = be32(b + 20);
        v[2] = TYPE_PNG;
    } else if (n >= 10 && (memcmp(b, "GIF87a", 6) == 0 || memcmp(b, "GIF89a", 6) == 0)) {
        v[0] = le16(b + 6);
        v[1] = le16(b + 8);
        v[2] = TYPE_GIF;
    } else if (n >= 26 && b[0] == 'B' && b[1] == 'M') {
        if (le32(b + 14) == 12) {           /* old OS/2 header: 16-bit sizes */
            v[0] = le16(b + 18);
            v[1] = le16(b + 20);
        } else {
            v[0] = abs(le32(b + 18));
            v[1] = abs(le32(b + 22));       /* negative height: top-down rows */
        }
        v[2] = TYPE_BMP;
    }
    fclose(f);
    if (v[2] == 0 || v[0] <= 0 || v[1] <= 0)
        return 0;
    (*env)->SetIntArrayRegion(env, info, 0, 3, v);
    return 1;
}

static int bitmap_int(JNIEnv *env, jobject bmp, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    return m ? (*env)->CallIntMethod(env, bmp, m) : 0;
}

/* One decoded scanline (ow pixels) to ARGB, nearest-sampled to tw pixels. */
static void row_to_argb(const JSAMPLE *s, int comps, int cmyk, int ow, int tw, jint *d)
{
    int x;
    for (x = 0; x < tw; x++) {
        const JSAMPLE *p = s + (long)((2L * x + 1) * ow / (2L * tw)) * comps;
        unsigned int r, g, b;
        if (cmyk) {                 /* Adobe files store CMYK inverted */
            r = p[0] * p[3] / 255;
            g = p[1] * p[3] / 255;
            b = p[2] * p[3] / 255;
        } else {
            r = p[0];
            g = p[1];
            b = p[2];
        }
        d[x] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
    }
}

/*
 * Decodes the JPEG into the ARGB_8888 bitmap, resampled to its exact size, using libjpeg's
 * 1/2, 1/4, 1/8 scaling when it still covers the bitmap. Non-zero on success.
 */
JNIEXPORT jint JNICALL FN(DecodeJPEGFromFile)(JNIEnv *env, jclass cls, jstring path,
        jobject bmp, jint inWidth, jint inHeight, jint sampleSize)
{
    struct jpeg_decompress_struct ci;
    struct jerr je;
    jmethodID setPixels;
    FILE *f;
    int tw, th, denom;
    volatile int ok = 0;
    JSAMPARRAY line = NULL;
    jintArray volatile band = NULL;
    jint *volatile buf = NULL;

    if (!bmp)
        return 0;
    tw = bitmap_int(env, bmp, "getWidth");
    th = bitmap_int(env, bmp, "getHeight");
    setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "setPixels",
            "([IIIIIII)V");
    if ((*env)->ExceptionCheck(env) || !setPixels || tw <= 0 || th <= 0)
        goto fail_env;
    if (!(f = open_path(env, path)))
        return 0;

    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = jerr_exit;
    je.pub.output_message = jerr_quiet;
    jpeg_create_decompress(&ci);
    if (setjmp(je.jb) == 0) {
        int y = 0, sy = 0, filled = 0, comps, cmyk;

        jpeg_stdio_src(&ci, f);
        jpeg_read_header(&ci, TRUE);
        cmyk = ci.jpeg_color_space == JCS_CMYK || ci.jpeg_color_space == JCS_YCCK;
        ci.out_color_space = cmyk ? JCS_CMYK : JCS_RGB;
        /* the largest libjpeg reduction that keeps at least the bitmap's size */
        for (denom = 8; denom > 1; denom /= 2) {
            ci.scale_num = 1;
            ci.scale_denom = denom;
            jpeg_calc_output_dimensions(&ci);
            if (denom <= sampleSize && (int)ci.output_width >= tw && (int)ci.output_height >= th)
                break;
        }
        ci.scale_num = 1;
        ci.scale_denom = denom;
        jpeg_start_decompress(&ci);
        comps = ci.output_components;
        line = (*ci.mem->alloc_sarray)((j_common_ptr)&ci, JPOOL_IMAGE,
                ci.output_width * comps, 1);
        band = (*env)->NewIntArray(env, tw * BAND);
        buf = band ? malloc(sizeof(jint) * tw * BAND) : NULL;
        if (buf) {
            /* stream rows; target row y samples source row (2y+1)*oh/(2th) */
            while (ci.output_scanline < ci.output_height && y < th) {
                jpeg_read_scanlines(&ci, line, 1);
                for (; y < th && (long)(2L * y + 1) * ci.output_height / (2L * th) == sy; y++) {
                    row_to_argb(line[0], comps, cmyk, ci.output_width, tw, buf + filled * tw);
                    if (++filled == BAND || y == th - 1) {
                        (*env)->SetIntArrayRegion(env, band, 0, filled * tw, buf);
                        (*env)->CallVoidMethod(env, bmp, setPixels, band, 0, tw, 0,
                                y + 1 - filled, tw, filled);
                        filled = 0;
                        if ((*env)->ExceptionCheck(env))
                            break;
                    }
                }
                if ((*env)->ExceptionCheck(env))
                    break;
                sy++;
            }
            ok = y == th && !(*env)->ExceptionCheck(env);
        }
        jpeg_abort_decompress(&ci);
    }
    jpeg_destroy_decompress(&ci);
    fclose(f);
    free(buf);
    if (band)
        (*env)->DeleteLocalRef(env, band);
fail_env:
    /* a recycled or wrong bitmap makes setPixels throw: report failure instead */
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    return ok;
}
