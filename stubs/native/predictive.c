/*
 * Stand-in for the native library "libpredictive" (System.loadLibrary("predictive")), whose
 * original cannot be had. It implements the JNI methods of com.lansatec.predictive.Heatmap: a
 * grid of cells over the zone (metres), walls with an attenuation each, and for one access point
 * at a time the path loss (dB) to every cell: log-distance loss from the free-space loss at 1 m
 * for the given frequency, plus the attenuation of every wall the direct path crosses, plus an
 * optional directional pattern. getMap hands the losses back; Heatmap turns them into signal
 * levels (power - loss). Reflections are not traced: the level is kept, the direct path alone is
 * computed. Plain C, no intrinsics.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct {
    float x1, y1, x2, y2; /* one straight piece of a wall, metres */
    float attenuation;    /* dB lost crossing it */
    int wall;             /* index of the wall it belongs to (an arc gives several pieces) */
} Piece;

typedef struct {
    int width, height;    /* cells */
    float cell;           /* metres per cell */
    int lfMode;           /* path-loss exponent choice */
    int reflections;
    int wallOptimize;
    int pointDistribution, pointDepth;
    Piece *pieces;
    int pieceCount, pieceCap, wallCount;
    float *loss;          /* width * height, 0 = not computed */
    int chartSet;         /* directional pattern of the current access point */
    float chartAngle, chartDepth;
    volatile int cancelled;
} Context;

static Context *ctx(jlong p) { return (Context *) (intptr_t) p; }

static void addPiece(Context *c, float x1, float y1, float x2, float y2, float att, int wall) {
    if (c->pieceCount == c->pieceCap) {
        int cap = c->pieceCap ? c->pieceCap * 2 : 64;
        Piece *n = (Piece *) realloc(c->pieces, sizeof(Piece) * cap);
        if (!n) return;
        c->pieces = n;
        c->pieceCap = cap;
    }
    Piece *p = &c->pieces[c->pieceCount++];
    p->x1 = x1; p->y1 = y1; p->x2 = x2; p->y2 = y2;
    p->attenuation = att;
    p->wall = wall;
}

/* Proper intersection of segments a-b and c-d. */
static int crosses(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
    float d1x = bx - ax, d1y = by - ay, d2x = dx - cx, d2y = dy - cy;
    float den = d1x * d2y - d1y * d2x;
    if (den == 0.0f) return 0;
    float t = ((cx - ax) * d2y - (cy - ay) * d2x) / den;
    float u = ((cx - ax) * d1y - (cy - ay) * d1x) / den;
    return t >= 0.0f && t <= 1.0f && u >= 0.0f && u <= 1.0f;
}

static double exponentFor(int mode) {
    switch (mode) {
        case 0: return 2.0;   /* free space */
        case 1: return 2.2;
        case 2: return 2.8;   /* office */
        case 3: return 3.3;
        default: return 3.0;
    }
}

JNIEXPORT jlong JNICALL Java_com_lansatec_predictive_Heatmap_createMap(JNIEnv *env, jobject self, jfloat width, jfloat height, jfloat cellSize) {
    if (cellSize <= 0.0f || width <= 0.0f || height <= 0.0f) return 0;
    Context *c = (Context *) calloc(1, sizeof(Context));
    if (!c) return 0;
    c->cell = cellSize;
    c->width = (int) ceilf(width / cellSize);
    c->height = (int) ceilf(height / cellSize);
    c->lfMode = 2;
    c->loss = (float *) calloc((size_t) c->width * (size_t) c->height, sizeof(float));
    if (!c->loss) { free(c); return 0; }
    return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL Java_com_lansatec_predictive_Heatmap_setLfFunc(JNIEnv *env, jobject self, jlong p, jint mode) {
    if (p) ctx(p)->lfMode = mode;
    return p;
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_setReflactoinLevel(JNIEnv *env, jobject self, jlong p, jint level) {
    if (p) ctx(p)->reflections = level;
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_setWallOptimize(JNIEnv *env, jobject self, jlong p, jboolean include) {
    if (p) ctx(p)->wallOptimize = include ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_setPointOptimize(JNIEnv *env, jobject self, jlong p, jint distribution, jint minDepth) {
    if (!p) return;
    ctx(p)->pointDistribution = distribution;
    ctx(p)->pointDepth = minDepth;
}

/*
 * A wall from (x1,y1) to (x2,y2). bound is the curve angle in degrees (0 = straight); a curved
 * wall is split into straight pieces along its arc. minus is the attenuation in dB.
 */
JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_addWall(JNIEnv *env, jobject self, jlong p, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat dy, jfloat dx, jfloat bound, jfloat minus, jfloat reflection) {
    if (!p) return;
    Context *c = ctx(p);
    float att = minus > 0.0f ? minus : 0.0f;
    int wall = c->wallCount++;
    double theta = fabs(bound) * M_PI / 180.0;
    double chord = hypot(x2 - x1, y2 - y1);
    if (theta < 1e-3 || chord <= 0.0) {
        addPiece(c, x1, y1, x2, y2, att, wall);
        return;
    }
    /* centre of the arc: from the chord middle along the normal */
    double mx = (x1 + x2) / 2.0, my = (y1 + y2) / 2.0;
    double nx = -(y2 - y1) / chord, ny = (x2 - x1) / chord;
    double off = (chord / 2.0) / tan(theta / 2.0);
    if (bound < 0) off = -off;
    double cx = mx + nx * off, cy = my + ny * off;
    double a0 = atan2(y1 - cy, x1 - cx), a1 = atan2(y2 - cy, x2 - cx);
    double sweep = a1 - a0;
    while (sweep > M_PI) sweep -= 2 * M_PI;
    while (sweep < -M_PI) sweep += 2 * M_PI;
    double r = hypot(x1 - cx, y1 - cy);
    int n = 8;
    double px = x1, py = y1;
    for (int i = 1; i <= n; i++) {
        double a = a0 + sweep * i / n;
        double qx = i == n ? x2 : cx + r * cos(a), qy = i == n ? y2 : cy + r * sin(a);
        addPiece(c, (float) px, (float) py, (float) qx, (float) qy, att, wall);
        px = qx; py = qy;
    }
}

/* Directional access point: extra loss away from angle (degrees), up to 40 dB * depth behind it. */
JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_setDefaultChart(JNIEnv *env, jobject self, jlong p, jint angle, jfloat length) {
    if (!p) return;
    ctx(p)->chartSet = 1;
    ctx(p)->chartAngle = (float) (angle * M_PI / 180.0);
    ctx(p)->chartDepth = length;
}

/* Path loss from an access point at (x,y) metres on frequency MHz to every cell. */
JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_startInvestigate(JNIEnv *env, jobject self, jlong p, jfloat x, jfloat y, jfloat frequency, jfloat channelWidth) {
    if (!p) return;
    Context *c = ctx(p);
    c->cancelled = 0;
    double f = frequency < 100.0f ? frequency * 1000.0 : frequency; /* GHz given: to MHz */
    if (f <= 0.0) f = 2437.0;
    double loss1m = 20.0 * log10(f) - 27.55;   /* free-space loss at 1 m */
    double n = exponentFor(c->lfMode);
    double minDist = c->cell > 0.1f ? c->cell : 0.1;
    for (int j = 0; j < c->height && !c->cancelled; j++) {
        float cy = (j + 0.5f) * c->cell;
        for (int i = 0; i < c->width; i++) {
            float cx = (i + 0.5f) * c->cell;
            double d = hypot(cx - x, cy - y);
            if (d < minDist) d = minDist;
            double loss = loss1m + 10.0 * n * log10(d);
            int lastWall = -1;
            for (int k = 0; k < c->pieceCount; k++) {
                Piece *w = &c->pieces[k];
                if (w->wall == lastWall) continue; /* one wall is crossed once */
                if (crosses(x, y, cx, cy, w->x1, w->y1, w->x2, w->y2)) {
                    loss += w->attenuation;
                    lastWall = w->wall;
                }
            }
            if (c->chartSet) {
                double a = atan2(cy - y, cx - x) - c->chartAngle;
                loss += 20.0 * c->chartDepth * (1.0 - cos(a)) * 2.0;
            }
            c->loss[(size_t) j * c->width + i] = (float) loss;
        }
    }
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_cancelInvestigate(JNIEnv *env, jobject self, jlong p) {
    if (p) ctx(p)->cancelled = 1;
}

/*
 * Smooths the computed losses (3 x 3 mean) within radius metres of each given point (x, y pairs),
 * where the loss changes fastest.
 */
JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_optimazeMapPredict(JNIEnv *env, jobject self, jlong p, jfloat radius, jfloatArray coords, jint count) {
    if (!p || coords == NULL || count < 2 || radius <= 0.0f) return;
    Context *c = ctx(p);
    jfloat *xy = (*env)->GetFloatArrayElements(env, coords, NULL);
    if (!xy) return;
    int r = (int) ceilf(radius / c->cell);
    float *copy = (float *) malloc(sizeof(float) * (size_t) c->width * (size_t) c->height);
    if (copy) {
        memcpy(copy, c->loss, sizeof(float) * (size_t) c->width * (size_t) c->height);
        for (int k = 0; k + 1 < count; k += 2) {
            int ci = (int) (xy[k] / c->cell), cj = (int) (xy[k + 1] / c->cell);
            for (int j = cj - r; j <= cj + r; j++) {
                if (j < 1 || j >= c->height - 1) continue;
                for (int i = ci - r; i <= ci + r; i++) {
                    if (i < 1 || i >= c->width - 1) continue;
                    float s = 0.0f;
                    for (int dj = -1; dj <= 1; dj++)
                        for (int di = -1; di <= 1; di++)
                            s += copy[(size_t) (j + dj) * c->width + (i + di)];
                    c->loss[(size_t) j * c->width + i] = s / 9.0f;
                }
            }
        }
        free(copy);
    }
    (*env)->ReleaseFloatArrayElements(env, coords, xy, JNI_ABORT);
}

/* The losses of the last access point; dataMap gets the grid size and a native copy to free. */
JNIEXPORT jfloatArray JNICALL Java_com_lansatec_predictive_Heatmap_getMap(JNIEnv *env, jobject self, jlong p, jobject dataMap) {
    if (!p) return NULL;
    Context *c = ctx(p);
    size_t n = (size_t) c->width * (size_t) c->height;
    float *mass = (float *) malloc(sizeof(float) * n);
    if (!mass) return NULL;
    memcpy(mass, c->loss, sizeof(float) * n);
    jfloatArray out = (*env)->NewFloatArray(env, (jsize) n);
    if (!out) { free(mass); return NULL; }
    (*env)->SetFloatArrayRegion(env, out, 0, (jsize) n, mass);
    if (dataMap != NULL) {
        jclass cls = (*env)->GetObjectClass(env, dataMap);
        jfieldID fMass = (*env)->GetFieldID(env, cls, "pointerMass", "J");
        jfieldID fWidth = (*env)->GetFieldID(env, cls, "width", "I");
        jfieldID fHeight = (*env)->GetFieldID(env, cls, "height", "I");
        if (fMass && fWidth && fHeight) {
            (*env)->SetLongField(env, dataMap, fMass, (jlong) (intptr_t) mass);
            (*env)->SetIntField(env, dataMap, fWidth, c->width);
            (*env)->SetIntField(env, dataMap, fHeight, c->height);
            return out;
        }
    }
    free(mass);
    return out;
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_clearPredict(JNIEnv *env, jobject self, jlong p) {
    if (!p) return;
    Context *c = ctx(p);
    memset(c->loss, 0, sizeof(float) * (size_t) c->width * (size_t) c->height);
    c->chartSet = 0;
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_freeContext(JNIEnv *env, jobject self, jlong p) {
    if (!p) return;
    Context *c = ctx(p);
    free(c->pieces);
    free(c->loss);
    free(c);
}

JNIEXPORT void JNICALL Java_com_lansatec_predictive_Heatmap_freeMap(JNIEnv *env, jobject self, jlong pointer) {
    if (pointer) free((void *) (intptr_t) pointer);
}
