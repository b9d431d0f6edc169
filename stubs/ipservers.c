/*
 * ipservers.c - stand-ins for the remote parties of the IP client:
 *   fpsu : the FPSU VPN gateway device (admission, RADIUS login, tunnel config, packet echo, probe)
 *   crmk : the CRMK key server (hands out registration files per login/id/password)
 *   rkl  : the RKL server (hands out new keys for a profile; refuses every licence serial request)
 * The real device and servers can't be had; this program speaks the text exchanges of
 * stubs/README.md ("Exchange format") (server side) on 127.0.0.1 and computes its answers from its data files
 * (formats in stubs/README.md, samples in stubs/data/) and from what the client sends.
 *
 * Usage: ipservers fpsu|crmk|rkl --port N --data DIR
 * Build: gcc -O2 -Wall stubs/ipservers.c -o target/native/ipservers -lpthread
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAXTOK 16
#define MAXPKT 65535
#define MAXFILE 65536
#define MAXCONN 1024

static const char *role;
static char datadir[1024];

/* ---------- connection tracking (closed on SIGTERM so clients see a drop) ---------- */
static pthread_mutex_t conn_mu = PTHREAD_MUTEX_INITIALIZER;
static int conn_fds[MAXCONN];

static void conn_track(int fd, int add)
{
    pthread_mutex_lock(&conn_mu);
    for (int i = 0; i < MAXCONN; i++)
        if (add ? conn_fds[i] == -1 : conn_fds[i] == fd) {
            conn_fds[i] = add ? fd : -1;
            break;
        }
    pthread_mutex_unlock(&conn_mu);
}

static void *signal_thread(void *arg)
{
    sigset_t *set = arg;
    int sig = 0;
    sigwait(set, &sig);
    pthread_mutex_lock(&conn_mu);
    for (int i = 0; i < MAXCONN; i++)
        if (conn_fds[i] != -1)
            shutdown(conn_fds[i], SHUT_RDWR);
    fprintf(stderr, "ipservers %s: signal %d, exiting\n", role, sig);
    _exit(0);
    return NULL;
}

/* ---------- buffered line/byte reader and writers ---------- */
struct rd {
    int fd, n, p;
    char b[8192];
};

static int rd_fill(struct rd *r)
{
    ssize_t k;
    if (r->p < r->n)
        return 1;
    do
        k = recv(r->fd, r->b, sizeof r->b, 0);
    while (k < 0 && errno == EINTR);
    if (k <= 0)
        return 0; /* EOF, error or timeout */
    r->n = (int)k, r->p = 0;
    return 1;
}

/* Reads one line without its CR/LF; returns its length, -1 on EOF/error or a too long line. */
static int rd_line(struct rd *r, char *out, int size)
{
    int len = 0;
    for (;;) {
        if (!rd_fill(r))
            return -1;
        char c = r->b[r->p++];
        if (c == '\n')
            break;
        if (len >= size - 1)
            return -1;
        out[len++] = c;
    }
    while (len > 0 && out[len - 1] == '\r')
        len--;
    out[len] = 0;
    return len;
}

static int rd_bytes(struct rd *r, char *out, int n)
{
    while (n > 0) {
        if (!rd_fill(r))
            return -1;
        int k = r->n - r->p < n ? r->n - r->p : n;
        memcpy(out, r->b + r->p, k);
        r->p += k, out += k, n -= k;
    }
    return 0;
}

static int send_all(int fd, const char *b, size_t n)
{
    while (n > 0) {
        ssize_t k = send(fd, b, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR)
            continue;
        if (k <= 0)
            return -1;
        b += k, n -= (size_t)k;
    }
    return 0;
}

static int sendf(int fd, const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (n < 0 || n >= (int)sizeof buf)
        return -1;
    return send_all(fd, buf, (size_t)n);
}

static void set_timeout(int fd, int sec)
{
    struct timeval tv = {sec, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

/* ---------- small text helpers ---------- */
static int split(char *s, char **tok, int max)
{
    int n = 0;
    char *save = NULL;
    for (char *t = strtok_r(s, " \t\r\n", &save); t; t = strtok_r(NULL, " \t\r\n", &save)) {
        if (n == max)
            return max + 1; /* too many */
        tok[n++] = t;
    }
    return n;
}

/* Reads DIR/name line by line: comments (#...) and blank lines skipped, each line split into
 * tokens and handed to fn. Returns -1 if the file can't be opened, else what fn last failed with. */
static int read_conf(const char *name, int (*fn)(void *ctx, char **tok, int n, int lineno), void *ctx)
{
    char path[1400], line[2048];
    snprintf(path, sizeof path, "%s/%s", datadir, name);
    FILE *f = fopen(path, "r");
    if (!f) {
        fprintf(stderr, "ipservers %s: can't open %s: %s\n", role, path, strerror(errno));
        return -1;
    }
    int rc = 0, lineno = 0;
    while (fgets(line, sizeof line, f)) {
        lineno++;
        char *h = strchr(line, '#');
        if (h)
            *h = 0;
        char *tok[MAXTOK];
        int n = split(line, tok, MAXTOK);
        if (n > 0 && fn(ctx, tok, n, lineno) != 0) {
            fprintf(stderr, "ipservers %s: %s line %d not understood\n", role, path, lineno);
            rc = -2;
        }
    }
    fclose(f);
    return rc;
}

/* Numbers in identities compare by value (so "007" == "7"); -1 if not a number. */
static long long num(const char *s)
{
    char *e;
    errno = 0;
    long long v = strtoll(s, &e, 10);
    return (*s && !*e && !errno && v >= 0) ? v : -1;
}

static int in_list(const char *list, const char *word) /* comma-separated list */
{
    size_t wl = strlen(word);
    for (const char *p = list; *p;) {
        const char *c = strchr(p, ',');
        size_t l = c ? (size_t)(c - p) : strlen(p);
        if (l == wl && strncasecmp(p, word, wl) == 0)
            return 1;
        p += l + (c ? 1 : 0);
    }
    return 0;
}

static void append_list(char *dst, size_t size, const char *item)
{
    size_t l = strlen(dst);
    snprintf(dst + l, size - l, "%s%s", l ? "," : "", item);
}

/* ================================ FPSU ================================ */
struct fuser {
    long long sys, grp, cli;
    char addr[64], crypto[64], radius[32];
    char auth[8][2][64]; /* login, password */
    int nauth;
};

struct fpsu {
    char fw[64], crypto[64], dns[256], routes[512];
    int prefix, mtu, nhosts, nu;
    char hosts[32][64];
    struct fuser u[64];
};

static int is_ipv4(const char *s)
{
    struct in_addr a;
    return inet_pton(AF_INET, s, &a) == 1;
}

static int fpsu_line(void *ctx, char **t, int n, int lineno)
{
    struct fpsu *c = ctx;
    (void)lineno;
    if (!strcmp(t[0], "firewall") && n == 2)
        snprintf(c->fw, sizeof c->fw, "%s", t[1]);
    else if (!strcmp(t[0], "crypto") && n == 2)
        snprintf(c->crypto, sizeof c->crypto, "%s", t[1]);
    else if (!strcmp(t[0], "prefix") && n == 2 && num(t[1]) >= 0 && num(t[1]) <= 32)
        c->prefix = (int)num(t[1]);
    else if (!strcmp(t[0], "mtu") && n == 2 && num(t[1]) >= 68 && num(t[1]) <= 65535)
        c->mtu = (int)num(t[1]);
    else if (!strcmp(t[0], "dns") && n == 2 && is_ipv4(t[1]))
        append_list(c->dns, sizeof c->dns, t[1]);
    else if (!strcmp(t[0], "route") && n == 2 && strchr(t[1], '/'))
        append_list(c->routes, sizeof c->routes, t[1]);
    else if (!strcmp(t[0], "host") && n == 2 && is_ipv4(t[1]) && c->nhosts < 32)
        snprintf(c->hosts[c->nhosts++], 64, "%s", t[1]);
    else if (!strcmp(t[0], "user") && n >= 5 && c->nu < 64) {
        struct fuser *u = &c->u[c->nu];
        memset(u, 0, sizeof *u);
        u->sys = num(t[1]);
        u->grp = num(t[2]);
        u->cli = num(t[3]);
        if (u->sys < 0 || u->grp < 0 || u->cli < 0 || !is_ipv4(t[4]))
            return -1;
        snprintf(u->addr, sizeof u->addr, "%s", t[4]);
        for (int i = 5; i < n; i++) {
            if (!strncmp(t[i], "crypto=", 7))
                snprintf(u->crypto, sizeof u->crypto, "%s", t[i] + 7);
            else if (!strncmp(t[i], "radius=", 7))
                snprintf(u->radius, sizeof u->radius, "%s", t[i] + 7);
            else if (!strncmp(t[i], "auth=", 5) && strchr(t[i] + 5, ':') && u->nauth < 8) {
                char *colon = strchr(t[i] + 5, ':');
                *colon = 0;
                snprintf(u->auth[u->nauth][0], 64, "%s", t[i] + 5);
                snprintf(u->auth[u->nauth][1], 64, "%s", colon + 1);
                u->nauth++;
            } else
                return -1;
        }
        if (u->nauth && !u->radius[0])
            snprintf(u->radius, sizeof u->radius, "login");
        c->nu++;
    } else
        return -1;
    return 0;
}

static struct fpsu *fpsu_load(void)
{
    struct fpsu *c = calloc(1, sizeof *c);
    if (!c)
        return NULL;
    snprintf(c->fw, sizeof c->fw, "none");
    snprintf(c->crypto, sizeof c->crypto, "GOST89,MAGMA,MGM");
    c->prefix = 24;
    c->mtu = 1400;
    int rc = read_conf("fpsu.conf", fpsu_line, c);
    if (rc == 0 && (!c->dns[0] || !c->routes[0]))
        fprintf(stderr, "ipservers fpsu: fpsu.conf needs at least one dns and one route line\n");
    if (rc != 0 || !c->dns[0] || !c->routes[0]) {
        free(c);
        return NULL;
    }
    return c;
}

/* Data phase: echo each PKT with IPv4 source/destination swapped, until BYE or EOF. */
static void fpsu_data(int fd, struct rd *r, const char *who)
{
    char line[256], *tok[MAXTOK];
    char *pkt = malloc(MAXPKT + 300);
    long npkt = 0;
    if (!pkt)
        return;
    set_timeout(fd, 0);
    while (rd_line(r, line, sizeof line) >= 0) {
        int n = split(line, tok, MAXTOK);
        if (n == 0)
            continue;
        if (n == 1 && !strcmp(tok[0], "BYE"))
            break;
        long long len = n == 3 ? num(tok[2]) : -1;
        if (strcmp(tok[0], "PKT") || len < 0 || len > MAXPKT || strlen(tok[1]) > 64) {
            fprintf(stderr, "ipservers fpsu: %s: bad frame, closing\n", who);
            break;
        }
        int h = snprintf(pkt, 300, "PKT %s %lld\n", tok[1], len);
        char *p = pkt + h;
        if (rd_bytes(r, p, (int)len) < 0)
            break;
        if (len >= 20 && (p[0] & 0xf0) == 0x40) {
            char a[4];
            memcpy(a, p + 12, 4);
            memcpy(p + 12, p + 16, 4);
            memcpy(p + 16, a, 4);
        }
        if (send_all(fd, pkt, (size_t)(h + len)) < 0)
            break;
        npkt++;
    }
    fprintf(stderr, "ipservers fpsu: %s: closed after %ld packets\n", who, npkt);
    free(pkt);
}

static void serve_fpsu(int fd, struct rd *r)
{
    char line[1024], *t[MAXTOK], who[64];
    struct fpsu *c = fpsu_load();
    if (!c) {
        sendf(fd, "ERR 88\n"); /* NERROR_SYNERR_FPSUUNK: the device has no usable data */
        return;
    }
    int n = rd_line(r, line, sizeof line) < 0 ? 0 : split(line, t, MAXTOK);
    if (n == 1 && !strcmp(t[0], "PROBE")) {
        sendf(fd, "FPSU %s\n", c->fw);
        goto out;
    }
    if (n != 6 || strcmp(t[0], "HELLO")) {
        sendf(fd, "ERR 21\n"); /* NERROR_FPSUWRONGPACKET */
        goto out;
    }
    long long sys = num(t[1]), grp = num(t[2]), cli = num(t[3]);
    char crypto[32];
    snprintf(crypto, sizeof crypto, "%s", t[5]); /* t[] is reused below */
    snprintf(who, sizeof who, "%lld/%lld/%lld", sys, grp, cli);
    struct fuser *u = NULL;
    for (int i = 0; i < c->nu && sys >= 0; i++)
        if (c->u[i].sys == sys && c->u[i].grp == grp && c->u[i].cli == cli)
            u = &c->u[i];
    if (!u) {
        fprintf(stderr, "ipservers fpsu: %s not admitted (unknown identity)\n", who);
        sendf(fd, "ERR 92\n"); /* NERROR_SYNERR_FPSUUSERID */
        goto out;
    }
    if (!in_list(u->crypto[0] ? u->crypto : c->crypto, crypto)) {
        fprintf(stderr, "ipservers fpsu: %s refused crypto %s\n", who, crypto);
        sendf(fd, "ERR 58\n"); /* NERROR_SYNERR_UNSUPPCRYPTO */
        goto out;
    }
    if (u->radius[0]) {
        sendf(fd, "RADIUS %s\n", u->radius);
        n = rd_line(r, line, sizeof line) < 0 ? 0 : split(line, t, MAXTOK);
        if (n == 1 && !strcmp(t[0], "QUIT"))
            goto out;
        if (n < 2 || n > 3 || strcmp(t[0], "AUTH")) {
            sendf(fd, "ERR 21\n");
            goto out;
        }
        const char *pw = n == 3 ? t[2] : "";
        int ok = 0;
        for (int i = 0; i < u->nauth; i++)
            ok |= !strcmp(u->auth[i][0], t[1]) && !strcmp(u->auth[i][1], pw);
        if (!ok) {
            fprintf(stderr, "ipservers fpsu: %s RADIUS login %s rejected\n", who, t[1]);
            sendf(fd, "ERR 110\n"); /* NERROR_SYNERR_RADREJECT */
            goto out;
        }
    }
    if (sendf(fd, "CONFIG %s %d %d %s %s %s\n", u->addr, c->prefix, c->mtu, c->dns, c->routes, c->fw) < 0)
        goto out;
    for (int i = 0; i < c->nhosts; i++)
        sendf(fd, "HOST %s\n", c->hosts[i]);
    if (sendf(fd, "END\n") < 0)
        goto out;
    fprintf(stderr, "ipservers fpsu: %s admitted as %s (%s)\n", who, u->addr, crypto);
    free(c);
    fpsu_data(fd, r, who);
    return;
out:
    free(c);
}

/* ================================ CRMK ================================ */
struct crmk_q {
    const char *login, *id, *pw;
    int found, err;
    char reg[128];
};

static int crmk_line(void *ctx, char **t, int n, int lineno)
{
    struct crmk_q *q = ctx;
    (void)lineno;
    if (strcmp(t[0], "user") || n != 5 || strchr(t[1], '/') || t[1][0] == '.' ||
        (strcmp(t[4], "ok") && strcmp(t[4], "blocked") && strcmp(t[4], "noattempts") && strcmp(t[4], "nosyskey")))
        return -1;
    if (!q || q->found || strcmp(t[1], q->login) || strcmp(t[2], q->id))
        return 0;
    q->found = 1;
    if (!strcmp(t[4], "blocked"))
        q->err = 4;
    else if (!strcmp(t[4], "noattempts"))
        q->err = 5;
    else if (strcmp(t[3], q->pw))
        q->err = 8;
    else if (!strcmp(t[4], "nosyskey"))
        q->err = 7;
    snprintf(q->reg, sizeof q->reg, "crmk/%s.reg", t[1]);
    return 0;
}

static void serve_crmk(int fd, struct rd *r)
{
    char line[1024], *t[MAXTOK];
    int n = rd_line(r, line, sizeof line) < 0 ? 0 : split(line, t, MAXTOK);
    if (n < 4 || n > 5 || strcmp(t[0], "CRMK")) {
        sendf(fd, "ERR 2\n"); /* MDCSVR_ERR_REQUEST */
        return;
    }
    if (strcmp(t[1], "1")) {
        sendf(fd, "ERR 1\n"); /* MDCSVR_ERR_VERSION */
        return;
    }
    struct crmk_q q = {t[2], t[3], n == 5 ? t[4] : "", 0, 0, ""};
    read_conf("crmk.conf", crmk_line, &q);
    if (!q.found)
        q.err = 3; /* MDCSVR_ERR_USERNOTFOUND */
    char *buf = NULL;
    long len = 0;
    if (!q.err) {
        char path[1400];
        snprintf(path, sizeof path, "%s/%s", datadir, q.reg);
        FILE *f = fopen(path, "rb");
        buf = f ? malloc(MAXFILE) : NULL;
        if (buf)
            len = (long)fread(buf, 1, MAXFILE, f);
        if (f)
            fclose(f);
        if (len <= 0)
            q.err = 6; /* MDCSVR_ERR_USERNOCFG */
    }
    char ans[32];
    if (q.err)
        snprintf(ans, sizeof ans, "ERR %d", q.err);
    else
        snprintf(ans, sizeof ans, "OK %ld", len);
    fprintf(stderr, "ipservers crmk: login %s id %s -> %s\n", q.login, q.id, ans);
    if (sendf(fd, "%s\n", ans) == 0 && !q.err)
        send_all(fd, buf, (size_t)len);
    free(buf);
}

/* ================================ RKL ================================ */
struct rkl_q {
    long long sys, grp, cli;
    const char *serie, *login, *pw;
    int idmatch, seriematch;
    char answer[1024];
};

static int rkl_line(void *ctx, char **t, int n, int lineno)
{
    struct rkl_q *q = ctx;
    (void)lineno;
    if (strcmp(t[0], "keys") || n != 10 || num(t[1]) < 0 || num(t[2]) < 0 || num(t[3]) < 0)
        return -1;
    if (!q || q->answer[0] || num(t[1]) != q->sys || num(t[2]) != q->grp || num(t[3]) != q->cli)
        return 0;
    q->idmatch = 1;
    if (strcmp(t[4], q->serie))
        return 0;
    q->seriematch = 1;
    if ((!strcmp(t[5], "*") || !strcmp(t[5], q->login)) && (!strcmp(t[6], "*") || !strcmp(t[6], q->pw)))
        snprintf(q->answer, sizeof q->answer, "OK %s %s %s\n", t[7], t[8], t[9]);
    return 0;
}

static void serve_rkl(int fd, struct rd *r)
{
    char line[1024], *t[MAXTOK];
    int n = rd_line(r, line, sizeof line) < 0 ? 0 : split(line, t, MAXTOK);
    if (n >= 1 && !strcmp(t[0], "RKLSERIAL")) {
        fprintf(stderr, "ipservers rkl: serial request refused\n");
        sendf(fd, "ERR 114\n"); /* NERROR_SYNERR_WRONGRKLROLE: no licence from the stand-in */
        return;
    }
    /* password (and login) may be empty: 6..8 tokens */
    if (n < 6 || n > 8 || strcmp(t[0], "RKLKEYS") || strcmp(t[1], "1")) {
        sendf(fd, "ERR 1\n"); /* NERROR_WRONGPARAMS: malformed request or other version */
        return;
    }
    struct rkl_q q = {num(t[2]), num(t[3]), num(t[4]), t[5], n > 6 ? t[6] : "", n > 7 ? t[7] : "", 0, 0, ""};
    if (q.sys >= 0 && q.grp >= 0 && q.cli >= 0)
        read_conf("rkl.conf", rkl_line, &q);
    if (!q.answer[0]) /* 92 identity unknown, 47 other key serie, 110 login/password rejected */
        snprintf(q.answer, sizeof q.answer, "ERR %d\n", !q.idmatch ? 92 : !q.seriematch ? 47 : 110);
    fprintf(stderr, "ipservers rkl: %lld/%lld/%lld serie %s -> %s", q.sys, q.grp, q.cli, q.serie, q.answer);
    sendf(fd, "%s", q.answer);
}

/* ================================ main ================================ */
static void *conn_thread(void *arg)
{
    int fd = (int)(intptr_t)arg;
    struct rd *r = calloc(1, sizeof *r);
    if (r) {
        r->fd = fd;
        set_timeout(fd, 30);
        if (!strcmp(role, "fpsu"))
            serve_fpsu(fd, r);
        else if (!strcmp(role, "crmk"))
            serve_crmk(fd, r);
        else
            serve_rkl(fd, r);
        free(r);
    }
    conn_track(fd, 0);
    shutdown(fd, SHUT_WR);
    close(fd);
    return NULL;
}

static int usage(void)
{
    fprintf(stderr, "usage: ipservers fpsu|crmk|rkl --port N --data DIR\n");
    return 2;
}

int main(int argc, char **argv)
{
    long port = -1;
    if (argc < 2)
        return usage();
    role = argv[1];
    if (strcmp(role, "fpsu") && strcmp(role, "crmk") && strcmp(role, "rkl"))
        return usage();
    for (int i = 2; i < argc; i++) {
        if (!strcmp(argv[i], "--port") && i + 1 < argc)
            port = (long)num(argv[++i]);
        else if (!strcmp(argv[i], "--data") && i + 1 < argc)
            snprintf(datadir, sizeof datadir, "%s", argv[++i]);
        else
            return usage();
    }
    if (port < 0 || port > 65535 || !datadir[0])
        return usage();

    /* check the role's data once at start; it is read again for every connection */
    int bad;
    if (!strcmp(role, "fpsu")) {
        struct fpsu *c = fpsu_load();
        bad = !c;
        free(c);
    } else
        bad = read_conf(!strcmp(role, "crmk") ? "crmk.conf" : "rkl.conf",
                        !strcmp(role, "crmk") ? crmk_line : rkl_line, NULL) != 0;
    if (bad)
        return 1;

    for (int i = 0; i < MAXCONN; i++)
        conn_fds[i] = -1;
    static sigset_t set;
    sigemptyset(&set);
    sigaddset(&set, SIGTERM);
    sigaddset(&set, SIGINT);
    pthread_sigmask(SIG_BLOCK, &set, NULL);
    signal(SIGPIPE, SIG_IGN);
    pthread_t th;
    if (pthread_create(&th, NULL, signal_thread, &set) != 0)
        return 1;

    int ls = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons((uint16_t)port);
    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (ls < 0 || bind(ls, (struct sockaddr *)&sa, sizeof sa) < 0 || listen(ls, 64) < 0) {
        fprintf(stderr, "ipservers %s: can't listen on 127.0.0.1:%ld: %s\n", role, port, strerror(errno));
        return 1;
    }
    socklen_t sl = sizeof sa;
    getsockname(ls, (struct sockaddr *)&sa, &sl); /* --port 0 picks a free port */
    printf("listening %s %d\n", role, ntohs(sa.sin_port));
    fflush(stdout);

    for (;;) {
        int fd = accept(ls, NULL, NULL);
        if (fd < 0) {
            if (errno == EMFILE || errno == ENFILE)
                usleep(100000);
            if (errno == EINTR || errno == ECONNABORTED || errno == EMFILE || errno == ENFILE)
                continue;
            perror("accept");
            return 1;
        }
        conn_track(fd, 1);
        if (pthread_create(&th, NULL, conn_thread, (void *)(intptr_t)fd) == 0)
            pthread_detach(th);
        else
            conn_track(fd, 0), close(fd);
    }
}
