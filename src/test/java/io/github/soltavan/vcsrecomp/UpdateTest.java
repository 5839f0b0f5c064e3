/*
 * Drives the launcher's update rows against a local release server. Each job test writes release
 * folders (notes, release.properties, an APK built by aapt and signed with one of two generated
 * keys), serves them, starts the launcher and reads row values once the background work settles.
 * The InstallerSession shadow keeps the IntentSender passed to commit. A test then plays Android's
 * installer by sending status intents through it. After each test, stop shuts the server down,
 * clears the property that points the app at it and forgets the kept sender. The rule tests cover
 * tag parsing and ordering, and the refusal of downloads whose bytes or signing key disagree.
 */
package io.github.soltavan.vcsrecomp;

import static io.github.soltavan.vcsrecomp.Launcher.choose;
import static io.github.soltavan.vcsrecomp.Launcher.tap;
import static io.github.soltavan.vcsrecomp.Launcher.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.android.apksig.ApkSigner;

import io.github.soltavan.vcsrecomp.stub.ReleaseServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The About rows against the releases stand-in: check, what's new, update, check at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.InstallerSession.class)
public class UpdateTest {
    /**
     * This folder is class-wide, so the keystore is made by keytool once and shared by every test.
     * The per-test folder below holds releases and APKs and is wiped after each test.
     */
    @ClassRule public static TemporaryFolder keys = new TemporaryFolder();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serves both as the store password and, in getKey, as each key's password.
     */
    private static final char[] PASS = "release".toCharArray();
    private static File keystore;
    /**
     * Null until serve runs; serve replaces it, and stop shuts it down.
     */
    private ReleaseServer server;

    /** A session commit as Android takes it: the status comes later, from the installer
     *  (Robolectric's own answers at once, with no status in it). */
    @Implements(value = PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so the test can reach it outside the shadow instance. It stays null if the app
         * never committed, which the refused-download test asserts.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only records the receiver and sends no status, so the app keeps waiting until the
            // test sends one.
            committed = statusReceiver;
        }
    }

    /**
     * All three resets matter. Without them a later test could reach a stopped server, or see a
     * sender left over from an earlier commit.
     */
    @After
    public void stop() {
        if (server != null) server.stop();
        System.clearProperty("vcsrecomp.releases");
        InstallerSession.committed = null;
    }

    /** Serves the releases folder and points the app at it, as the setting does. */
    private void serve(File folder) throws Exception {
        // A second call in one test swaps servers, as the no-release-page case does with a missing
        // folder.
        if (server != null) server.stop();
        server = ReleaseServer.serve(folder, 60);
        System.setProperty("vcsrecomp.releases", server.url);
    }

    /** A release of this app: notes, and an APK at the tag's versionCode signed by the key. */
    private File release(String tag, String notes, String key) throws Exception {
        File dir = new File(tmp.getRoot(), "releases/" + tag);
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "notes.md").toPath(), notes.getBytes(StandardCharsets.UTF_8));
        // substring(9) drops the nine-character "android-v", so android-v0.3.2-1 gives the name
        // "VCS recomp 0.3.2-1". That is the title the What's new dialog shows.
        Files.write(new File(dir, "release.properties").toPath(),
                ("name=VCS recomp " + tag.substring(9) + "\ngame-abi=3\n").getBytes(StandardCharsets.UTF_8));
        // The versionCode comes from the tag through UpdateVersion, so it matches the code the app
        // derives for that release. key names the keystore alias to sign with.
        apk(new File(dir, "vcs-recomp.apk"), UpdateVersion.parseTag(tag).code(), key);
        return dir;
    }

    /** An APK of this app's package, made by aapt, signed (v2/v3) with apksig. */
    private File apk(File out, int versionCode, String key) throws Exception {
        File src = tmp.newFolder();
        // The package name is the running app's own, so the APK counts as an update of this
        // install. Only versionCode varies between APKs.
        Files.write(new File(src, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\""
                + RuntimeEnvironment.getApplication().getPackageName() + "\" android:versionCode=\""
                + versionCode + "\" android:versionName=\"0.3.2-1\"><uses-sdk android:minSdkVersion="
                + "\"33\" android:targetSdkVersion=\"34\"/><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(src, "unsigned.apk");
        // Needs aapt on the path and framework-res.apk at that system location. A non-zero exit
        // fails the test with aapt's output.
        run("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) {
            ks.load(in, PASS);
        }
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(key,
                (PrivateKey) ks.getKey(key, PASS), List.of((X509Certificate) ks.getCertificate(key)))
                .build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(out)
                .setMinSdkVersion(33).build().sign();
        return out;
    }

    /** Two keys: the project's release key and somebody else's. */
    private static synchronized File keystore() throws Exception {
        // The first call generates both keys; later calls return the same file.
        if (keystore == null) {
            File ks = new File(keys.getRoot(), "keys.p12");
            // keytool gives each alias its own 2048-bit RSA pair with a self-signed certificate,
            // CN set to the alias, in one PKCS12 file.
            for (String alias : new String[] { "release", "other" }) {
                run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                        ks.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS),
                        "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                        "-dname", "CN=" + alias);
            }
            keystore = ks;
        }
        return keystore;
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout, and all of it is read before waitFor. This keeps the child
        // from blocking on a full pipe, and the failure message carries everything the tool
        // printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(Arrays.toString(command) + ": " + out, 0, p.waitFor());
    }

    /** This install as signed by the key that signed that APK. */
    private static void installedSignedBy(File apk) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Copies the signingInfo that Android's archive parser reads from the APK onto the
        // installed package. The app then sees its own install as signed by that APK's key.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                pm.getPackageArchiveInfo(apk.getPath(), PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_SIGNING_CERTIFICATES)).signingInfo;
    }

    /** The Check for updates row's value once the work in the background has landed. */
    private static String settled(LauncherActivity a) {
        // Waits until the row stops starting with Checking, Downloading or Handing; (?s) lets .*
        // span line breaks. "Waiting for Android's installer…" counts as settled.
        Launcher.await(() -> !value(a, "Check for updates")
                .matches("(?s)(Checking|Downloading|Handing).*"));
        return value(a, "Check for updates");
    }

    private static String check(LauncherActivity a) {
        tap(a, "Check for updates");
        return settled(a);
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Update, then "Download and install" in its dialog. */
    private static String update(LauncherActivity a) {
        tap(a, "Update");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        return settled(a);
    }

    // The jobs.

    @Test
    public void checkForUpdatesFindsANewerRelease() throws Exception {
        release("android-v0.3.2-1", "## Faster loading\n- The radio plays again", "release");
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        // Nothing is fetched at start; the row shows only the installed version.
        assertEquals("This app 0.3.1-1 · not checked yet", value(a, "Check for updates"));

        // 0.3.2-1 sorts above the installed 0.3.1-1, so an Update row appears whose value begins
        // with the new version.
        assertEquals("This app 0.3.1-1 · newest 0.3.2-1", check(a));
        assertTrue(value(a, "Update").startsWith("0.3.2-1 · "));
    }

    @Test
    public void whatsNewShowsTheReleaseNotes() throws Exception {
        release("android-v0.3.2-1", "## Faster loading\n- The radio plays again", "release");
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        check(a);
        // The row turns the heading and list dash into plain text and a bullet, joined by " · ".
        // The dialog uses line breaks instead and adds a version line.
        assertEquals("Faster loading · • The radio plays again", value(a, "What's new"));

        tap(a, "What's new");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VCS recomp 0.3.2-1", shadowOf(notes).getTitle().toString());
        assertEquals("Faster loading\n• The radio plays again\n\n0.3.2-1 · this app 0.3.1-1",
                ((TextView) notes.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void checkSaysUpToDateNoReleasePageOrNoConnection() throws Exception {
        release("android-v0.3.1-1", "The current one", "release");
        File beta = release("android-v0.4.0-1", "Beta", "release");
        // Overwriting its properties marks 0.4.0-1 as a prerelease. The check must then skip it,
        // even though it is newer.
        Files.write(new File(beta, "release.properties").toPath(), "prerelease=true\n".getBytes());
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        // The newest equals the installed version, so no Update row appears; item throws
        // AssertionError for a missing row.
        assertEquals("✓ This app 0.3.1-1 · up to date (newest 0.3.1-1)", check(a));
        assertThrows(AssertionError.class, () -> Launcher.item(a, "Update"));

        serve(new File(tmp.getRoot(), "no such repository"));
        assertEquals("✗ No release page at github.com/example-owner/gta-stories-recompiled", check(a));

        // With the server stopped the connection itself fails, and a detail in parentheses follows
        // the message.
        server.stop();
        assertTrue(check(a).startsWith("✗ No connection to GitHub ("));
    }

    @Test
    public void updateAsksForUnknownSourcesThenDownloadsChecksAndInstalls() throws Exception {
        File apk = new File(release("android-v0.3.2-1", "Fixes", "release"), "vcs-recomp.apk");
        // The install now carries the release APK's key, so the signature check passes.
        installedSignedBy(apk);
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        check(a);

        // Installing from this app isn't allowed yet: Update leads to that setting.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        // While installs from this app are disallowed, Update shows a dialog whose positive button
        // opens the system setting for this package.
        tap(a, "Update");
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow this app to install its update", shadowOf(allow).getTitle().toString());
        click(allow, AlertDialog.BUTTON_POSITIVE);
        Intent setting = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:" + a.getPackageName(), setting.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // The download and checks pass and the session is committed. The row then stays at
        // waiting, because the shadowed commit sends no status.
        assertEquals("Waiting for Android's installer…", update(a));
        PackageInstaller.SessionInfo session =
                a.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(a.getPackageName(), session.getAppPackageName());

        // Android's installer answers through the committed PendingIntent: first it asks the
        // user to confirm, then it reports the install.
        Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL);
        // The first status is pending user action, with the confirm intent inside. The app must
        // start that intent and keep waiting.
        InstallerSession.committed.sendIntent(a, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getSessionId())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL,
                shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("Waiting for Android's installer…", value(a, "Check for updates"));

        // After success the row asks for a restart, and the cache's update folder ends empty.
        InstallerSession.committed.sendIntent(a, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getSessionId())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED"), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("✓ Updated: start the app again", value(a, "Check for updates"));
        assertEquals(0, new File(a.getCacheDir(), "update").list().length);
    }

    @Test
    public void checkAtStartRunsOnceADay() throws Exception {
        release("android-v0.3.2-1", "Fixes", "release");
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        choose(a, "Check at start", "On");
        assertEquals("On: once a day, at the launcher's start", value(a, "Check at start"));

        // Pausing and resuming runs the start-time check, because the setting is now on.
        Launcher.controller.pause().resume();
        assertEquals("This app 0.3.1-1 · newest 0.3.2-1", settled(a));

        // The same day: a new start doesn't ask again.
        assertEquals("This app 0.3.1-1 · not checked yet", settled(Launcher.start()));

        // A day later (the app reads the computer's own clock: the last check is moved back).
        a.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check",
                System.currentTimeMillis() - Duration.ofDays(1).toMillis()).commit();
        // With last_check moved exactly one day back, a fresh start counts as due and checks
        // again.
        assertEquals("This app 0.3.1-1 · newest 0.3.2-1", settled(Launcher.start()));
    }

    // The rules.

    @Test
    public void tagsParseAndOrderAsNumbers() {
        // A tag is rejected if it lacks the "android-" prefix, lacks the build suffix, or has 100
        // as its middle number.
        assertNull(UpdateVersion.parseTag("v0.3.2-1"));
        assertNull(UpdateVersion.parseTag("android-v0.3.2"));
        assertNull(UpdateVersion.parseTag("android-v0.100.2-1"));
        UpdateVersion v9 = UpdateVersion.parseTag("android-v0.3.9-12");
        UpdateVersion v10 = UpdateVersion.parseTag("android-v0.3.10-1");
        // Parts compare as numbers: 10 beats 9, though "10" sorts before "9" as text. tag()
        // rebuilds the tag, and parseName of the bare name yields an equal value.
        assertTrue(v10.compareTo(v9) > 0);
        assertEquals("android-v0.3.10-1", v10.tag());
        assertEquals(UpdateVersion.parseName("0.3.10-1"), v10);
    }

    @Test
    public void aDownloadThatDisagreesWithTheReleaseIsRefused() throws Exception {
        File apk = new File(release("android-v0.3.2-1", "Fixes", "release"), "vcs-recomp.apk");
        installedSignedBy(apk);
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        check(a);
        byte[] listed = Files.readAllBytes(apk.toPath());

        // The file changed on the server after it was listed: same size, other bytes.
        byte[] other = listed.clone();
        // Flipping the low bit of the last byte keeps the size the release lists but changes the
        // sha256.
        other[other.length - 1] ^= 1;
        Files.write(apk.toPath(), other);
        assertTrue(update(a).startsWith("✗ The download doesn't match the release's sha256 ("));

        // One byte longer: the download is refused as more data than listed.
        Files.write(apk.toPath(), Arrays.copyOf(listed, listed.length + 1));
        assertTrue(update(a).startsWith("✗ Download failed: more data than the release lists ("));

        Files.write(apk.toPath(), Arrays.copyOf(listed, listed.length - 1));
        // One byte short: the message names both counts, for example got N-1 bytes against a
        // listed N.
        assertEquals("✗ Download failed: got " + (listed.length - 1) + " bytes, the release lists "
                + listed.length, update(a));
        // After all three refusals the update cache is empty and commit was never called.
        assertEquals(0, new File(a.getCacheDir(), "update").list().length);
        assertNull(InstallerSession.committed);
    }

    @Test
    public void anApkSignedWithAnotherKeyIsRefused() throws Exception {
        release("android-v0.3.2-1", "Fixes", "other");
        // The release uses the other key, while the install is signed with the release key through
        // a throwaway APK. Its versionCode 1 is irrelevant, since only its signature is used.
        installedSignedBy(apk(tmp.newFile("mine.apk"), 1, "release"));
        serve(new File(tmp.getRoot(), "releases"));
        LauncherActivity a = Launcher.start();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        check(a);

        // The mismatch stops the update before any commit, and a dialog explains that an in-place
        // update isn't possible.
        assertTrue(update(a).startsWith("✗ Signed with another key: "));
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app can't be updated in place", shadowOf(why).getTitle().toString());
    }
}
