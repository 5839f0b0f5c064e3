/*
 * Stand-in for the game's engine: the recompiled game with SDL's native side (libmain, and
 * libsmoke for Test graphics). No game runs here. It answers every native method of SDL's Java
 * stand-in and of VCSActivity, SidePanel, TouchControls, StatsOverlay, Rumble and Gamepads from
 * a little state it keeps (the settings, the pad, the game state, pause), and prints each call
 * that hands the game something, with its values, on the JVM's standard output, so that a run
 * sees what reached the game. The questions the Java side polls are answered without a line.
 * It reads the environment that the app set, through android.system.Os as the app sets it, and
 * starts its settings from vcs.ini in VCS_APP_DIR, which the launcher writes too (VcsIni); a
 * setting changed in the side panel is written back there.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(cls, name) JNICALL Java_io_github_soltavan_vcsrecomp_##cls##_##name
#define SDL(cls, name) JNICALL Java_org_libsdl_app_##cls##_##name

/* Pad bits, as TouchControls and SidePanel number them. */
enum { CROSS = 1, CIRCLE = 2, TRIANGLE = 8, SELECT = 16, START = 32, R1 = 512 };
/* Game state bits, as TouchControls.STATE_* reads them. */
enum { IN_VEHICLE = 1, AIMING = 2, SETTINGS_MENU = 4, TRAINER = 8, FREE_CAMERA = 16, GAME = 32,
       PAUSE_MENU = 64 };
enum { TOGGLE, CHOICE, INTEGER, KEY, ACTION };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Prints one line through System.out, the same stream the Java side prints to. */
static void say(JNIEnv *env, const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jclass ps = (*env)->GetObjectClass(env, out);
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out,
            (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V"), s);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, ps, "flush", "()V"));
    (*env)->DeleteLocalRef(env, s);
}

/* ---- settings: the keys SidePanel and TouchControls ask for ---- */

/* The controller's buttons as binding sources: 0..13 buttons, 20 and 21 the triggers. */
#define SOURCES "0\tCross\n1\tCircle\n2\tSquare\n3\tTriangle\n4\tSelect\n5\tStart\n6\tL3\n" \
    "7\tR3\n8\tL1\n9\tR1\n10\tUp\n11\tDown\n12\tLeft\n13\tRight\n20\tL2\n21\tR2"
#define PERCENT(key, label, min, max) {key, INTEGER, 0, 100, min, max, "%d %%", label, "", 0}

struct setting {
    const char *key;
    int type, restart, def, min, max;
    const char *format, *label, *help, *choices;
    int value, start;
};

static struct setting settings[] = {
    {"display.skip_intro", TOGGLE, 1, 0, 0, 1, "", "Skip the intro", "", 0},
    {"display.fps", CHOICE, 0, 60, 0, 240, "", "Frame rate cap", "", "30\t30 (original)\n60\t60\n"
        "100\t100\n120\t120\n144\t144\n165\t165\n240\t240\n-1\tDisplay refresh\n0\tUnlimited"},
    {"display.timing", CHOICE, 0, 1, 0, 1, "", "Game timing", "",
        "1\tFrame-rate independent\n0\tOriginal (PS2)"},
    {"display.scale", CHOICE, 0, 1, 0, 8, "", "Resolution scale", "",
        "1\t1x\n2\t2x\n3\t3x\n4\t4x\n6\t6x\n8\t8x\n0\tMatch window"},
    {"android.hot", TOGGLE, 0, 1, 0, 1, "", "30 fps when hot", "Holds 30 fps while the phone is hot", 0},
    {"android.adpf", TOGGLE, 0, 1, 0, 1, "", "Performance hints", "Tells Android how busy the game is", 0},
    {"presets.balanced", ACTION, 0, 0, 0, 0, "", "Balanced", "", 0},
    {"presets.authentic", ACTION, 0, 0, 0, 0, "", "Authentic", "", 0},
    {"display.fps_counter", CHOICE, 0, 0, 0, 4, "", "FPS counter", "",
        "0\tOff\n1\tTop left\n2\tTop right\n3\tBottom left\n4\tBottom right"},
    {"graphics.perf_overlay", TOGGLE, 0, 0, 0, 1, "", "Frame time graph", "", 0},
    /* The aspect codes TouchControls.placeFrame knows; 43 is its 4:3 default. */
    {"display.aspect", CHOICE, 0, 43, 0, 1610, "", "Aspect ratio", "",
        "0\tMatch window\n43\t4:3\n1610\t16:10\n169\t16:9\n219\t21:9\n329\t32:9\n54\t5:4\n11\t1:1\n34\t3:4"},
    {"display.hud", CHOICE, 0, 0, 0, 2, "", "HUD", "", "0\tKeep 4:3\n1\tStretch\n2\tScreen edges"},
    {"display.cutscene_bars", TOGGLE, 0, 1, 0, 1, "", "Cutscene bars", "", 0},
    {"display.msaa", CHOICE, 1, 1, 1, 8, "", "Anti-aliasing", "", "1\tOff\n2\t2x\n4\t4x\n8\t8x"},
    {"display.aniso", CHOICE, 0, 0, 0, 16, "", "Texture filtering", "",
        "0\tOff\n2\t2x\n4\t4x\n8\t8x\n16\t16x"},
    {"display.lcs_filter_res", CHOICE, 0, 0, 0, 1, "", "Colour filter", "", "0\tOriginal\n1\tFull resolution"},
    {"enhance.reduce_postfx", TOGGLE, 0, 0, 0, 1, "", "Reduce effects", "", 0},
    PERCENT("enhance.draw_distance", "Draw distance", 50, 300),
    {"enhance.far_fog", CHOICE, 0, 1, 0, 2, "", "Far fog", "", "0\tOff\n1\tOn\n2\tOn + haze"},
    {"enhance.stream_fast", TOGGLE, 0, 1, 0, 1, "", "Fast streaming", "", 0},
    PERCENT("enhance.traffic", "Traffic", 0, 200),
    PERCENT("enhance.peds", "Pedestrians", 0, 200),
    {"mouse.camera", TOGGLE, 0, 1, 0, 1, "", "Mouse camera", "", 0},
    PERCENT("mouse.sensitivity", "Mouse sensitivity", 10, 400),
    {"mouse.invert_y", TOGGLE, 0, 0, 0, 1, "", "Invert mouse Y", "", 0},
    {"pad.invert_x", TOGGLE, 0, 0, 0, 1, "", "Invert X", "", 0},
    {"pad.invert_y", TOGGLE, 0, 0, 0, 1, "", "Invert Y", "", 0},
    PERCENT("mouse.car_sensitivity", "Mouse in vehicles", 10, 400),
    PERCENT("pad.vibration", "Vibration", 0, 200),
    {"pad.free_aim", TOGGLE, 0, 0, 0, 1, "", "Free aim", "", 0},
    {"mouse.free_aim", TOGGLE, 0, 0, 0, 1, "", "Mouse free aim", "", 0},
    {"enhance.prompts", CHOICE, 0, 0, 0, 2, "", "Button prompts", "", "0\tPlayStation\n1\tXbox\n2\tKeyboard"},
    PERCENT("audio.volume", "Volume", 0, 100),
    PERCENT("audio.music_volume", "Music", 0, 100),
    PERCENT("audio.sfx_volume", "Effects", 0, 100),
    PERCENT("audio.movie_volume", "Movies", 0, 100),
    {"audio.output", CHOICE, 0, 0, 0, 2, "", "Output", "", "0\tStereo\n1\tMono\n2\tSwapped"},
    /* Hold the controller's Select (its Back) and press this button. */
    {"pad.shortcut_panel", CHOICE, 0, 5, 0, 21, "", "Quick menu", "", SOURCES},
    {"pad.shortcut_menu", CHOICE, 0, 3, 0, 21, "", "Settings menu", "", SOURCES},
    {"pad.shortcut_trainer", CHOICE, 0, 2, 0, 21, "", "Trainer", "", SOURCES},
    {"pad.shortcut_touch", CHOICE, 0, 1, 0, 21, "", "Touch controls", "", SOURCES},
    {"pad.shortcut_freecam", CHOICE, 0, 8, 0, 21, "", "Free camera", "", SOURCES},
    {"pad.shortcut_ff", CHOICE, 0, 9, 0, 21, "", "Fast forward", "", SOURCES},
    /* The bindings: which controller button presses each of the game's buttons. */
    {"pad.bind_cross", CHOICE, 0, 0, 0, 21, "", "Cross", "", SOURCES},
    {"pad.bind_circle", CHOICE, 0, 1, 0, 21, "", "Circle", "", SOURCES},
    {"pad.bind_square", CHOICE, 0, 2, 0, 21, "", "Square", "", SOURCES},
    {"pad.bind_triangle", CHOICE, 0, 3, 0, 21, "", "Triangle", "", SOURCES},
    {"pad.bind_select", CHOICE, 0, 4, 0, 21, "", "Select", "", SOURCES},
    {"pad.bind_start", CHOICE, 0, 5, 0, 21, "", "Start", "", SOURCES},
    {"pad.bind_l3", CHOICE, 0, 6, 0, 21, "", "L3", "", SOURCES},
    {"pad.bind_r3", CHOICE, 0, 7, 0, 21, "", "R3", "", SOURCES},
    {"pad.bind_l1", CHOICE, 0, 8, 0, 21, "", "L1", "", SOURCES},
    {"pad.bind_r1", CHOICE, 0, 9, 0, 21, "", "R1", "", SOURCES},
    {"pad.bind_l2", CHOICE, 0, 20, 0, 21, "", "L2", "", SOURCES},
    {"pad.bind_r2", CHOICE, 0, 21, 0, 21, "", "R2", "", SOURCES},
};
#define NSETTINGS ((int) (sizeof settings / sizeof settings[0]))
/* Index of pad.bind_cross: the binding of game button b is settings[BIND + b]. */
static int bind_first;
/* The game's buttons in binding order, as pad bits: Cross .. R1, then L2 and R2. */
static const int BIND_BITS[] = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 16384, 32768};

static struct setting *find(const char *key) {
    for (int i = 0; i < NSETTINGS; i++)
        if (!strcmp(settings[i].key, key)) return &settings[i];
    return NULL;
}

static int value(const char *key) { return find(key)->value; }

/* ---- the game's state ---- */

struct pad { int id, vendor, product, held; char name[128]; time_t last; };
static struct pad pads[8];
static int npads, lastPad = -1;
static int choice, chosenVendor, chosenProduct;
static char chosenName[128];

static int started, generation, quit;
static int state;           /* IN_VEHICLE .. FREE_CAMERA; GAME and PAUSE_MENU are derived */
static int pauseMenu, paused, perfCsv;
static int touchOn, touchButtons;
static int gameButtons;     /* the pad the game reads: touch and the controller in use */
static int openRequest, touchToggle;
static float ff = 1, ffSpeed = 2, refreshHz = 60;
static float stats[6] = {0, 0, 0, 0, -1, 0};
static int haveStats;
static char shots[8][512];
static int nshots, shotCount;

static int menuOpen(void) { return (state & (SETTINGS_MENU | TRAINER)) || pauseMenu; }

static int gameState(void) {
    if (!started) return 0;
    return state | GAME | (menuOpen() ? 0 : PAUSE_MENU);
}

static int lookWanted(void) { return started && !menuOpen() && !paused; }

/* The controller that drives the game, or -1: by the choice, as Gamepads stores it. */
static int padInUse(void) {
    if (choice == 2) return -1;
    for (int i = 0; i < npads; i++) {
        int same = chosenVendor == 0 && chosenProduct == 0
                ? !strcmp(pads[i].name, chosenName)
                : pads[i].vendor == chosenVendor && pads[i].product == chosenProduct;
        if (choice == 1 && same) return i;
    }
    if (choice == 1) return -1;
    return lastPad >= 0 ? lastPad : npads > 0 ? 0 : -1;
}

/* A controller's held sources as bits: buttons 0..13, the triggers (20, 21) as 14 and 15. */
static int sourceBit(int source) { return 1 << (source >= 20 ? source - 6 : source); }

/* Recomputes the pad the game reads; a fresh Triangle gets in or out of a vehicle, R1 on foot
 * aims. */
static void padChanged(void) {
    int was = gameButtons, b = touchOn ? touchButtons : 0;
    int p = padInUse();
    if (p >= 0)
        for (int i = 0; i < 12; i++)
            if (pads[p].held & sourceBit(settings[bind_first + i].value)) b |= BIND_BITS[i];
    gameButtons = b;
    if (!started || menuOpen() || paused) return;
    if ((b & ~was & TRIANGLE)) state ^= IN_VEHICLE;
    state = (state & ~AIMING) | ((b & R1) && !(state & IN_VEHICLE) ? AIMING : 0);
}

static long nowNs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000L + t.tv_nsec;
}

static jstring str(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static void utf(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* The app's environment variable, read as the app sets it (android.system.Os); 0: unset. */
static int appEnv(JNIEnv *env, const char *name, char *out, size_t size) {
    jclass os = (*env)->FindClass(env, "android/system/Os");
    jstring v = (*env)->CallStaticObjectMethod(env, os, (*env)->GetStaticMethodID(env, os, "getenv",
            "(Ljava/lang/String;)Ljava/lang/String;"), str(env, name));
    utf(env, v, out, size);
    return v != NULL;
}

/* ---- vcs.ini, read and merged as VcsIni does ---- */

static char iniPath[600];

static char *trim(char *s) {
    while (*s && *s <= ' ') s++;
    char *e = s + strlen(s);
    while (e > s && e[-1] <= ' ') *--e = 0;
    return s;
}

/* The key of a line, cut out of it (the value follows in *rest); NULL for comments and lines
 * without '='. */
static char *iniKey(char *line, char **rest) {
    char *s = trim(line), *eq = strchr(s, '=');
    if (!*s || *s == '#' || *s == ';' || !eq) return NULL;
    *eq = 0;
    if (rest) *rest = eq + 1;
    return trim(s);
}

/* Whether the file's value is one of the setting's; anything else means its default. */
static int allowed(struct setting *s, int v) {
    if (s->type == TOGGLE) return v == 0 || v == 1;
    if (s->type == INTEGER) return v >= s->min && v <= s->max;
    for (const char *c = s->choices; c; c = (c = strchr(c, '\n')) ? c + 1 : NULL)
        if (atoi(c) == v) return 1;
    return 0;
}

/* The settings in the file, over the defaults; a key written twice takes its last line. */
static void loadIni(JNIEnv *env) {
    char line[1024], *v;
    FILE *f = iniPath[0] ? fopen(iniPath, "r") : NULL;
    while (f && fgets(line, sizeof line, f)) {
        char *k = iniKey(line, &v);
        struct setting *s = k ? find(k) : NULL;
        if (!s || s->type == ACTION) continue;
        int n = atoi(trim(v));
        s->value = s->start = allowed(s, n) ? n : s->def;
        say(env, "[engine] vcs.ini %s=%d", s->key, s->value);
    }
    if (f) fclose(f);
}

/* Writes one setting back: its lines replaced, or one added, the others kept; through a temp
 * file beside it. */
static void saveIni(JNIEnv *env, struct setting *s) {
    char tmp[640], line[1024], copy[1024];
    if (!iniPath[0]) return;
    snprintf(tmp, sizeof tmp, "%s.engine.tmp", iniPath);
    FILE *in = fopen(iniPath, "r"), *out = fopen(tmp, "w");
    int done = 0;
    while (out && in && fgets(line, sizeof line, in)) {
        char *k = iniKey(strcpy(copy, line), NULL);
        if (k && !strcmp(k, s->key)) done = fprintf(out, "%s=%d\n", s->key, s->value);
        else fprintf(out, "%s%s", line, strchr(line, '\n') ? "" : "\n");
    }
    if (out && !done) fprintf(out, "%s=%d\n", s->key, s->value);
    if (in) fclose(in);
    if (!out || fclose(out) || rename(tmp, iniPath)) {
        remove(tmp);
        say(env, "[engine] can't write %s", iniPath);
    }
}

/* ---- SDL's native side ---- */

/* A new game process: everything back to its start. */
JNIEXPORT void SDL(SDLActivity, nativeSetupJNI)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < NSETTINGS; i++) {
        settings[i].value = settings[i].start = settings[i].def;
        if (!strcmp(settings[i].key, "pad.bind_cross")) bind_first = i;
    }
    npads = 0;
    lastPad = -1;
    choice = chosenVendor = chosenProduct = 0;
    chosenName[0] = 0;
    started = quit = state = pauseMenu = paused = perfCsv = 0;
    touchOn = touchButtons = gameButtons = openRequest = touchToggle = 0;
    ff = 1;
    haveStats = nshots = 0;
    generation++;
    pthread_mutex_unlock(&lock);
    say(env, "[engine] loaded");
}

/* The game's main: prints its argv and environment, then runs frames at the cap until quit. */
JNIEXPORT jint SDL(SDLActivity, nativeRunMain)(JNIEnv *env, jclass c, jobjectArray args) {
    int n = args ? (*env)->GetArrayLength(env, args) : 0;
    say(env, "[engine] main argc=%d", n + 1);
    for (int i = 0; i < n; i++) {
        char a[512];
        utf(env, (*env)->GetObjectArrayElement(env, args, i), a, sizeof a);
        say(env, "[engine] argv[%d]=%s", i + 1, a);
    }
    const char *vars[] = {"VCS_APP_DIR", "VCS_DATA_DIR", "VCS_GAME_LIBRARY", "VCS_LOAD_SLOT",
                          "VCS_STORIES", "VCS_MODS_PLACES", "VCS_LSFG", "VCS_LSFG_MULT",
                          "VCS_LSFG_FLOW", "VCS_LSFG_DLL"};
    iniPath[0] = 0;
    for (int i = 0; i < (int) (sizeof vars / sizeof *vars); i++) {
        char v[512];
        int has = appEnv(env, vars[i], v, sizeof v);
        say(env, "[engine] env %s=%s", vars[i], has ? v : "(unset)");
        if (has && i == 0) snprintf(iniPath, sizeof iniPath, "%s/vcs.ini", v); /* VCS_APP_DIR */
    }
    pthread_mutex_lock(&lock);
    loadIni(env);
    int mine = generation;
    started = 1;
    pthread_mutex_unlock(&lock);
    long windowStart = nowNs(), last = windowStart;
    int frames = 0, gameFrames = 0;
    float sumMs = 0, maxMs = 0;
    while (!quit && mine == generation) {
        int cap = value("display.fps");
        float hz = cap > 0 && cap < refreshHz ? cap : refreshHz;
        struct timespec wait = {0, (long) (1e9f / hz)};
        nanosleep(&wait, NULL);
        long now = nowNs();
        float ms = (now - last) / 1e6f;
        last = now;
        frames++;
        if (!paused && !pauseMenu) gameFrames++;
        sumMs += ms;
        if (ms > maxMs) maxMs = ms;
        if (now - windowStart >= 500000000L) {
            float secs = (now - windowStart) / 1e9f;
            pthread_mutex_lock(&lock);
            stats[0] = frames / secs;
            stats[1] = gameFrames / secs;
            stats[2] = sumMs / frames;
            stats[3] = maxMs;
            stats[4] = -1; /* no GPU here to time */
            stats[5] = 0;
            haveStats = 1;
            pthread_mutex_unlock(&lock);
            windowStart = now;
            frames = gameFrames = 0;
            sumMs = maxMs = 0;
        }
    }
    say(env, "[engine] main returns");
    return 0;
}

JNIEXPORT void SDL(SDLActivity, nativeSendQuit)(JNIEnv *env, jclass c) {
    quit = 1;
    say(env, "[engine] quit");
}

JNIEXPORT void SDL(SDLControllerManager, nativeAddJoystick)(JNIEnv *env, jclass c, jint id,
        jstring name, jint vendor, jint product) {
    pthread_mutex_lock(&lock);
    if (npads < 8) {
        struct pad *p = &pads[npads++];
        memset(p, 0, sizeof *p);
        p->id = id;
        p->vendor = vendor;
        p->product = product;
        utf(env, name, p->name, sizeof p->name);
    }
    pthread_mutex_unlock(&lock);
    say(env, "[engine] joystick %d added (%04x:%04x)", id, vendor, product);
}

/* Android's key codes of a controller's buttons, as sources (see SOURCES); -1 for others. */
static int source(int keycode) {
    switch (keycode) {
        case 96: return 0;   /* BUTTON_A */
        case 97: return 1;   /* BUTTON_B */
        case 99: return 2;   /* BUTTON_X */
        case 100: return 3;  /* BUTTON_Y */
        case 109: return 4;  /* BUTTON_SELECT */
        case 108: return 5;  /* BUTTON_START */
        case 106: return 6;  /* BUTTON_THUMBL */
        case 107: return 7;  /* BUTTON_THUMBR */
        case 102: return 8;  /* BUTTON_L1 */
        case 103: return 9;  /* BUTTON_R1 */
        case 19: return 10;  /* DPAD_UP */
        case 20: return 11;
        case 21: return 12;
        case 22: return 13;
        case 104: return 20; /* BUTTON_L2 */
        case 105: return 21; /* BUTTON_R2 */
    }
    return -1;
}

/* Select held with a shortcut's button does that shortcut; Select + Start and Home open the
 * panel. */
static void shortcut(JNIEnv *env, int held, int src) {
    if (!(held & sourceBit(4)) || src == 4) return;
    if (src == 5 || src == value("pad.shortcut_panel")) openRequest = 1;
    else if (src == value("pad.shortcut_menu")) state ^= SETTINGS_MENU;
    else if (src == value("pad.shortcut_trainer")) state ^= TRAINER;
    else if (src == value("pad.shortcut_touch")) touchToggle = 1;
    else if (src == value("pad.shortcut_freecam")) state ^= FREE_CAMERA;
    else if (src == value("pad.shortcut_ff")) ff = ff > 1.01f ? 1 : ffSpeed;
    else return;
    say(env, "[engine] shortcut Select + source %d", src);
}

static jint padKey(JNIEnv *env, jint id, jint keycode, int down) {
    int src = keycode == 110 ? -2 : source(keycode); /* 110: BUTTON_MODE, the Home button */
    if (src == -1) return -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < npads; i++) {
        if (pads[i].id != id) continue;
        if (src == -2) {
            if (down) openRequest = 1;
        } else if (down) {
            shortcut(env, pads[i].held, src);
            pads[i].held |= sourceBit(src);
        } else {
            pads[i].held &= ~sourceBit(src);
        }
        pads[i].last = time(NULL);
        lastPad = i;
    }
    padChanged();
    pthread_mutex_unlock(&lock);
    say(env, "[engine] pad %d key %d %s", id, keycode, down ? "down" : "up");
    return 0;
}

JNIEXPORT jint SDL(SDLControllerManager, onNativePadDown)(JNIEnv *env, jclass c, jint id, jint k) {
    return padKey(env, id, k, 1);
}

JNIEXPORT jint SDL(SDLControllerManager, onNativePadUp)(JNIEnv *env, jclass c, jint id, jint k) {
    return padKey(env, id, k, 0);
}

/* ---- VCSActivity ---- */

JNIEXPORT void FN(VCSActivity, nativeDisplayRefresh)(JNIEnv *env, jclass c, jfloat hz) {
    if (hz > 0) refreshHz = hz;
    say(env, "[engine] display refresh %.1f Hz", hz);
}

/* ---- SidePanel ---- */

/* The smallest PNG: one black pixel, the frame this stand-in draws. */
static const unsigned char PNG[] = {
    0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1,
    8, 0, 0, 0, 0, 0x3a, 0x7e, 0x9b, 0x55, 0, 0, 0, 10, 'I', 'D', 'A', 'T', 0x78, 0x9c, 0x63,
    0x60, 0, 0, 0, 2, 0, 1, 0xe5, 0x27, 0xde, 0xfc, 0, 0, 0, 0, 'I', 'E', 'N', 'D', 0xae, 0x42,
    0x60, 0x82};

JNIEXPORT void FN(SidePanel, nativeScreenshot)(JNIEnv *env, jclass c, jstring dir) {
    char d[400], path[512] = "";
    utf(env, dir, d, sizeof d);
    mkdir(d, 0700);
    snprintf(path, sizeof path, "%s/vcs-%ld-%d.png", d, (long) time(NULL), ++shotCount);
    FILE *f = fopen(path, "wb");
    if (!f || fwrite(PNG, sizeof PNG, 1, f) != 1) path[0] = 0; /* an empty path: it failed */
    if (f) fclose(f);
    pthread_mutex_lock(&lock);
    if (nshots < 8) snprintf(shots[nshots++], sizeof shots[0], "%s", path);
    pthread_mutex_unlock(&lock);
    say(env, "[engine] screenshot %s", path);
}

JNIEXPORT jstring FN(SidePanel, nativeTakeScreenshot)(JNIEnv *env, jclass c) {
    char path[512];
    pthread_mutex_lock(&lock);
    if (nshots == 0) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    snprintf(path, sizeof path, "%s", shots[0]);
    memmove(shots[0], shots[1], sizeof shots[0] * --nshots);
    pthread_mutex_unlock(&lock);
    return str(env, path);
}

JNIEXPORT void FN(SidePanel, nativeSaveAnywhere)(JNIEnv *env, jclass c, jint slot) {
    const char *what[] = {"the save menu", "quick save to slot 8", "quick load from slot 8"};
    say(env, "[engine] save anywhere %d: %s", slot, slot >= 0 && slot <= 2 ? what[slot] : "?");
}

JNIEXPORT jstring FN(SidePanel, nativeSaveWhyNot)(JNIEnv *env, jclass c) {
    return str(env, !started ? "the game is still starting" : menuOpen() ? "a menu is open" : NULL);
}

/* The controller in use, read for navigation: its buttons as they are, not as bound. */
JNIEXPORT jint FN(SidePanel, nativeNavPad)(JNIEnv *env, jclass c, jfloatArray axes) {
    float zero[4] = {0};
    (*env)->SetFloatArrayRegion(env, axes, 0, 4, zero); /* the stand-in's pads have no sticks */
    pthread_mutex_lock(&lock);
    int p = padInUse(), held = p >= 0 ? pads[p].held : 0;
    pthread_mutex_unlock(&lock);
    return held;
}

JNIEXPORT jstring FN(SidePanel, nativePadBindings)(JNIEnv *env, jclass c) {
    char keys[1024] = "";
    for (int i = bind_first; i < NSETTINGS; i++)
        strcat(strcat(keys, settings[i].key), "\n");
    return str(env, keys);
}

JNIEXPORT jint FN(SidePanel, nativeRealPad)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int p = padInUse(), held = p >= 0 ? pads[p].held : 0;
    pthread_mutex_unlock(&lock);
    return held;
}

JNIEXPORT void FN(SidePanel, nativeRequest)(JNIEnv *env, jclass c, jint request) {
    pthread_mutex_lock(&lock);
    if (request == 1) state ^= FREE_CAMERA;
    else if (request == 2) pauseMenu = !pauseMenu;
    else if (request == 3) perfCsv = !perfCsv;
    pthread_mutex_unlock(&lock);
    say(env, "[engine] request %d: %s", request, request == 1 ? "free camera"
            : request == 2 ? "pause menu" : request == 3 ? (perfCsv ? "perf CSV on" : "perf CSV off")
            : "?");
}

JNIEXPORT void FN(SidePanel, nativeFrameGenDll)(JNIEnv *env, jclass c, jstring path) {
    char p[512];
    utf(env, path, p, sizeof p);
    say(env, "[engine] frame generation dll %s", p);
}

JNIEXPORT void FN(SidePanel, nativeFrameGen)(JNIEnv *env, jclass c, jboolean on, jint mult,
        jint flow) {
    say(env, "[engine] frame generation on=%d multiplier=%d flow=%d", on, mult, flow);
}

JNIEXPORT void FN(SidePanel, nativeSetPaused)(JNIEnv *env, jclass c, jboolean on) {
    paused = on;
    say(env, "[engine] paused=%d", on);
}

JNIEXPORT jboolean FN(SidePanel, nativeTakeOpenRequest)(JNIEnv *env, jclass c) {
    int r = openRequest;
    openRequest = 0;
    return r;
}

JNIEXPORT jboolean FN(SidePanel, nativeTakeTouchToggle)(JNIEnv *env, jclass c) {
    int r = touchToggle;
    touchToggle = 0;
    return r;
}

JNIEXPORT jboolean FN(SidePanel, nativeReady)(JNIEnv *env, jclass c) { return started; }

JNIEXPORT void FN(SidePanel, nativeRefresh)(JNIEnv *env, jclass c) {
    say(env, "[engine] settings refreshed");
}

/* The record SidePanel.Setting.read parses: 13 lines, then the choices. */
JNIEXPORT jstring FN(SidePanel, nativeSettingInfo)(JNIEnv *env, jclass c, jstring key) {
    char k[128], rec[2048];
    utf(env, key, k, sizeof k);
    struct setting *s = find(k);
    if (!s) return NULL;
    int flags = s->restart && s->value != s->start ? 2 : 0;
    snprintf(rec, sizeof rec, "%d\n%d\n%d\n%d\n%d\n%d\n%d\n0\n%s\n%s\n%s\n\n\n%s", s->type,
            s->restart, s->value, s->def, s->min, s->max, flags, s->format, s->label, s->help,
            s->choices ? s->choices : "");
    return str(env, rec);
}

static void set(JNIEnv *env, struct setting *s, int v) {
    if (s->type == INTEGER) v = v < s->min ? s->min : v > s->max ? s->max : v;
    s->value = v;
    say(env, "[engine] setting %s=%d", s->key, v);
    saveIni(env, s);
}

JNIEXPORT void FN(SidePanel, nativeSettingSet)(JNIEnv *env, jclass c, jstring key, jint v) {
    char k[128];
    utf(env, key, k, sizeof k);
    struct setting *s = find(k);
    if (!s) return;
    pthread_mutex_lock(&lock);
    set(env, s, v);
    padChanged();
    pthread_mutex_unlock(&lock);
}

/* The presets, as the launcher's (VcsIni) set the keys both know; Balanced leaves the bars. */
static const char *PRESET[] = {"display.aspect", "display.hud", "display.scale", "display.msaa",
        "display.aniso", "display.timing", "display.fps", "display.cutscene_bars"};
static const int BALANCED[] = {0, 2, 2, 1, 4, 1, 60}, AUTHENTIC[] = {43, 0, 1, 1, 0, 0, 30, 1};

JNIEXPORT void FN(SidePanel, nativeSettingPress)(JNIEnv *env, jclass c, jstring key) {
    char k[128];
    utf(env, key, k, sizeof k);
    int balanced = !strcmp(k, "presets.balanced");
    if (!balanced && strcmp(k, "presets.authentic")) return;
    say(env, "[engine] %s", k);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < (balanced ? 7 : 8); i++)
        set(env, find(PRESET[i]), balanced ? BALANCED[i] : AUTHENTIC[i]);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(SidePanel, nativeSetOpen)(JNIEnv *env, jclass c, jboolean open) {
    say(env, "[engine] panel open=%d", open);
}

/* ---- TouchControls ---- */

JNIEXPORT void FN(TouchControls, nativeFastForward)(JNIEnv *env, jclass c, jfloat speed) {
    ff = speed;
    say(env, "[engine] fast forward %.0fx", speed);
}

JNIEXPORT jfloat FN(TouchControls, nativeFastForwardNow)(JNIEnv *env, jclass c) { return ff; }

JNIEXPORT jint FN(TouchControls, nativeGameState)(JNIEnv *env, jclass c) { return gameState(); }

JNIEXPORT void FN(TouchControls, nativeLook)(JNIEnv *env, jclass c, jfloat dx, jfloat dy) {
    say(env, "[engine] look dx=%.2f dy=%.2f", dx, dy);
}

JNIEXPORT jboolean FN(TouchControls, nativeLookWanted)(JNIEnv *env, jclass c) {
    return lookWanted();
}

JNIEXPORT jboolean FN(TouchControls, nativeRealGamepad)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int p = padInUse();
    pthread_mutex_unlock(&lock);
    return p >= 0;
}

JNIEXPORT void FN(TouchControls, nativeSetFastForwardSpeed)(JNIEnv *env, jclass c, jfloat s) {
    ffSpeed = s;
    say(env, "[engine] fast forward speed %.0fx", s);
}

JNIEXPORT void FN(TouchControls, nativeSetHudParts)(JNIEnv *env, jclass c, jfloat rx, jfloat ry,
        jfloat rs, jfloat mx, jfloat my, jfloat ms) {
    say(env, "[engine] hud radar %.2f,%.2f x%.2f money %.2f,%.2f x%.2f", rx, ry, rs, mx, my, ms);
}

JNIEXPORT void FN(TouchControls, nativeSetPad)(JNIEnv *env, jclass c, jboolean on, jint buttons,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat l2, jfloat r2) {
    pthread_mutex_lock(&lock);
    touchOn = on;
    /* The triggers come as analog values; the game reads them as its L2 and R2 bits. */
    touchButtons = buttons | (l2 > 0.5f ? 16384 : 0) | (r2 > 0.5f ? 32768 : 0);
    padChanged();
    pthread_mutex_unlock(&lock);
    say(env, "[engine] pad on=%d buttons=0x%x left=%.2f,%.2f right=%.2f,%.2f l2=%.0f r2=%.0f",
            on, buttons, lx, ly, rx, ry, l2, r2);
}

JNIEXPORT void FN(TouchControls, nativeToggleMenu)(JNIEnv *env, jclass c) {
    state ^= SETTINGS_MENU;
    say(env, "[engine] settings menu %s", state & SETTINGS_MENU ? "open" : "closed");
}

JNIEXPORT void FN(TouchControls, nativeToggleTrainer)(JNIEnv *env, jclass c) {
    state ^= TRAINER;
    say(env, "[engine] trainer %s", state & TRAINER ? "open" : "closed");
}

/* ---- StatsOverlay ---- */

/* Shown fps, game fps, average and longest frame (ms), GPU ms (-1: unknown), pinned to 30. */
JNIEXPORT jboolean FN(StatsOverlay, nativeFrameStats)(JNIEnv *env, jclass c, jfloatArray out) {
    pthread_mutex_lock(&lock);
    float s[6];
    memcpy(s, stats, sizeof s);
    int have = haveStats;
    pthread_mutex_unlock(&lock);
    (*env)->SetFloatArrayRegion(env, out, 0, 6, s);
    return have;
}

JNIEXPORT void FN(StatsOverlay, nativeSetWanted)(JNIEnv *env, jclass c, jboolean overlay,
        jboolean gpu) {
    say(env, "[engine] stats wanted overlay=%d gpu=%d", overlay, gpu);
}

/* ---- Rumble ---- */

/* Two 16-bit motor levels: the game shakes the pad while Circle fires, scaled by
 * pad.vibration. */
JNIEXPORT jint FN(Rumble, nativeLevel)(JNIEnv *env, jclass c) {
    if (!lookWanted() || !(gameButtons & CIRCLE) || (state & IN_VEHICLE)) return 0;
    unsigned level = 0xC000u * value("pad.vibration") / 100;
    return (jint) ((level > 0xFFFF ? 0xFFFF : level) << 16);
}

/* ---- Gamepads ---- */

JNIEXPORT void FN(Gamepads, nativeSetChoice)(JNIEnv *env, jclass c, jint ch, jint vid, jint pid,
        jstring name) {
    pthread_mutex_lock(&lock);
    choice = ch;
    chosenVendor = vid;
    chosenProduct = pid;
    utf(env, name, chosenName, sizeof chosenName);
    padChanged();
    pthread_mutex_unlock(&lock);
    say(env, "[engine] controller choice %d %04x:%04x \"%s\"", ch, vid, pid, chosenName);
}

/* One line a controller: name, vendor, product, state (1 in use), devices, seconds since its
 * last press (-1: none), why ignored. */
JNIEXPORT jstring FN(Gamepads, nativeList)(JNIEnv *env, jclass c) {
    char list[2048] = "", line[256];
    pthread_mutex_lock(&lock);
    int use = padInUse();
    for (int i = 0; i < npads; i++) {
        snprintf(line, sizeof line, "%s\t%d\t%d\t%d\t1\t%ld\t\n", pads[i].name, pads[i].vendor,
                pads[i].product, i == use, pads[i].last ? (long) (time(NULL) - pads[i].last) : -1L);
        strncat(list, line, sizeof list - strlen(list) - 1);
    }
    pthread_mutex_unlock(&lock);
    return str(env, list);
}
