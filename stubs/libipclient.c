/*
 * stubs/libipclient.c
 *
 * STAND-IN for libipclient, the maker's native engine of IP client (loaded by
 * System.loadLibrary("ipclient")), which can't be had. Written from the callers in
 * src/main/java (AmiVpnClient, AmiVpnService, AmiVpnUtils, AmiBioRnd) and from the shared spec
 * stubs/README.md ("Exchange format"). It does the real work with its own plain formats: profile store,
 * key change, settings, log, random seed, SHA-256 hash lists, licence serial store, and the
 * client side of the FPSU / CRMK / RKL TCP exchanges. It holds no licence key and makes no
 * serial. Data formats: stubs/README.md, section "libipclient.c".
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          stubs/libipclient.c -o target/native/libipclient.so -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* NERROR codes used here (AmiVpnUtils.NERRORS) */
enum {
    E_OK = 0, E_WRONGPARAMS = 1, E_NOMEM = 2, E_PROTECT = 4, E_CREATEVPN = 5, E_FILEOPEN = 7,
    E_FILEWRITE = 9, E_FILEDELETE = 10, E_FILERENAME = 12, E_THREAD = 13, E_BIONOTINITED = 14,
    E_FPSUAUTHUNKNOWN = 19, E_FPSUSTATE = 20, E_FPSUWRONGPACKET = 21, E_FPSUSOCKET = 22,
    E_FPSUCONNECT = 23, E_FPSUDNS = 26, E_REGWRONGDATA = 28, E_REGWRONGNAME = 29,
    E_REGWRONGCONFIG = 36, E_REGNOSAVED = 37, E_REGEXISTS = 38, E_REGBASEEXISTS = 39,
    E_WRONGPIN = 40, E_WRONGPIN_LAST = 41, E_WRONGPIN_DELETED = 42, E_SERIALSUPPORTEND = 44,
    E_KEYSNOTSAME = 46, E_KEYSWRONGSERIE = 47, E_KEYSALREADY = 48, E_KEYSOKENTERPIN = 49,
    E_KEYSNOTALL = 50, E_KEYSWRONGPIN = 51, E_HASHWRONG = 52, E_LOGERR = 53,
    E_KEYSCANTREAD = 55, E_NORADIUS = 57, E_UNSUPPCRYPTO = 58, E_BADSERIAL = 61
};
/* CRMK client-side codes (AmiVpnClient.CRMK_ERR_*) */
enum { CRMK_PARAMS = 100, CRMK_SOCKET = 101, CRMK_UNREACH = 102, CRMK_NOANSWER = 103, CRMK_BADANSWER = 104 };

#define PIN_ATTEMPTS 3
#define BASE_PIN "basebasebase"
#define FPSU_DEFAULT_PORT 4811
#define NET_TIMEOUT_MS 5000
#define LOG_MAX_DEFAULT 262144L

/* ===================================================================== SHA-256 */
typedef struct { uint32_t h[8]; uint64_t total; uint8_t buf[64]; size_t n; } sha256_t;
static const uint32_t K256[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2 };
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))
static void sha_block(sha256_t *c, const uint8_t *p) {
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    for (int i = 0; i < 16; i++) w[i] = (uint32_t)p[4*i] << 24 | (uint32_t)p[4*i+1] << 16 | (uint32_t)p[4*i+2] << 8 | p[4*i+3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3);
        uint32_t s1 = ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10);
        w[i] = w[i-16] + s0 + w[i-7] + s1;
    }
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3]; e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (int i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}
static void sha_init(sha256_t *c) {
    static const uint32_t iv[8] = { 0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19 };
    memcpy(c->h, iv, sizeof iv); c->total = 0; c->n = 0;
}
static void sha_update(sha256_t *c, const void *data, size_t len) {
    const uint8_t *p = data;
    c->total += len;
    while (len) {
        size_t k = 64 - c->n; if (k > len) k = len;
        memcpy(c->buf + c->n, p, k); c->n += k; p += k; len -= k;
        if (c->n == 64) { sha_block(c, c->buf); c->n = 0; }
    }
}
static void sha_final(sha256_t *c, uint8_t out[32]) {
    uint64_t bits = c->total * 8; uint8_t pad = 0x80, z = 0, lb[8];
    sha_update(c, &pad, 1);
    while (c->n != 56) sha_update(c, &z, 1);
    for (int i = 0; i < 8; i++) lb[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha_update(c, lb, 8);
    for (int i = 0; i < 8; i++) { out[4*i] = c->h[i] >> 24; out[4*i+1] = c->h[i] >> 16; out[4*i+2] = c->h[i] >> 8; out[4*i+3] = c->h[i]; }
}
static void hex_of(const uint8_t *d, size_t n, char *out) {
    static const char hx[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) { out[2*i] = hx[d[i] >> 4]; out[2*i+1] = hx[d[i] & 15]; }
    out[2*n] = 0;
}
static void sha_hex(const void *data, size_t len, char out[65]) {
    sha256_t c; uint8_t d[32];
    sha_init(&c); sha_update(&c, data, len); sha_final(&c, d); hex_of(d, 32, out);
}
static int sha_file_hex(const char *path, char out[65]) {
    int fd = open(path, O_RDONLY); if (fd < 0) return -1;
    sha256_t c; uint8_t b[8192], d[32]; ssize_t r;
    sha_init(&c);
    while ((r = read(fd, b, sizeof b)) > 0) sha_update(&c, b, (size_t)r);
    close(fd);
    if (r < 0) return -1;
    sha_final(&c, d); hex_of(d, 32, out); return 0;
}

/* ===================================================================== small helpers */
static char g_files[3072], g_pub[3072];          /* set by amiSetFilesDir */
static pthread_mutex_t g_store = PTHREAD_MUTEX_INITIALIZER;   /* profiles, ini, serial, keys, rnd */
static pthread_mutex_t g_logmu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *g_vm;

static int is_hex(const char *s, int even) {
    size_t n = strlen(s);
    if (!n || (even && (n & 1))) return 0;
    for (; *s; s++) if (!((*s >= '0' && *s <= '9') || (*s >= 'a' && *s <= 'f') || (*s >= 'A' && *s <= 'F'))) return 0;
    return 1;
}
static int is_num(const char *s) { if (!*s) return 0; for (; *s; s++) if (*s < '0' || *s > '9') return 0; return 1; }
static int is_ipv4(const char *s, uint8_t out[4]) { struct in_addr a; if (!s || inet_pton(AF_INET, s, &a) != 1) return 0; if (out) memcpy(out, &a, 4); return 1; }
static int is_date(const char *s) {
    if (strlen(s) != 10) return 0;
    for (int i = 0; i < 10; i++) if (i == 4 || i == 7 ? s[i] != '-' : (s[i] < '0' || s[i] > '9')) return 0;
    return 1;
}
static int has_space(const char *s) { for (; *s; s++) if ((unsigned char)*s <= ' ') return 1; return 0; }
static void today(char out[11]) { time_t t = time(NULL); struct tm tm; localtime_r(&t, &tm); strftime(out, 11, "%Y-%m-%d", &tm); }

static char *read_all(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb"); if (!f) return NULL;
    size_t cap = 4096, n = 0; char *b = malloc(cap + 1);
    for (;;) {
        if (n == cap) { cap *= 2; char *nb = realloc(b, cap + 1); if (!nb) { free(b); fclose(f); return NULL; } b = nb; }
        size_t r = fread(b + n, 1, cap - n, f); n += r;
        if (r == 0) break;
    }
    fclose(f); b[n] = 0; if (len) *len = n; return b;
}
static int write_all_file(const char *path, const char *data, size_t len) {
    char tmp[PATH_MAX + 8]; snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb"); if (!f) return -1;
    int ok = fwrite(data, 1, len, f) == len; ok &= fclose(f) == 0;
    if (!ok || rename(tmp, path) != 0) { unlink(tmp); return -1; }
    return 0;
}

/* ---- KEY=value records: first line a header, then KEY=value lines ---- */
#define KV_MAX 64
typedef struct { int n; char *k[KV_MAX], *v[KV_MAX]; } kv_t;
static const char *kv_get(const kv_t *kv, const char *k) { for (int i = 0; i < kv->n; i++) if (!strcmp(kv->k[i], k)) return kv->v[i]; return NULL; }
static const char *kv_str(const kv_t *kv, const char *k) { const char *v = kv_get(kv, k); return v ? v : ""; }
static void kv_set(kv_t *kv, const char *k, const char *v) {
    for (int i = 0; i < kv->n; i++) if (!strcmp(kv->k[i], k)) { free(kv->v[i]); kv->v[i] = strdup(v); return; }
    if (kv->n < KV_MAX) { kv->k[kv->n] = strdup(k); kv->v[kv->n] = strdup(v); kv->n++; }
}
static void kv_free(kv_t *kv) { for (int i = 0; i < kv->n; i++) { free(kv->k[i]); free(kv->v[i]); } kv->n = 0; }
/* 0 ok, -1 header missing/wrong. Tolerates a UTF-8 BOM, CR/LF, blank lines, spaces around the header. */
static int kv_parse(const char *text, size_t len, const char *header, kv_t *kv) {
    kv->n = 0;
    char *buf = malloc(len + 1); memcpy(buf, text, len); buf[len] = 0;
    char *p = buf, *save = NULL; int first = 1, rc = -1;
    if ((unsigned char)p[0] == 0xEF && (unsigned char)p[1] == 0xBB && (unsigned char)p[2] == 0xBF) p += 3;
    for (char *line = strtok_r(p, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        size_t l = strlen(line);
        while (l && (line[l-1] == '\r' || line[l-1] == ' ' || line[l-1] == '\t')) line[--l] = 0;
        if (first) {
            while (*line == ' ' || *line == '\t') line++;
            if (!*line) continue;
            first = 0;
            if (strcmp(line, header)) break;
            rc = 0; continue;
        }
        char *eq = strchr(line, '=');
        if (!eq || eq == line) continue;
        *eq = 0; kv_set(kv, line, eq + 1);
    }
    free(buf);
    if (rc) kv_free(kv);
    return rc;
}
/* 0 ok, -1 can't read, -2 bad format */
static int kv_load(const char *path, const char *header, kv_t *kv) {
    size_t n; char *t = read_all(path, &n); kv->n = 0;
    if (!t) return -1;
    int rc = kv_parse(t, n, header, kv); free(t);
    return rc ? -2 : 0;
}
static int kv_save(const char *path, const char *header, const kv_t *kv) {
    size_t cap = strlen(header) + 2, n;
    for (int i = 0; i < kv->n; i++) cap += strlen(kv->k[i]) + strlen(kv->v[i]) + 2;
    char *b = malloc(cap + 1);
    n = (size_t)sprintf(b, "%s\n", header);
    for (int i = 0; i < kv->n; i++) n += (size_t)sprintf(b + n, "%s=%s\n", kv->k[i], kv->v[i]);
    int rc = write_all_file(path, b, n); free(b); return rc;
}

/* ===================================================================== JNI helpers */
static char *jstr(JNIEnv *env, jstring s) {            /* Java String -> malloc'd UTF-8, NULL for null */
    if (!s) return NULL;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray a = (jbyteArray)(*env)->CallObjectMethod(env, s, m, cs);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return strdup(""); }
    jsize n = (*env)->GetArrayLength(env, a);
    char *r = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r); r[n] = 0;
    (*env)->DeleteLocalRef(env, a); (*env)->DeleteLocalRef(env, cs); (*env)->DeleteLocalRef(env, cls);
    return r;
}
static jstring jnew(JNIEnv *env, const char *s) {       /* UTF-8 -> Java String */
    const unsigned char *p = (const unsigned char *)s; int ascii = 1;
    for (; *p; p++) if (*p >= 0x80) { ascii = 0; break; }
    if (ascii) return (*env)->NewStringUTF(env, s);
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring r = (jstring)(*env)->NewObject(env, cls, ctor, a, cs);
    (*env)->DeleteLocalRef(env, a); (*env)->DeleteLocalRef(env, cs); (*env)->DeleteLocalRef(env, cls);
    return r;
}
/* The StringBuffer gets exactly this text (set, not appended). A null buffer is skipped. */
static void sb_set(JNIEnv *env, jobject sb, const char *s) {
    if (!sb) return;
    jclass cls = (*env)->GetObjectClass(env, sb);
    jmethodID setlen = (*env)->GetMethodID(env, cls, "setLength", "(I)V");
    jmethodID app = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallVoidMethod(env, sb, setlen, 0);
    jstring js = jnew(env, s ? s : "");
    jobject r = (*env)->CallObjectMethod(env, sb, app, js);
    if (r) (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, js); (*env)->DeleteLocalRef(env, cls);
}
/* copy of the first len bytes of a byte[] (len clipped to the array), NUL-terminated */
static char *jbytes(JNIEnv *env, jbyteArray a, jint len, size_t *outlen) {
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    if (len >= 0 && len < n) n = len;
    char *r = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r); r[n] = 0;
    if (outlen) *outlen = (size_t)n;
    return r;
}
/* growing text buffer */
typedef struct { char *p; size_t n, cap; } sbuf;
static void sb_add(sbuf *b, const char *fmt, ...) {
    va_list ap; va_start(ap, fmt);
    int need = vsnprintf(NULL, 0, fmt, ap); va_end(ap);
    if (b->n + (size_t)need + 1 > b->cap) { b->cap = (b->n + (size_t)need + 1) * 2; b->p = realloc(b->p, b->cap); }
    va_start(ap, fmt); vsnprintf(b->p + b->n, (size_t)need + 1, fmt, ap); va_end(ap);
    b->n += (size_t)need;
}
static const char *sb_text(sbuf *b) { return b->p ? b->p : ""; }

/* ===================================================================== settings (ini) */
static const char *INI_HDR = "IPCLIENT-INI 1";
enum { F_DONTDISCONNECTONEXIT, F_PREVENTSLEEPWHILECONNECTED, F_SAVEREGINFOPIN, F_DONTRECONNECTNOLINK, F_WRITELOG, F_FORBIDGOST, F_COUNT };
static const char *INI_KEYS[F_COUNT] = { "DONTDISCONNECTONEXIT", "PREVENTSLEEPWHILECONNECTED", "SAVEREGINFOPIN", "DONTRECONNECTNOLINK", "WRITELOG", "FORBIDGOST" };
static void ini_path(char *p) { snprintf(p, PATH_MAX, "%s/ipclient.ini", g_files); }
static void ini_defaults(kv_t *kv) { kv->n = 0; for (int i = 0; i < F_COUNT; i++) kv_set(kv, INI_KEYS[i], "0"); kv_set(kv, "LOGMAXSIZE", "262144"); }
static int ini_create_if_absent(void) {
    char p[PATH_MAX]; struct stat st;
    if (!g_files[0]) return E_WRONGPARAMS;
    ini_path(p);
    if (stat(p, &st) == 0) return E_OK;
    kv_t kv; ini_defaults(&kv); int rc = kv_save(p, INI_HDR, &kv); kv_free(&kv);
    return rc ? E_FILEWRITE : E_OK;
}
static long ini_get_key(const char *key, long dflt) {      /* -1 when the file can't be read */
    char p[PATH_MAX]; kv_t kv;
    if (!g_files[0]) return -1;
    ini_path(p);
    if (kv_load(p, INI_HDR, &kv)) return -1;
    const char *v = kv_get(&kv, key);
    long r = v && *v ? atol(v) : dflt; kv_free(&kv); return r;
}
static int ini_get(int f) { pthread_mutex_lock(&g_store); int r = (int)ini_get_key(INI_KEYS[f], 0); pthread_mutex_unlock(&g_store); return r; }
static int ini_set(int f, int val) {
    char p[PATH_MAX], v[16]; kv_t kv;
    if (!g_files[0]) return E_WRONGPARAMS;
    pthread_mutex_lock(&g_store);
    ini_path(p);
    if (kv_load(p, INI_HDR, &kv)) ini_defaults(&kv);
    snprintf(v, sizeof v, "%d", val ? 1 : 0);
    kv_set(&kv, INI_KEYS[f], v);
    int rc = kv_save(p, INI_HDR, &kv); kv_free(&kv);
    pthread_mutex_unlock(&g_store);
    return rc ? E_FILEWRITE : E_OK;
}

/* ===================================================================== log */
static int write_log(const char *text) {
    if (!text) return E_WRONGPARAMS;
    if (!g_pub[0] || !g_files[0]) return E_LOGERR;
    /* no g_store here: callers log while holding it; the ini is replaced atomically (rename) */
    long on = ini_get_key(INI_KEYS[F_WRITELOG], 0), max = ini_get_key("LOGMAXSIZE", LOG_MAX_DEFAULT);
    if (on <= 0) return E_OK;
    if (max <= 0) max = LOG_MAX_DEFAULT;
    char p[PATH_MAX], p1[PATH_MAX + 4], ts[32]; struct stat st; struct timeval tv; struct tm tm;
    snprintf(p, sizeof p, "%s/log.log", g_pub); snprintf(p1, sizeof p1, "%s/log.log.1", g_pub);
    gettimeofday(&tv, NULL); localtime_r(&tv.tv_sec, &tm);
    strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", &tm);
    pthread_mutex_lock(&g_logmu);
    if (stat(p, &st) == 0 && st.st_size >= max) rename(p, p1);    /* rotate: log.log -> log.log.1 */
    FILE *f = fopen(p, "a");
    int rc = E_LOGERR;
    if (f) { fprintf(f, "%s.%03d %s\n", ts, (int)(tv.tv_usec / 1000), text); rc = fclose(f) ? E_LOGERR : E_OK; }
    pthread_mutex_unlock(&g_logmu);
    return rc;
}
static void logf_(const char *fmt, ...) {
    char b[512]; va_list ap; va_start(ap, fmt); vsnprintf(b, sizeof b, fmt, ap); va_end(ap);
    write_log(b);
}

/* ===================================================================== profile store */
static const char *REG_HDR = "IPCLIENT-REGINFO 1";
static int name_ok(const char *n) {
    if (!n || !*n || strlen(n) > 200 || !strcmp(n, ".") || !strcmp(n, "..")) return 0;
    for (const unsigned char *p = (const unsigned char *)n; *p; p++) if (*p == '/' || *p < 0x20) return 0;
    return 1;
}
static void reg_dir(char *p) { snprintf(p, PATH_MAX, "%s/reginfo", g_files); }
static int prof_path(const char *name, char *p) { if (!g_files[0] || !name_ok(name)) return -1; snprintf(p, PATH_MAX, "%s/reginfo/%s.reg", g_files, name); return 0; }
static int prof_exists(const char *name) { char p[PATH_MAX]; struct stat st; return prof_path(name, p) == 0 && stat(p, &st) == 0; }
static int prof_load(const char *name, kv_t *kv) {          /* 0 or E_REGWRONGNAME */
    char p[PATH_MAX]; kv->n = 0;
    if (prof_path(name, p)) return E_REGWRONGNAME;
    int rc = kv_load(p, REG_HDR, kv);
    return rc == 0 ? E_OK : rc == -1 ? E_REGWRONGNAME : E_REGWRONGDATA;
}
static int prof_save(const char *name, const kv_t *kv) { char p[PATH_MAX]; if (prof_path(name, p)) return E_REGWRONGNAME; return kv_save(p, REG_HDR, kv) ? E_FILEWRITE : E_OK; }
static const char *base_tag(const kv_t *kv) { const char *b = kv_str(kv, "BASE"); return (*b && strcmp(b, "0")) ? b : NULL; }
/* sorted list of profile names, NULL-terminated; caller frees */
static int cmpstr(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }
static char **prof_list(int *count) {
    char d[PATH_MAX]; reg_dir(d);
    int n = 0, cap = 16; char **v = calloc((size_t)cap + 1, sizeof *v);
    DIR *dir = g_files[0] ? opendir(d) : NULL;
    if (dir) {
        struct dirent *e;
        while ((e = readdir(dir))) {
            size_t l = strlen(e->d_name);
            if (l <= 4 || strcmp(e->d_name + l - 4, ".reg")) continue;
            if (n == cap) { cap *= 2; v = realloc(v, ((size_t)cap + 1) * sizeof *v); }
            v[n] = strndup(e->d_name, l - 4); n++;
        }
        closedir(dir);
    }
    v[n] = NULL; qsort(v, (size_t)n, sizeof *v, cmpstr);
    if (count) *count = n;
    return v;
}
static void list_free(char **v) { for (char **p = v; *p; p++) free(*p); free(v); }
static int base_exists(void) {
    int n, found = 0; char **v = prof_list(&n);
    for (int i = 0; i < n && !found; i++) { kv_t kv; if (prof_load(v[i], &kv) == E_OK) { found = base_tag(&kv) != NULL; kv_free(&kv); } }
    list_free(v); return found;
}
/* PIN check with attempts; caller holds g_store and has loaded kv. 0, 40, 41, 42 (profile deleted). */
static int pin_check(const char *name, kv_t *kv, const char *pin) {
    char h[65], a[16];
    if (!pin) return E_WRONGPIN;
    if (base_tag(kv)) return strcmp(pin, BASE_PIN) ? E_WRONGPIN : E_OK;   /* base profile: no counting */
    sha_hex(pin, strlen(pin), h);
    int left = atoi(kv_str(kv, "ATTEMPTS"));
    if (!strcmp(h, kv_str(kv, "PINHASH"))) {
        if (left != PIN_ATTEMPTS) { snprintf(a, sizeof a, "%d", PIN_ATTEMPTS); kv_set(kv, "ATTEMPTS", a); prof_save(name, kv); }
        return E_OK;
    }
    left--;
    if (left <= 0) {
        char p[PATH_MAX]; if (prof_path(name, p) == 0) unlink(p);
        logf_("Profile '%s' deleted after wrong PIN", name);
        return E_WRONGPIN_DELETED;
    }
    snprintf(a, sizeof a, "%d", left); kv_set(kv, "ATTEMPTS", a); prof_save(name, kv);
    return left == 1 ? E_WRONGPIN_LAST : E_WRONGPIN;
}
/* Registration-file text -> stored profile record. 0, 28, 29, 38, 39; *nameout = strdup(NAME) */
static int reg_add_text(const char *text, size_t len, char **nameout) {
    kv_t in, out = {0};
    static const char *req[] = { "NAME", "SYSTEM", "GROUP", "CLIENT", "SERIE", "FPSU", "KEYS" };
    static const char *copy[] = { "NAME", "BASE", "SYSTEM", "SYSTEMNAME", "GROUP", "CLIENT", "CLIENTNAME", "SERIE",
                                  "KEYTYPE", "KEYOFFTIME", "FPSU", "FPSUDNS", "FPSUALT", "FPSUALTDNS", "KEYS" };
    if (!text || kv_parse(text, len, REG_HDR, &in)) return E_REGWRONGDATA;
    int rc = E_OK;
    for (size_t i = 0; i < sizeof req / sizeof *req && !rc; i++) if (!*kv_str(&in, req[i])) rc = E_REGWRONGDATA;
    const char *name = kv_str(&in, "NAME"), *alt = kv_str(&in, "FPSUALT");
    int base = base_tag(&in) != NULL;
    if (!rc && (!is_num(kv_str(&in, "SYSTEM")) || !is_num(kv_str(&in, "GROUP")) || !is_num(kv_str(&in, "CLIENT")) ||
                has_space(kv_str(&in, "SERIE")) || !is_ipv4(kv_str(&in, "FPSU"), NULL) || (*alt && !is_ipv4(alt, NULL)) ||
                !is_hex(kv_str(&in, "KEYS"), 1) || (!base && !*kv_str(&in, "PIN")))) rc = E_REGWRONGDATA;
    if (!rc && !name_ok(name)) rc = E_REGWRONGNAME;
    pthread_mutex_lock(&g_store);
    if (!rc && !g_files[0]) rc = E_WRONGPARAMS;
    if (!rc && prof_exists(name)) rc = E_REGEXISTS;
    if (!rc && base && base_exists()) rc = E_REGBASEEXISTS;
    if (!rc) {
        char h[65], a[16], d[PATH_MAX];
        for (size_t i = 0; i < sizeof copy / sizeof *copy; i++) { const char *v = kv_get(&in, copy[i]); if (v) kv_set(&out, copy[i], v); }
        if (!base) { const char *pin = kv_str(&in, "PIN"); sha_hex(pin, strlen(pin), h); kv_set(&out, "PINHASH", h); }
        snprintf(a, sizeof a, "%d", PIN_ATTEMPTS); kv_set(&out, "ATTEMPTS", a);
        kv_set(&out, "SAVEDPIN", ""); kv_set(&out, "HOSTS", "");
        reg_dir(d); mkdir(d, 0700);
        rc = prof_save(name, &out);
        if (!rc && nameout) *nameout = strdup(name);
        if (!rc) logf_("Profile '%s' added", name);
    }
    pthread_mutex_unlock(&g_store);
    kv_free(&in); kv_free(&out);
    return rc;
}

/* ===================================================================== licence serial store */
static const char *SERIAL_HDR = "IPCLIENT-SERIAL 1";
static void serial_path(char *p) { snprintf(p, PATH_MAX, "%s/serial", g_files); }
/* 0 ok (kv filled), -1 none / unreadable / incomplete record */
static int serial_load(kv_t *kv) {
    char p[PATH_MAX]; kv->n = 0;
    if (!g_files[0]) return -1;
    serial_path(p);
    if (kv_load(p, SERIAL_HDR, kv)) return -1;
    static const char *req[] = { "SERIAL", "TYPE", "MODEL", "VERSION", "SUPPORTEND" };
    for (size_t i = 0; i < 5; i++) if (!*kv_str(kv, req[i])) { kv_free(kv); return -1; }
    if (!is_date(kv_str(kv, "SUPPORTEND"))) { kv_free(kv); return -1; }
    return 0;
}
static int support_ended(const kv_t *kv) { char t[11]; today(t); return strcmp(kv_str(kv, "SUPPORTEND"), t) < 0; }

/* ===================================================================== TCP helpers */
static int fpsu_port(void) { const char *e = getenv("IPCLIENT_FPSU_PORT"); int p = e ? atoi(e) : 0; return (p > 0 && p < 65536) ? p : FPSU_DEFAULT_PORT; }
static void set_timeouts(int s, int ms) {
    struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv); setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}
/* protect: called on the socket before connect (service only; env/svc may be NULL).
   0, or E_FPSUSOCKET / E_PROTECT / E_FPSUCONNECT */
static int tcp_connect(const struct sockaddr_in *sa, int *out, JNIEnv *env, jobject svc) {
    int s = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (s < 0) return E_FPSUSOCKET;
    if (env && svc) {
        jclass cls = (*env)->GetObjectClass(env, svc);
        jmethodID m = (*env)->GetMethodID(env, cls, "amivpnProtectVpnSocket", "(I)I");
        jint r = m ? (*env)->CallIntMethod(env, svc, m, (jint)s) : 1;
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = 1; }
        (*env)->DeleteLocalRef(env, cls);
        if (r != 0) { close(s); return E_PROTECT; }
    }
    int fl = fcntl(s, F_GETFL);
    fcntl(s, F_SETFL, fl | O_NONBLOCK);
    int rc = connect(s, (const struct sockaddr *)sa, sizeof *sa);
    if (rc < 0 && errno == EINPROGRESS) {
        struct pollfd pf = { s, POLLOUT, 0 }; int err = 0; socklen_t el = sizeof err;
        rc = poll(&pf, 1, NET_TIMEOUT_MS) == 1 && getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0 ? 0 : -1;
    }
    if (rc < 0) { close(s); return E_FPSUCONNECT; }
    fcntl(s, F_SETFL, fl);
    set_timeouts(s, NET_TIMEOUT_MS);
    *out = s; return E_OK;
}
static int send_all(int s, const void *d, size_t n) {
    const char *p = d;
    while (n) { ssize_t w = send(s, p, n, MSG_NOSIGNAL); if (w < 0 && errno == EINTR) continue; if (w <= 0) return -1; p += w; n -= (size_t)w; }
    return 0;
}
static int send_line(int s, const char *fmt, ...) {
    char b[1024]; va_list ap; va_start(ap, fmt); int n = vsnprintf(b, sizeof b - 1, fmt, ap); va_end(ap);
    if (n < 0 || n > (int)sizeof b - 2) return -1;
    b[n++] = '\n'; return send_all(s, b, (size_t)n);
}
/* one text line (without \n / \r); >=0 length, -1 timeout/error/EOF */
static int recv_line(int s, char *b, int max) {
    int n = 0; char c;
    for (;;) {
        ssize_t r = recv(s, &c, 1, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        if (c == '\n') break;
        if (n < max - 1) b[n++] = c;
    }
    if (n && b[n-1] == '\r') n--;
    b[n] = 0; return n;
}
static int recv_exact(int s, char *b, size_t n) {
    while (n) { ssize_t r = recv(s, b, n, 0); if (r < 0 && errno == EINTR) continue; if (r <= 0) return -1; b += r; n -= (size_t)r; }
    return 0;
}
static int resolve4(const char *host, int port, struct sockaddr_in *sa) {
    struct addrinfo hints = {0}, *res = NULL;
    memset(sa, 0, sizeof *sa); sa->sin_family = AF_INET; sa->sin_port = htons((uint16_t)port);
    if (inet_pton(AF_INET, host, &sa->sin_addr) == 1) return 0;
    hints.ai_family = AF_INET; hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, NULL, &hints, &res) || !res) return -1;
    sa->sin_addr = ((struct sockaddr_in *)res->ai_addr)->sin_addr;
    freeaddrinfo(res); return 0;
}

/* ===================================================================== FPSU connection state */
#define MAX_HOSTS 256
#define MAX_STATS 256
typedef struct { char name[20]; unsigned long long ps, bs, pr, br; } stat_t;
static struct {
    pthread_mutex_t mu;
    int running;                  /* relay thread exists (not yet joined) */
    volatile int stop;
    pthread_t thr;
    int sock, tunfd, wake[2];
    jobject svc;                  /* global ref to the AmiVpnService */
    char fw[64], radius[64];
    char hosts[MAX_HOSTS][16]; int nhosts;
    stat_t st[MAX_STATS]; int nst;
    int want_gost, want_mgm, used_gost, used_mgm;
    char osver[64], cliver[64];
} C = { .mu = PTHREAD_MUTEX_INITIALIZER, .sock = -1, .tunfd = -1, .wake = { -1, -1 }, .want_mgm = 1 };

static stat_t *stat_get(const char *host) {                      /* C.mu held */
    for (int i = 0; i < C.nst; i++) if (!strcmp(C.st[i].name, host)) return &C.st[i];
    if (C.nst < MAX_STATS - 1 || (C.nst == MAX_STATS - 1 && !strcmp(host, "other"))) {
        stat_t *s = &C.st[C.nst++]; memset(s, 0, sizeof *s); snprintf(s->name, sizeof s->name, "%s", host); return s;
    }
    return strcmp(host, "other") ? stat_get("other") : &C.st[MAX_STATS - 1];
}
static void notify_state_changed(JNIEnv *env) {
    if (!env || !C.svc) return;
    jclass cls = (*env)->GetObjectClass(env, C.svc);
    jmethodID m = (*env)->GetMethodID(env, cls, "amivpnSetRequestEvent", "(I)V");
    if (m) (*env)->CallVoidMethod(env, C.svc, m, (jint)1);    /* DrvSendEvent_STATE_CHANGED */
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}
/* relay: tunnel fd <-> FPSU socket as PKT frames, counting per host */
static void *relay_main(void *arg) {
    (void)arg;
    JNIEnv *env = NULL;
    if (g_vm) (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    size_t cap = 70000 + 128, inlen = 0;
    char *in = malloc(cap), *pk = malloc(65536);
    int dropped = 0;
    while (!C.stop) {
        struct pollfd pf[3] = { { C.tunfd, POLLIN, 0 }, { C.sock, POLLIN, 0 }, { C.wake[0], POLLIN, 0 } };
        int r = poll(pf, 3, 1000);
        if (r < 0) { if (errno == EINTR) continue; dropped = 1; break; }
        if (C.stop) break;
        if (pf[0].revents & (POLLIN | POLLHUP | POLLERR)) {            /* tunnel -> FPSU */
            ssize_t n = read(C.tunfd, pk, 65535);
            if (n < 0 && (errno == EAGAIN || errno == EINTR)) n = -2;
            if (n == 0 || n == -1) { dropped = 1; break; }
            if (n > 0) {
                char host[16] = "0.0.0.0", hdr[64];
                if (n >= 20 && ((unsigned char)pk[0] >> 4) == 4) inet_ntop(AF_INET, pk + 16, host, sizeof host);
                int hl = snprintf(hdr, sizeof hdr, "PKT %s %zd\n", host, n);
                pthread_mutex_lock(&C.mu);              /* counted first, so a reader never sees the echo before the count */
                stat_t *s = stat_get(strcmp(host, "0.0.0.0") ? host : "other"); s->ps++; s->bs += (unsigned long long)n;
                pthread_mutex_unlock(&C.mu);
                if (send_all(C.sock, hdr, (size_t)hl) || send_all(C.sock, pk, (size_t)n)) { dropped = 1; break; }
            }
        }
        if (pf[1].revents & (POLLIN | POLLHUP | POLLERR)) {            /* FPSU -> tunnel */
            ssize_t n = recv(C.sock, in + inlen, cap - inlen, 0);
            if (n < 0 && (errno == EAGAIN || errno == EINTR)) continue;
            if (n <= 0) { dropped = 1; break; }
            inlen += (size_t)n;
            for (;;) {
                char *nl = memchr(in, '\n', inlen);
                if (!nl) { if (inlen > 200) { dropped = 1; } break; }     /* a header is short */
                size_t hl = (size_t)(nl - in) + 1;
                char line[256], host[32]; long len = -1;
                size_t ll = hl - 1 < sizeof line - 1 ? hl - 1 : sizeof line - 1;
                memcpy(line, in, ll); line[ll] = 0;
                if (ll && line[ll-1] == '\r') line[ll-1] = 0;
                if (sscanf(line, "PKT %31s %ld", host, &len) == 2 && len >= 0 && len <= 65535) {
                    if (inlen < hl + (size_t)len) break;                   /* wait for the payload */
                    pthread_mutex_lock(&C.mu);
                    stat_t *s = stat_get(strcmp(host, "0.0.0.0") ? host : "other"); s->pr++; s->br += (unsigned long long)len;
                    pthread_mutex_unlock(&C.mu);
                    if (len > 0 && write(C.tunfd, in + hl, (size_t)len) < 0) { /* packet lost */ }
                    hl += (size_t)len;
                } else if (!strcmp(line, "BYE")) { dropped = 1; }
                memmove(in, in + hl, inlen - hl); inlen -= hl;
                if (dropped) break;
            }
            if (dropped) break;
        }
    }
    if (C.stop && !dropped) send_line(C.sock, "BYE");
    free(in); free(pk);
    if (dropped && !C.stop) {
        logf_("FPSU connection lost");
        notify_state_changed(env);
    }
    if (g_vm && env) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}
static int conn_stop(void) {
    pthread_mutex_lock(&C.mu);
    int running = C.running; pthread_t t = C.thr;
    C.stop = 1;
    if (running && C.wake[1] >= 0 && write(C.wake[1], "x", 1) < 0) { /* poll times out anyway */ }
    pthread_mutex_unlock(&C.mu);
    if (running) { if (pthread_equal(t, pthread_self())) pthread_detach(t); else pthread_join(t, NULL); }
    pthread_mutex_lock(&C.mu);
    if (C.sock >= 0) close(C.sock);
    if (C.wake[0] >= 0) close(C.wake[0]);
    if (C.wake[1] >= 0) close(C.wake[1]);
    C.sock = C.wake[0] = C.wake[1] = -1; C.tunfd = -1; C.running = 0;
    pthread_mutex_unlock(&C.mu);
    if (running) logf_("FPSU connection stopped");
    return E_OK;
}

/* bytes of "a.b.c.d,e.f.g.h" (n addresses) into out (4 each); -1 on a bad entry */
static int parse_addr_list(const char *s, uint8_t *out, int max, int with_prefix) {
    char tmp[1024]; snprintf(tmp, sizeof tmp, "%s", s);
    int n = 0; char *save = NULL;
    for (char *t = strtok_r(tmp, ",", &save); t; t = strtok_r(NULL, ",", &save)) {
        if (n >= max) return -1;
        int pre = 32; char *sl = strchr(t, '/');
        if (with_prefix) { if (!sl) return -1; *sl = 0; pre = atoi(sl + 1); if (!is_num(sl + 1) || pre > 32) return -1; }
        else if (sl) return -1;
        if (!is_ipv4(t, out + n * (with_prefix ? 5 : 4))) return -1;
        if (with_prefix) out[n * 5 + 4] = (uint8_t)pre;
        n++;
    }
    return n;
}
static jbyteArray jarr(JNIEnv *env, const uint8_t *d, int n) { jbyteArray a = (*env)->NewByteArray(env, n); (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)d); return a; }

static int vpn_connect(JNIEnv *env, jobject svc, const char *name, const char *pin, int fromsrv, const char *rlogin, const char *rpwd) {
    kv_t kv, ser; int rc;
    pthread_mutex_lock(&C.mu);
    int busy = C.running;
    C.radius[0] = 0;
    pthread_mutex_unlock(&C.mu);
    if (busy) return E_FPSUSTATE;
    if (!name || !pin) return E_WRONGPARAMS;
    /* licence: an installed serial whose support has not ended */
    pthread_mutex_lock(&g_store);
    if (serial_load(&ser)) { pthread_mutex_unlock(&g_store); return E_BADSERIAL; }
    int ended = support_ended(&ser); kv_free(&ser);
    if (ended) { pthread_mutex_unlock(&g_store); return E_SERIALSUPPORTEND; }
    rc = prof_load(name, &kv);
    if (!rc) rc = pin_check(name, &kv, pin);
    pthread_mutex_unlock(&g_store);
    if (rc) { kv_free(&kv); logf_("Connect '%s': error %d", name, rc); return rc; }

    const char *addr = kv_str(&kv, fromsrv ? "FPSUALT" : "FPSU"), *dns = kv_str(&kv, fromsrv ? "FPSUALTDNS" : "FPSUDNS");
    struct sockaddr_in sa; memset(&sa, 0, sizeof sa); sa.sin_family = AF_INET; sa.sin_port = htons((uint16_t)fpsu_port());
    uint8_t fpsu_ip[4];
    if (!*addr || !is_ipv4(addr, fpsu_ip)) { kv_free(&kv); return E_REGWRONGCONFIG; }
    memcpy(&sa.sin_addr, fpsu_ip, 4);
    if (sa.sin_addr.s_addr == 0) {                      /* address 0.0.0.0: use the DNS name */
        if (!*dns || resolve4(dns, fpsu_port(), &sa)) { kv_free(&kv); return *dns ? E_FPSUDNS : E_REGWRONGCONFIG; }
        memcpy(fpsu_ip, &sa.sin_addr, 4);
    }
    /* crypto offered in this order: GOST89 (unless forbidden), MGM (if allowed), MAGMA; an FPSU answer
       ERR 58 (unsupported crypto) makes the client try the next one on a new connection */
    const char *offers[3]; int noffers = 0, s = -1;
    if (C.want_gost) offers[noffers++] = "GOST89";
    if (C.want_mgm) offers[noffers++] = "MGM";
    offers[noffers++] = "MAGMA";
    const char *crypto = offers[0];
    char ipstr[16]; inet_ntop(AF_INET, fpsu_ip, ipstr, sizeof ipstr);
    char line[1024], fw[64] = "", cfg_addr[32], dnsl[512], routel[1024];
    int prefix = 0, mtu = 0;
    for (int o = 0; o < noffers; o++) {
        crypto = offers[o];
        logf_("Connecting '%s' to FPSU %s:%d (%s)", name, ipstr, ntohs(sa.sin_port), crypto);
        rc = tcp_connect(&sa, &s, env, svc);
        if (rc) { kv_free(&kv); logf_("FPSU connect error %d", rc); return rc; }
        rc = send_line(s, "HELLO %s %s %s %s %s", kv_str(&kv, "SYSTEM"), kv_str(&kv, "GROUP"), kv_str(&kv, "CLIENT"), kv_str(&kv, "SERIE"), crypto)
             ? E_FPSUCONNECT : E_OK;
        while (!rc) {
            if (recv_line(s, line, sizeof line) < 0) { rc = E_FPSUAUTHUNKNOWN; break; }
            int code;
            if (sscanf(line, "ERR %d", &code) == 1) { rc = code > 0 ? code : E_FPSUAUTHUNKNOWN; break; }
            if (!strncmp(line, "RADIUS", 6)) {
                pthread_mutex_lock(&C.mu);
                snprintf(C.radius, sizeof C.radius, "%.63s", line[6] == ' ' ? line + 7 : "");
                pthread_mutex_unlock(&C.mu);
                if (rlogin && *rlogin && rpwd && *rpwd) { if (send_line(s, "AUTH %s %s", rlogin, rpwd)) rc = E_FPSUAUTHUNKNOWN; }
                else { send_line(s, "QUIT"); rc = E_NORADIUS; }
                continue;
            }
            if (!strncmp(line, "CONFIG ", 7)) {
                if (sscanf(line + 7, "%31s %d %d %511s %1023s %63s", cfg_addr, &prefix, &mtu, dnsl, routel, fw) < 5) rc = E_FPSUWRONGPACKET;
                break;
            }
            rc = E_FPSUWRONGPACKET;
        }
        if (rc != E_UNSUPPCRYPTO || o == noffers - 1) break;
        close(s); s = -1;
    }
    uint8_t a4[4], dnsb[4 * 16], routeb[5 * 64];
    int ndns = 0, nroutes = 0;
    if (!rc) {
        ndns = parse_addr_list(dnsl, dnsb, 16, 0);
        nroutes = parse_addr_list(routel, routeb, 64, 1);
        if (!is_ipv4(cfg_addr, a4) || prefix < 0 || prefix > 32 || mtu < 68 || mtu > 65535 || ndns < 0 || nroutes < 0) rc = E_FPSUWRONGPACKET;
    }
    pthread_mutex_lock(&C.mu);
    C.nhosts = 0; C.nst = 0; snprintf(C.fw, sizeof C.fw, "%s", fw);
    pthread_mutex_unlock(&C.mu);
    while (!rc) {                                       /* HOST lines until END */
        if (recv_line(s, line, sizeof line) < 0) { rc = E_FPSUAUTHUNKNOWN; break; }
        if (!strcmp(line, "END")) break;
        char h[16];
        if (sscanf(line, "HOST %15s", h) != 1 || !is_ipv4(h, NULL)) { rc = E_FPSUWRONGPACKET; break; }
        pthread_mutex_lock(&C.mu);
        if (C.nhosts < MAX_HOSTS) { snprintf(C.hosts[C.nhosts++], 16, "%s", h); stat_get(h); }
        pthread_mutex_unlock(&C.mu);
    }
    if (rc) { close(s); kv_free(&kv); logf_("FPSU answered error %d", rc); return rc; }

    /* the tunnel: AmiVpnService.amivpnCreateVpnInterface(fpsu_addr, RegInfo, address, prefix, mtu, dns, routes) */
    jclass cls = (*env)->GetObjectClass(env, svc);
    jmethodID m = (*env)->GetMethodID(env, cls, "amivpnCreateVpnInterface", "([BLjava/lang/String;[BII[B[B)I");
    jint fd = -1;
    if (m) {
        jbyteArray jfpsu = jarr(env, fpsu_ip, 4), jad = jarr(env, a4, 4), jd = jarr(env, dnsb, ndns * 4), jr = jarr(env, routeb, nroutes * 5);
        jstring jl = *dns ? jnew(env, dns) : NULL;
        fd = (*env)->CallIntMethod(env, svc, m, jfpsu, jl, jad, (jint)prefix, (jint)mtu, jd, jr);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); fd = -1; }
        (*env)->DeleteLocalRef(env, jfpsu); (*env)->DeleteLocalRef(env, jad); (*env)->DeleteLocalRef(env, jd); (*env)->DeleteLocalRef(env, jr);
        if (jl) (*env)->DeleteLocalRef(env, jl);
    }
    (*env)->DeleteLocalRef(env, cls);
    if (fd < 0) { send_line(s, "BYE"); close(s); kv_free(&kv); logf_("Can't create VPN interface"); return E_CREATEVPN; }

    /* saved PIN: kept while the save-PIN flag is on, dropped when it is off */
    pthread_mutex_lock(&g_store);
    if (!base_tag(&kv)) {
        kv_t cur;
        if (prof_load(name, &cur) == E_OK) {
            int save = ini_get_key(INI_KEYS[F_SAVEREGINFOPIN], 0) > 0;
            kv_set(&cur, "SAVEDPIN", save ? pin : ""); prof_save(name, &cur); kv_free(&cur);
        }
    }
    pthread_mutex_unlock(&g_store);
    kv_free(&kv);

    pthread_mutex_lock(&C.mu);
    if (C.svc) (*env)->DeleteGlobalRef(env, C.svc);
    C.svc = (*env)->NewGlobalRef(env, svc);
    C.sock = s; C.tunfd = fd; C.stop = 0;
    C.used_gost = !strcmp(crypto, "GOST89"); C.used_mgm = !strcmp(crypto, "MGM");
    set_timeouts(s, NET_TIMEOUT_MS);
    rc = pipe(C.wake) ? E_THREAD : E_OK;
    if (!rc && pthread_create(&C.thr, NULL, relay_main, NULL)) rc = E_THREAD;
    C.running = rc == E_OK;
    pthread_mutex_unlock(&C.mu);
    if (rc) { conn_stop(); return rc; }
    logf_("Connected to FPSU %s, tunnel %s/%d mtu %d", ipstr, cfg_addr, prefix, mtu);
    return E_OK;
}

/* ===================================================================== key change session */
#define MAX_PARTS 16
static struct {
    int open; char prof[256], id[64], serie[64], keytype[64], offtime[32], pincheck[65]; int nparts;
    char *part[MAX_PARTS + 1];
} KS;
static void ks_close(void) { for (int i = 0; i <= MAX_PARTS; i++) { free(KS.part[i]); KS.part[i] = NULL; } memset(&KS, 0, sizeof KS); }
static int ks_count(void) { int c = 0; for (int i = 1; i <= KS.nparts; i++) c += KS.part[i] != NULL; return c; }

static int keys_add_part(const char *text, size_t len) {
    kv_t kv; int i = 0, n = 0, rc = E_OK;
    if (!KS.open) return E_WRONGPARAMS;
    if (!text || kv_parse(text, len, "IPCLIENT-KEYPART 1", &kv)) return E_KEYSCANTREAD;
    const char *id = kv_str(&kv, "ID"), *serie = kv_str(&kv, "SERIE"), *pc = kv_str(&kv, "PINCHECK"),
               *kt = kv_str(&kv, "KEYTYPE"), *ot = kv_str(&kv, "KEYOFFTIME"), *data = kv_str(&kv, "DATA");
    if (sscanf(kv_str(&kv, "PART"), "%d/%d", &i, &n) != 2 || n < 1 || n > MAX_PARTS || i < 1 || i > n || !*id || strlen(id) > 63 ||
        !*serie || strlen(pc) != 64 || !is_hex(pc, 1) || !*kt || has_space(kt) || strlen(kt) > 63 || !is_date(ot) || !is_hex(data, 1)) rc = E_KEYSCANTREAD;
    else if (strcmp(serie, KS.serie)) rc = E_KEYSWRONGSERIE;
    else if (KS.nparts && (strcmp(id, KS.id) || n != KS.nparts || strcmp(pc, KS.pincheck) || strcmp(kt, KS.keytype) || strcmp(ot, KS.offtime))) rc = E_KEYSNOTSAME;
    else if (KS.nparts && KS.part[i]) rc = E_KEYSALREADY;
    else {
        if (!KS.nparts) {
            KS.nparts = n; snprintf(KS.id, sizeof KS.id, "%s", id); snprintf(KS.pincheck, sizeof KS.pincheck, "%s", pc);
            snprintf(KS.keytype, sizeof KS.keytype, "%s", kt); snprintf(KS.offtime, sizeof KS.offtime, "%s", ot);
        }
        KS.part[i] = strdup(data);
        rc = ks_count() == KS.nparts ? E_KEYSOKENTERPIN : E_OK;
    }
    kv_free(&kv);
    return rc;
}
static int keys_set(const char *keypin, const char *pin) {
    kv_t kv; char h[65];
    if (!KS.open || !KS.nparts || ks_count() != KS.nparts) return E_KEYSNOTALL;
    if (!keypin) return E_KEYSWRONGPIN;
    sha_hex(keypin, strlen(keypin), h);
    if (strcmp(h, KS.pincheck)) return E_KEYSWRONGPIN;
    int rc = prof_load(KS.prof, &kv);
    if (!rc) rc = pin_check(KS.prof, &kv, pin);
    if (!rc) {
        sbuf d = {0};
        for (int i = 1; i <= KS.nparts; i++) sb_add(&d, "%s", KS.part[i]);
        kv_set(&kv, "KEYS", sb_text(&d)); kv_set(&kv, "KEYTYPE", KS.keytype); kv_set(&kv, "KEYOFFTIME", KS.offtime);
        free(d.p);
        rc = prof_save(KS.prof, &kv);
        if (!rc) logf_("Keys of '%s' changed (%s, %s)", KS.prof, KS.keytype, KS.offtime);
    }
    kv_free(&kv);
    if (rc == E_OK || rc == E_WRONGPIN_DELETED) ks_close();
    return rc;
}

/* ===================================================================== random generator */
#define RND_SAMPLES 32
static struct { int started, count, done; sha256_t pool; } RS;
static void rnd_path(char *p) { snprintf(p, PATH_MAX, "%s/rnd.seed", g_files); }
static int rnd_inited(void) {
    char p[PATH_MAX]; kv_t kv; int ok = 0;
    if (!g_files[0]) return 0;
    rnd_path(p);
    if (kv_load(p, "IPCLIENT-RND 1", &kv) == 0) { const char *s = kv_str(&kv, "SEED"); ok = strlen(s) == 64 && is_hex(s, 1); kv_free(&kv); }
    return ok;
}
static int rnd_add(int sample) {
    if (!RS.started) return E_BIONOTINITED;
    if (RS.done) return E_OK;
    struct timespec ts; clock_gettime(CLOCK_MONOTONIC, &ts);
    int32_t v = sample;
    sha_update(&RS.pool, &v, sizeof v); sha_update(&RS.pool, &ts, sizeof ts); sha_update(&RS.pool, &RS.count, sizeof RS.count);
    if (++RS.count < RND_SAMPLES) { int pct = RS.count * 100 / RND_SAMPLES; return -(pct < 1 ? 1 : pct); }
    uint8_t d[32], u[32]; char hx[65], p[PATH_MAX];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd >= 0) { if (read(fd, u, sizeof u) == (ssize_t)sizeof u) sha_update(&RS.pool, u, sizeof u); close(fd); }
    sha_final(&RS.pool, d); hex_of(d, 32, hx);
    if (!g_files[0]) return E_FILEWRITE;
    kv_t kv = {0}; kv_set(&kv, "SEED", hx);
    rnd_path(p); int rc = kv_save(p, "IPCLIENT-RND 1", &kv); kv_free(&kv);
    if (rc) return E_FILEWRITE;
    RS.done = 1; logf_("Random generator initialised");
    return E_OK;
}

/* ===================================================================== hash lists */
/* each line "<sha256 hex> <name>" (md5sum-style "*name" and extra spaces tolerated); returns count */
typedef struct { char hash[65]; char name[256]; } hent;
static int hash_list(const char *txt, size_t len, hent *out, int max) {
    int n = 0; size_t i = 0;
    while (i < len && n < max) {
        size_t e = i; while (e < len && txt[e] != '\n') e++;
        char line[600]; size_t l = e - i < sizeof line - 1 ? e - i : sizeof line - 1;
        memcpy(line, txt + i, l); line[l] = 0; i = e + 1;
        char *p = line; while (*p == ' ' || *p == '\t') p++;
        char *q = p; while (*q && *q != ' ' && *q != '\t' && *q != '\r') q++;
        if (q - p != 64) continue;
        char h[65]; memcpy(h, p, 64); h[64] = 0;
        if (!is_hex(h, 1)) continue;
        for (int k = 0; k < 64; k++) if (h[k] >= 'A' && h[k] <= 'F') h[k] += 32;
        while (*q == ' ' || *q == '\t' || *q == '*') q++;
        size_t nl = strlen(q); while (nl && (q[nl-1] == '\r' || q[nl-1] == ' ')) q[--nl] = 0;
        strcpy(out[n].hash, h); snprintf(out[n].name, sizeof out[n].name, "%s", q); n++;
    }
    return n;
}

/* ===================================================================== JNI entry points */
#define J(cls, name) JNIEXPORT jint JNICALL Java_com_daltatro_android_ipclient_##cls##_##name
#define JS(cls, name) JNIEXPORT jstring JNICALL Java_com_daltatro_android_ipclient_##cls##_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { (void)reserved; g_vm = vm; return JNI_VERSION_1_6; }

/* ---- shared by AmiVpnClient and AmiVpnService ---- */
static jint do_setfilesdir(JNIEnv *env, jstring a, jstring b) {
    char *f = jstr(env, a), *p = jstr(env, b); jint rc = E_OK;
    if (!f || !*f || !p || !*p || strlen(f) >= sizeof g_files - 300 || strlen(p) >= sizeof g_pub - 300) rc = E_WRONGPARAMS;
    else {
        pthread_mutex_lock(&g_store);
        snprintf(g_files, sizeof g_files, "%s", f); snprintf(g_pub, sizeof g_pub, "%s", p);
        mkdir(g_files, 0700); mkdir(g_pub, 0700);
        char d[PATH_MAX]; reg_dir(d); mkdir(d, 0700);
        pthread_mutex_unlock(&g_store);
    }
    free(f); free(p); return rc;
}
static jint do_writelog(JNIEnv *env, jstring s) { char *t = jstr(env, s); jint rc = write_log(t); free(t); return rc; }
static jstring do_getinfos(JNIEnv *env) {
    pthread_mutex_lock(&g_store);
    int n; char **v = prof_list(&n);
    pthread_mutex_unlock(&g_store);
    jstring r = NULL;
    if (n) { sbuf b = {0}; for (int i = 0; i < n; i++) sb_add(&b, "%s\n", v[i]); r = jnew(env, b.p); free(b.p); }
    list_free(v); return r;
}
static jint do_isbase(JNIEnv *env, jstring jn, jobject buf) {
    char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store); jint rc = prof_load(n, &kv); pthread_mutex_unlock(&g_store);
    if (!rc) { const char *t = base_tag(&kv); sb_set(env, buf, t ? t : "0"); kv_free(&kv); }
    free(n); return rc;
}
static jint do_getpin(JNIEnv *env, jstring jn, jobject buf) {
    char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store);
    jint rc = prof_load(n, &kv);
    if (!rc) {
        if (ini_get_key(INI_KEYS[F_SAVEREGINFOPIN], 0) > 0 && *kv_str(&kv, "SAVEDPIN")) sb_set(env, buf, kv_str(&kv, "SAVEDPIN"));
        else rc = E_REGNOSAVED;
        kv_free(&kv);
    }
    pthread_mutex_unlock(&g_store);
    free(n); return rc;
}
static jint do_initmodule(void) {
    if (!g_files[0]) return E_WRONGPARAMS;
    pthread_mutex_lock(&g_store);
    char d[PATH_MAX]; reg_dir(d); mkdir(d, 0700);
    jint rc = ini_create_if_absent();
    pthread_mutex_unlock(&g_store);
    return rc;
}

#define BOTH(name, args, call) \
    J(AmiVpnClient, name) args { (void)thiz; return call; } \
    J(AmiVpnService, name) args { (void)thiz; return call; }
BOTH(amiSetFilesDir, (JNIEnv *env, jobject thiz, jstring a, jstring b), do_setfilesdir(env, a, b))
BOTH(amiWriteToLog, (JNIEnv *env, jobject thiz, jstring s), do_writelog(env, s))
BOTH(amireginfoIsBaseRegistrationInfo, (JNIEnv *env, jobject thiz, jstring n, jobject b), do_isbase(env, n, b))
BOTH(amireginfoGetRegistrationInfoPin, (JNIEnv *env, jobject thiz, jstring n, jobject b), do_getpin(env, n, b))
BOTH(amireginfoInitModule, (JNIEnv *env, jobject thiz), do_initmodule())
BOTH(amiiniGetIniFDONTRECONNECTNOLINK, (JNIEnv *env, jobject thiz), ini_get(F_DONTRECONNECTNOLINK))
BOTH(amiiniGetIniFPREVENTSLEEPWHILECONNECTED, (JNIEnv *env, jobject thiz), ini_get(F_PREVENTSLEEPWHILECONNECTED))
BOTH(amiiniGetIniFSAVEREGINFOPIN, (JNIEnv *env, jobject thiz), ini_get(F_SAVEREGINFOPIN))
BOTH(amiiniGetIniFFORBIDGOST, (JNIEnv *env, jobject thiz), ini_get(F_FORBIDGOST))
JS(AmiVpnClient, amireginfoGetRegisteredInfos)(JNIEnv *env, jobject thiz) { (void)thiz; return do_getinfos(env); }
JS(AmiVpnService, amireginfoGetRegisteredInfos)(JNIEnv *env, jobject thiz) { (void)thiz; return do_getinfos(env); }

/* ---- AmiVpnClient: settings ---- */
#define INISET(F) J(AmiVpnClient, amiiniSetIniF##F)(JNIEnv *env, jobject thiz, jint v) { (void)env; (void)thiz; return ini_set(F_##F, v); }
INISET(DONTDISCONNECTONEXIT) INISET(PREVENTSLEEPWHILECONNECTED) INISET(SAVEREGINFOPIN)
INISET(DONTRECONNECTNOLINK) INISET(WRITELOG) INISET(FORBIDGOST)
J(AmiVpnClient, amiiniGetIniFWRITELOG)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return ini_get(F_WRITELOG); }
J(AmiVpnClient, amiiniGetIniFDONTDISCONNECTONEXIT)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return ini_get(F_DONTDISCONNECTONEXIT); }

J(AmiVpnClient, amireginfoCleanupModule)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz; pthread_mutex_lock(&g_store); ks_close(); pthread_mutex_unlock(&g_store); return E_OK;
}

/* ---- AmiVpnClient: profiles ---- */
J(AmiVpnClient, amireginfoAddRegistrationInfo)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jobject namebuf) {
    (void)thiz; size_t n; char *t = jbytes(env, data, len, &n), *name = NULL;
    jint rc = t ? reg_add_text(t, n, &name) : E_WRONGPARAMS;
    if (!rc) sb_set(env, namebuf, name);
    free(t); free(name); return rc;
}
J(AmiVpnClient, amireginfoDeleteRegistrationInfo)(JNIEnv *env, jobject thiz, jstring jn) {
    (void)thiz; char *n = jstr(env, jn), p[PATH_MAX]; jint rc = E_OK;
    pthread_mutex_lock(&g_store);
    if (prof_path(n, p) || !prof_exists(n)) rc = E_REGWRONGNAME;
    else if (unlink(p)) rc = E_FILEDELETE;
    else { if (KS.open && !strcmp(KS.prof, n)) ks_close(); logf_("Profile '%s' deleted", n); }
    pthread_mutex_unlock(&g_store);
    free(n); return rc;
}
J(AmiVpnClient, amireginfoRenameRegistrationInfo)(JNIEnv *env, jobject thiz, jstring jo, jstring jn) {
    (void)thiz; char *o = jstr(env, jo), *n = jstr(env, jn), po[PATH_MAX], pn[PATH_MAX]; kv_t kv; jint rc;
    pthread_mutex_lock(&g_store);
    rc = prof_load(o, &kv);
    if (!rc && (!name_ok(n) || prof_path(n, pn))) rc = E_REGWRONGNAME;
    if (!rc && strcmp(o, n) && prof_exists(n)) rc = E_REGEXISTS;
    if (!rc && strcmp(o, n)) {
        prof_path(o, po);
        kv_set(&kv, "NAME", n);
        rc = prof_save(n, &kv);
        if (!rc && unlink(po)) { unlink(pn); rc = E_FILERENAME; }
        if (!rc && KS.open && !strcmp(KS.prof, o)) snprintf(KS.prof, sizeof KS.prof, "%s", n);
        if (!rc) logf_("Profile '%s' renamed to '%s'", o, n);
    }
    kv_free(&kv);
    pthread_mutex_unlock(&g_store);
    free(o); free(n); return rc;
}
J(AmiVpnClient, amireginfoGetRegistrationInfoInformation)(JNIEnv *env, jobject thiz, jstring jn, jobject buf) {
    (void)thiz; char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store); jint rc = prof_load(n, &kv); pthread_mutex_unlock(&g_store);
    if (!rc) {
        static const char *f[] = { "SYSTEM", "SYSTEMNAME", "GROUP", "CLIENT", "CLIENTNAME", "SERIE", "KEYTYPE", "KEYOFFTIME", "ATTEMPTS" };
        sbuf b = {0};
        for (int i = 0; i < 9; i++) { const char *v = kv_str(&kv, f[i]); sb_add(&b, "%s\n", *v ? v : " "); }
        sb_set(env, buf, b.p); free(b.p); kv_free(&kv);
    }
    free(n); return rc;
}
J(AmiVpnClient, amireginfoGetRegistrationInfoInformationCfg)(JNIEnv *env, jobject thiz, jstring jn, jobject buf) {
    (void)thiz; char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store); jint rc = prof_load(n, &kv); pthread_mutex_unlock(&g_store);
    if (!rc) {
        const char *alt = kv_str(&kv, "FPSUALT"), *d1 = kv_str(&kv, "FPSUDNS"), *d2 = kv_str(&kv, "FPSUALTDNS");
        sbuf b = {0};
        sb_add(&b, "%s\n%s\n%s\n%s\n", kv_str(&kv, "FPSU"), *alt ? alt : "0.0.0.0", *d1 ? d1 : " ", *d2 ? d2 : " ");
        sb_set(env, buf, b.p); free(b.p); kv_free(&kv);
    }
    free(n); return rc;
}
J(AmiVpnClient, amireginfoGetRegistrationInfoInformationCfgHasAltFPSU)(JNIEnv *env, jobject thiz, jstring jn, jobject buf) {
    (void)thiz; char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store); jint rc = prof_load(n, &kv); pthread_mutex_unlock(&g_store);
    if (!rc) { sb_set(env, buf, kv_str(&kv, "FPSUALT")); kv_free(&kv); }
    free(n); return rc;
}
J(AmiVpnClient, amireginfoGetRegistrationInfoInformationCfgHosts)(JNIEnv *env, jobject thiz, jstring jn, jobject buf) {
    (void)thiz; char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store); jint rc = prof_load(n, &kv); pthread_mutex_unlock(&g_store);
    if (!rc) {
        char *h = strdup(kv_str(&kv, "HOSTS")); sbuf b = {0}; char *save = NULL;
        for (char *t = strtok_r(h, ",", &save); t; t = strtok_r(NULL, ",", &save)) sb_add(&b, "%s\n", t);
        sb_set(env, buf, sb_text(&b)); free(b.p); free(h); kv_free(&kv);
    }
    free(n); return rc;
}
J(AmiVpnClient, amireginfoSetRegistrationInfoInformationCfg)(JNIEnv *env, jobject thiz, jstring jn, jbyteArray a1, jbyteArray a2, jstring jd1, jstring jd2) {
    (void)thiz; char *n = jstr(env, jn), *d1 = jstr(env, jd1), *d2 = jstr(env, jd2); kv_t kv; jint rc = E_OK;
    size_t l1 = 0, l2 = 0; char *b1 = jbytes(env, a1, -1, &l1), *b2 = jbytes(env, a2, -1, &l2);
    char ip1[16] = "", ip2[16] = "";
    if (!b1 || l1 != 4 || (b2 && l2 != 4)) rc = E_REGWRONGCONFIG;
    else {
        inet_ntop(AF_INET, b1, ip1, sizeof ip1);
        if (b2 && memcmp(b2, "\0\0\0\0", 4)) inet_ntop(AF_INET, b2, ip2, sizeof ip2);
        if (!strcmp(ip1, "0.0.0.0") && !(d1 && *d1)) rc = E_REGWRONGCONFIG;
        if ((d1 && (has_space(d1) || strlen(d1) > 255)) || (d2 && (has_space(d2) || strlen(d2) > 255))) rc = E_REGWRONGCONFIG;
    }
    if (!rc) {
        pthread_mutex_lock(&g_store);
        rc = prof_load(n, &kv);
        if (!rc) {
            kv_set(&kv, "FPSU", ip1); kv_set(&kv, "FPSUALT", ip2);
            kv_set(&kv, "FPSUDNS", d1 ? d1 : ""); kv_set(&kv, "FPSUALTDNS", d2 ? d2 : "");
            rc = prof_save(n, &kv); kv_free(&kv);
        }
        pthread_mutex_unlock(&g_store);
    }
    free(n); free(d1); free(d2); free(b1); free(b2); return rc;
}
J(AmiVpnClient, amireginfoSetRegistrationInfoInformationCfgHosts)(JNIEnv *env, jobject thiz, jstring jn, jbyteArray arr, jint count) {
    (void)thiz; char *n = jstr(env, jn); size_t l = 0; char *b = arr ? jbytes(env, arr, -1, &l) : NULL; kv_t kv; jint rc;
    if (count < 0 || (size_t)count * 4 > l) count = (jint)(l / 4);
    sbuf s = {0};
    for (int i = 0; i < count; i++) { char ip[16]; inet_ntop(AF_INET, b + 4 * i, ip, sizeof ip); sb_add(&s, "%s%s", i ? "," : "", ip); }
    pthread_mutex_lock(&g_store);
    rc = prof_load(n, &kv);
    if (!rc) { kv_set(&kv, "HOSTS", sb_text(&s)); rc = prof_save(n, &kv); kv_free(&kv); }
    pthread_mutex_unlock(&g_store);
    free(s.p); free(b); free(n); return rc;
}
J(AmiVpnClient, amireginfoChangeRegistrationInfoPin)(JNIEnv *env, jobject thiz, jstring jn, jstring jo, jstring jnew_) {
    (void)thiz; char *n = jstr(env, jn), *o = jstr(env, jo), *np = jstr(env, jnew_); kv_t kv; jint rc;
    pthread_mutex_lock(&g_store);
    rc = prof_load(n, &kv);
    if (!rc && (base_tag(&kv) || !np || !*np)) rc = E_WRONGPARAMS;       /* the base profile has no PIN */
    if (!rc) rc = pin_check(n, &kv, o);
    if (!rc) {
        char h[65]; sha_hex(np, strlen(np), h);
        kv_set(&kv, "PINHASH", h); kv_set(&kv, "SAVEDPIN", "");
        rc = prof_save(n, &kv);
        if (!rc) logf_("PIN of '%s' changed", n);
    }
    kv_free(&kv);
    pthread_mutex_unlock(&g_store);
    free(n); free(o); free(np); return rc;
}

/* ---- AmiVpnClient: keys ---- */
J(AmiVpnClient, amikeysInitKeysByRegistrationInfo)(JNIEnv *env, jobject thiz, jstring jn) {
    (void)thiz; char *n = jstr(env, jn); kv_t kv;
    pthread_mutex_lock(&g_store);
    jint rc = prof_load(n, &kv);
    if (!rc) {
        ks_close(); KS.open = 1;
        snprintf(KS.prof, sizeof KS.prof, "%s", n); snprintf(KS.serie, sizeof KS.serie, "%s", kv_str(&kv, "SERIE"));
        kv_free(&kv);
    }
    pthread_mutex_unlock(&g_store);
    free(n); return rc;
}
J(AmiVpnClient, amikeysAddKeyFromBinary)(JNIEnv *env, jobject thiz, jbyteArray data, jint len) {
    (void)thiz; size_t n; char *t = jbytes(env, data, len, &n);
    pthread_mutex_lock(&g_store); jint rc = t ? keys_add_part(t, n) : E_WRONGPARAMS; pthread_mutex_unlock(&g_store);
    free(t); return rc;
}
/* the keys go into the profile the key change was opened for (the caller passes its current profile) */
J(AmiVpnClient, amikeysSetRegistrationInfoKeys)(JNIEnv *env, jobject thiz, jstring jkp, jstring jn, jstring jp) {
    (void)thiz; char *kp = jstr(env, jkp), *n = jstr(env, jn), *p = jstr(env, jp);
    pthread_mutex_lock(&g_store); jint rc = keys_set(kp, p); pthread_mutex_unlock(&g_store);
    free(kp); free(n); free(p); return rc;
}

/* ---- AmiVpnClient: serial ---- */
JS(AmiVpnClient, amiserialGetSerial)(JNIEnv *env, jobject thiz, jobject tb, jobject mb, jobject vb, jobject sb) {
    (void)thiz; kv_t kv;
    pthread_mutex_lock(&g_store); int rc = serial_load(&kv); pthread_mutex_unlock(&g_store);
    if (rc) return NULL;
    sb_set(env, tb, kv_str(&kv, "TYPE")); sb_set(env, mb, kv_str(&kv, "MODEL")); sb_set(env, vb, kv_str(&kv, "VERSION"));
    sb_set(env, sb, support_ended(&kv) ? "0" : kv_str(&kv, "SUPPORTEND"));
    jstring r = jnew(env, kv_str(&kv, "SERIAL")); kv_free(&kv); return r;
}
J(AmiVpnClient, amiserialDeleteSerial)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz; char p[PATH_MAX];
    if (!g_files[0]) return E_WRONGPARAMS;
    pthread_mutex_lock(&g_store); serial_path(p); int r = unlink(p); pthread_mutex_unlock(&g_store);
    return (r && errno != ENOENT) ? E_FILEDELETE : E_OK;
}
/* The stand-in holds no licence key: it can verify no serial, so every serial is refused. */
J(AmiVpnClient, amiserialAddSerial)(JNIEnv *env, jobject thiz, jbyteArray data, jint len) {
    (void)env; (void)thiz; (void)data; (void)len;
    logf_("Serial refused: this build can't verify serials");
    return E_BADSERIAL;
}

/* ---- RKL / CRMK exchanges (client side) ---- */
static int rkl_open(const char *host, int port, int *s) {
    struct sockaddr_in sa;
    if (!host || !*host || port < 1 || port > 65535) return E_WRONGPARAMS;
    if (resolve4(host, port, &sa)) return E_FPSUDNS;
    return tcp_connect(&sa, s, NULL, NULL);
}
J(AmiVpnClient, amiserialAddUpdateSerialFromRKL)(JNIEnv *env, jobject thiz, jstring jh, jint port, jstring jl, jstring jp, jobject flagsb, jobject msgb) {
    (void)thiz; (void)flagsb; (void)msgb;
    char *h = jstr(env, jh), *l = jstr(env, jl), *p = jstr(env, jp), line[512]; int s = -1, code;
    jint rc = (!l || !*l || has_space(l) || !p || has_space(p)) ? E_WRONGPARAMS : rkl_open(h, port, &s);
    if (!rc) {
        if (send_line(s, "RKLSERIAL 1 %s%s%s", l, *p ? " " : "", p) || recv_line(s, line, sizeof line) < 0) rc = E_FPSUCONNECT;
        else if (sscanf(line, "ERR %d", &code) == 1 && code > 0) rc = code;
        else rc = E_BADSERIAL;                 /* anything else: no serial this build could verify */
        close(s);
    }
    logf_("Serial from RKL: error %d", rc);
    free(h); free(l); free(p); return rc;
}
J(AmiVpnClient, amireginfoChangeRegistrationInfoKeysFromRKL)(JNIEnv *env, jobject thiz, jstring jn, jstring jpin, jstring jh, jint port, jobject flagsb, jobject msgb) {
    (void)thiz; (void)flagsb; (void)msgb;
    char *n = jstr(env, jn), *pin = jstr(env, jpin), *h = jstr(env, jh), line[70000], login[256], pwd[256]; kv_t kv; int s = -1;
    pthread_mutex_lock(&g_store);
    jint rc = prof_load(n, &kv);
    if (!rc) rc = pin_check(n, &kv, pin);
    pthread_mutex_unlock(&g_store);
    if (!rc) {
        size_t i = 0;                       /* login: the profile name (blanks as '_'); password: the PIN */
        for (; n[i] && i < sizeof login - 1; i++) login[i] = (unsigned char)n[i] <= ' ' ? '_' : n[i];
        login[i] = 0;
        snprintf(pwd, sizeof pwd, "%s", pin);
        for (i = 0; pwd[i]; i++) if ((unsigned char)pwd[i] <= ' ') pwd[i] = '_';
        rc = rkl_open(h, port, &s);
    }
    if (!rc) {
        char kt[64], ot[32], *keys = malloc(70000); int code;
        if (send_line(s, "RKLKEYS 1 %s %s %s %s %s %s", kv_str(&kv, "SYSTEM"), kv_str(&kv, "GROUP"), kv_str(&kv, "CLIENT"), kv_str(&kv, "SERIE"), login, pwd) ||
            recv_line(s, line, sizeof line) < 0) rc = E_FPSUAUTHUNKNOWN;
        else if (sscanf(line, "ERR %d", &code) == 1) rc = code > 0 ? code : E_FPSUAUTHUNKNOWN;
        else if (sscanf(line, "OK %63s %31s %69999s", kt, ot, keys) != 3 || !is_hex(keys, 1) || !is_date(ot)) rc = E_FPSUWRONGPACKET;
        else {
            kv_t cur;
            pthread_mutex_lock(&g_store);
            rc = prof_load(n, &cur);
            if (!rc) { kv_set(&cur, "KEYS", keys); kv_set(&cur, "KEYTYPE", kt); kv_set(&cur, "KEYOFFTIME", ot); rc = prof_save(n, &cur); kv_free(&cur); }
            pthread_mutex_unlock(&g_store);
        }
        free(keys); close(s);
    }
    logf_("Keys of '%s' from RKL: result %d", n ? n : "", rc);
    kv_free(&kv); free(n); free(pin); free(h); return rc;
}
J(AmiVpnClient, amireginfoFillCRMKRequest)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jobject hb, jobject pb, jobject lb, jobject ib, jobject pinb) {
    (void)thiz; size_t n; char *t = jbytes(env, data, len, &n); kv_t kv; jint rc = E_REGWRONGDATA;
    if (t && kv_parse(t, n, "IPCLIENT-CRMK 1", &kv) == 0) {
        const char *h = kv_str(&kv, "HOST"), *p = kv_str(&kv, "PORT"), *l = kv_str(&kv, "LOGIN"), *i = kv_str(&kv, "ID");
        if (*h && is_num(p) && atoi(p) > 0 && atoi(p) < 65536 && *l && is_num(i)) {
            sb_set(env, hb, h); sb_set(env, pb, p); sb_set(env, lb, l); sb_set(env, ib, i); sb_set(env, pinb, kv_str(&kv, "PIN"));
            rc = E_OK;
        }
        kv_free(&kv);
    }
    free(t); return rc;
}
J(AmiVpnClient, amireginfoAddRegistrationInfoFromCRMK)(JNIEnv *env, jobject thiz, jstring jh, jint port, jstring jl, jint id, jstring jp, jobject respb, jobject errb) {
    (void)thiz; char *h = jstr(env, jh), *l = jstr(env, jl), *p = jstr(env, jp), line[256]; int s = -1; jint rc = E_OK;
    struct sockaddr_in sa;
    if (!h || !*h || !l || !*l || has_space(l) || !p || has_space(p) || port < 1 || port > 65535) rc = CRMK_PARAMS;
    else if (resolve4(h, port, &sa)) rc = CRMK_UNREACH;
    else { rc = tcp_connect(&sa, &s, NULL, NULL); rc = rc == E_FPSUSOCKET ? CRMK_SOCKET : rc ? CRMK_UNREACH : E_OK; }
    if (!rc) {
        long len = 0; int code;
        if (send_line(s, "CRMK 1 %s %d%s%s", l, (int)id, *p ? " " : "", p) || recv_line(s, line, sizeof line) < 0) rc = CRMK_NOANSWER;
        else if (sscanf(line, "ERR %d", &code) == 1) {
            rc = code > 0 ? code : CRMK_BADANSWER;
            char m[64]; snprintf(m, sizeof m, "server error %d", code); sb_set(env, errb, m);
        } else if (sscanf(line, "OK %ld", &len) != 1 || len <= 0 || len > 1000000) rc = CRMK_BADANSWER;
        else {
            char *reg = malloc((size_t)len + 1), *name = NULL;
            if (recv_exact(s, reg, (size_t)len)) rc = CRMK_NOANSWER;
            else { reg[len] = 0; rc = reg_add_text(reg, (size_t)len, &name); if (!rc) sb_set(env, respb, name); }
            free(reg); free(name);
        }
        close(s);
    }
    logf_("Profile from CRMK %s:%d: result %d", h ? h : "", (int)port, rc);
    free(h); free(l); free(p); return rc;
}

/* ---- AmiVpnClient: connection info, test client ---- */
J(AmiVpnClient, testclientTestConnection)(JNIEnv *env, jobject thiz, jbyteArray addr) {
    (void)thiz; size_t l = 0; char *a = jbytes(env, addr, -1, &l), line[256]; int s; jint rc;
    struct sockaddr_in sa; memset(&sa, 0, sizeof sa);
    if (!a || l != 4) { free(a); return E_WRONGPARAMS; }
    sa.sin_family = AF_INET; sa.sin_port = htons((uint16_t)fpsu_port()); memcpy(&sa.sin_addr, a, 4); free(a);
    rc = tcp_connect(&sa, &s, NULL, NULL);
    if (!rc) {
        if (send_line(s, "PROBE") || recv_line(s, line, sizeof line) < 0) rc = E_FPSUCONNECT;
        else if (strncmp(line, "FPSU", 4)) rc = E_FPSUWRONGPACKET;
        close(s);
    }
    logf_("Test connection: result %d", rc);
    return rc;
}
J(AmiVpnClient, amivpnGetReceivedFPSUHosts)(JNIEnv *env, jobject thiz, jobject buf) {
    (void)thiz; sbuf b = {0};
    pthread_mutex_lock(&C.mu);
    for (int i = 0; i < C.nhosts; i++) sb_add(&b, "%s\n", C.hosts[i]);
    pthread_mutex_unlock(&C.mu);
    sb_set(env, buf, sb_text(&b)); free(b.p); return E_OK;
}
J(AmiVpnClient, amivpnGetRADIUSType)(JNIEnv *env, jobject thiz, jobject buf) {
    (void)thiz; char t[64];
    pthread_mutex_lock(&C.mu); snprintf(t, sizeof t, "%s", C.radius); pthread_mutex_unlock(&C.mu);
    sb_set(env, buf, t); return E_OK;
}
J(AmiVpnClient, amivpnGetStatistics)(JNIEnv *env, jobject thiz, jobject buf, jint clear, jobject fwb) {
    (void)thiz; sbuf b = {0}; char fw[64];
    pthread_mutex_lock(&C.mu);
    for (int i = 0; i < C.nst; i++) {
        stat_t *s = &C.st[i];
        sb_add(&b, "%s\n%llu\n%llu\n%llu\n%llu\n", s->name, s->ps, s->bs, s->pr, s->br);
        if (clear) s->ps = s->bs = s->pr = s->br = 0;
    }
    snprintf(fw, sizeof fw, "%s", C.fw);
    pthread_mutex_unlock(&C.mu);
    sb_set(env, buf, sb_text(&b)); sb_set(env, fwb, fw); free(b.p); return E_OK;
}

/* ---- AmiVpnService: connection ---- */
J(AmiVpnService, amivpnInitModule)(JNIEnv *env, jobject thiz, jstring os, jstring cli) {
    (void)thiz; char *o = jstr(env, os), *c = jstr(env, cli);
    pthread_mutex_lock(&C.mu);
    snprintf(C.osver, sizeof C.osver, "%s", o ? o : ""); snprintf(C.cliver, sizeof C.cliver, "%s", c ? c : "");
    pthread_mutex_unlock(&C.mu);
    free(o); free(c); return E_OK;
}
J(AmiVpnService, amivpnCleanupModule)(JNIEnv *env, jobject thiz) {
    (void)thiz; conn_stop();
    pthread_mutex_lock(&C.mu);
    if (C.svc) { (*env)->DeleteGlobalRef(env, C.svc); C.svc = NULL; }
    C.nhosts = 0; C.nst = 0; C.fw[0] = 0; C.used_gost = C.used_mgm = 0;   /* the RADIUS type stays for the prompt */
    pthread_mutex_unlock(&C.mu);
    return E_OK;
}
J(AmiVpnService, amivpnSetCryptoProtocol)(JNIEnv *env, jobject thiz, jint gost, jint mgm) {
    (void)env; (void)thiz; pthread_mutex_lock(&C.mu); C.want_gost = gost != 0; C.want_mgm = mgm != 0; pthread_mutex_unlock(&C.mu); return E_OK;
}
J(AmiVpnService, amivpnConnectToFPSU)(JNIEnv *env, jobject thiz, jstring jn, jstring jp, jint fromsrv, jstring jl, jstring jw) {
    char *n = jstr(env, jn), *p = jstr(env, jp), *l = jstr(env, jl), *w = jstr(env, jw);
    jint rc = vpn_connect(env, thiz, n, p, fromsrv, l, w);
    free(n); free(p); free(l); free(w); return rc;
}
J(AmiVpnService, amivpnStopFPSUConnection)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return conn_stop(); }
J(AmiVpnService, amivpnGetCryptoProtocolGost)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return C.used_gost; }
J(AmiVpnService, amivpnGetCryptoProtocolMgm)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return C.used_mgm; }

/* ---- AmiVpnUtils: integrity ---- */
J(AmiVpnUtils, hashCheckHashBuf)(JNIEnv *env, jobject thiz, jbyteArray hashes, jint hsize, jbyteArray data, jint dsize, jobject out) {
    (void)thiz; size_t hl = 0, dl = 0; char *h = jbytes(env, hashes, hsize, &hl), *d = jbytes(env, data, dsize, &dl), hx[65];
    if (!d) { free(h); return E_HASHWRONG; }
    sha_hex(d, dl, hx); sb_set(env, out, hx);
    hent *e = malloc(sizeof(hent) * 64); int n = h ? hash_list(h, hl, e, 64) : 0; jint rc = E_HASHWRONG;
    for (int i = 0; i < n; i++) if (!strcmp(e[i].hash, hx)) rc = E_OK;
    free(e); free(h); free(d); return rc;
}
J(AmiVpnUtils, hashCheckHash)(JNIEnv *env, jobject thiz, jbyteArray hashes, jint hsize, jstring jroot, jobject out) {
    (void)thiz; size_t hl = 0; char *h = jbytes(env, hashes, hsize, &hl), *root = jstr(env, jroot);
    hent *e = malloc(sizeof(hent) * 64); int n = h ? hash_list(h, hl, e, 64) : 0, checked = 0; jint rc = E_OK;
    sbuf got = {0};
    for (int i = 0; i < n; i++) {
        char p[PATH_MAX], hx[65]; struct stat st;
        if (!e[i].name[0] || strstr(e[i].name, "..")) continue;
        checked++;
        snprintf(p, sizeof p, "%s/%s", root ? root : "", e[i].name);
        if (!root || stat(p, &st) || !S_ISREG(st.st_mode) || sha_file_hex(p, hx)) { rc = E_HASHWRONG; continue; }
        sb_add(&got, "%s%s", got.n ? " " : "", hx);
        if (strcmp(hx, e[i].hash)) rc = E_HASHWRONG;
    }
    if (!checked) rc = E_HASHWRONG;
    sb_set(env, out, sb_text(&got));
    free(got.p); free(e); free(h); free(root); return rc;
}

/* ---- AmiBioRnd: random generator ---- */
J(AmiBioRnd, amirndStartRndInit)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_store);
    memset(&RS, 0, sizeof RS); sha_init(&RS.pool); RS.started = 1;
    struct timespec ts; clock_gettime(CLOCK_REALTIME, &ts); sha_update(&RS.pool, &ts, sizeof ts);
    pthread_mutex_unlock(&g_store);
    return E_OK;
}
J(AmiBioRnd, amirndAddBioData)(JNIEnv *env, jobject thiz, jint v) {
    (void)env; (void)thiz; pthread_mutex_lock(&g_store); jint rc = rnd_add(v); pthread_mutex_unlock(&g_store); return rc;
}
J(AmiBioRnd, amirndCheckRndInited)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz; pthread_mutex_lock(&g_store); int ok = rnd_inited(); pthread_mutex_unlock(&g_store); return ok ? E_OK : E_BIONOTINITED;
}
