package io.github.soltavan.vcsrecomp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A release version. Names are MAJOR.MINOR.PATCH-BUILD. */
final class UpdateVersion implements Comparable<UpdateVersion> {
    static final String TAG_PREFIX = "android-v";

    final int major, minor, patch, build;

    UpdateVersion(int major, int minor, int patch, int build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    /** The name form "MAJOR.MINOR.PATCH-BUILD", or null if it is not one. */
    static UpdateVersion parseName(String name) {
        if (name == null) return null;
        Matcher m = NAME.matcher(name.trim());
        if (!m.matches()) return null;
        return new UpdateVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
    }

    /** The tag form "android-v...", or null if it is not one. */
    static UpdateVersion parseTag(String tag) {
        if (tag == null || !tag.startsWith(TAG_PREFIX)) return null;
        return parseName(tag.substring(TAG_PREFIX.length()));
    }

    /** Single number that versions are compared by. */
    int code() {
        // Each field gets its own decimal width: minor and patch below 100, build below 1000, and
        // NAME enforces those limits. For example, 1.2.3-4 gives ((1*100+2)*100+3)*1000+4 =
        // 10203004.
        return ((major * 100 + minor) * 100 + patch) * 1000 + build;
    }

    String tag() { return TAG_PREFIX + this; }

    @Override
    public String toString() { return major + "." + minor + "." + patch + "-" + build; }

    @Override
    public int compareTo(UpdateVersion other) {
        // Ordering rests on code() alone, so versions are compared numerically, never as text.
        return Integer.compare(code(), other.code());
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so equal versions share the same code() and therefore the
        // same hashCode.
        return o instanceof UpdateVersion && compareTo((UpdateVersion) o) == 0;
    }

    @Override
    public int hashCode() { return code(); }

    /** Newest release that is not a draft or prerelease, has a version and carries an APK asset. */
    static Release newest(List<Release> releases) {
        Release best = null;
        for (Release r : releases) {
            // Entries whose tag is outside the scheme, and entries with no usable APK, never
            // compete.
            if (r.draft || r.prerelease || r.version == null || r.apk() == null) continue;
            // A strict comparison keeps the earlier entry on a tie. An empty or all-filtered list
            // yields null.
            if (best == null || r.version.compareTo(best.version) > 0) best = r;
        }
        return best;
    }

    /** Versioned releases left out by newest(): drafts, prereleases and those without an APK. */
    static int skipped(List<Release> releases) {
        int n = 0;
        for (Release r : releases) {
            // Unversioned releases are not counted, matching what newest() ignores first.
            if (r.version == null) continue;
            if (r.draft || r.prerelease || r.apk() == null) n++;
        }
        return n;
    }

    /** One published asset of a release. */
    static final class Asset {
        final String name;
        final long size;
        final String url;

        Asset(String name, long size, String url) {
            this.name = name;
            this.size = size;
            this.url = url;
        }
    }

    /** The sha256 line of a release body, lowercased, or null when there is none. */
    static String sha256(String body) {
        Matcher m = SHA256.matcher(body == null ? "" : body);
        // Only the first matching line counts. The pattern is case-insensitive, so uppercase hex
        // is accepted and then lowercased.
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }

    /** The game-abi line of a release body, or -1 when there is none. */
    static int gameAbi(String body) {
        Matcher m = GAME_ABI.matcher(body == null ? "" : body);
        // The pattern allows at most six digits, so parseInt cannot overflow.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** One published release, minimal. */
    static final class Release {
        final String tag, name;
        final String body;
        final String page;
        final boolean draft, prerelease;
        /** null when the tag is not in this scheme. */
        final UpdateVersion version;
        final List<Asset> assets = new ArrayList<>();

        Release(String tag, String name, String body, String page, boolean draft, boolean prerelease) {
            this.tag = tag;
            // Null name, body and page become empty strings, so readers never check for null. The
            // tag is kept exactly as given.
            this.name = name == null ? "" : name;
            this.body = body == null ? "" : body;
            this.page = page == null ? "" : page;
            this.draft = draft;
            this.prerelease = prerelease;
            this.version = parseTag(tag);
        }

        /** The release's .apk asset with a URL, or null. */
        Asset apk() {
            for (Asset a : assets) {
                // Returns the first asset in list order whose name ends in .apk in any case and
                // whose URL is non-empty.
                if (a.name.toLowerCase(Locale.ROOT).endsWith(".apk") && a.url != null && !a.url.isEmpty())
                    return a;
            }
            return null;
        }

        String sha256() { return UpdateVersion.sha256(body); }

        /** The body's game-abi number, -1 if it does not say. */
        int gameAbi() { return UpdateVersion.gameAbi(body); }
    }

    /**
     * The release body shaped for a prompt: blank lines, the sha256 and game-abi lines,
     * code fence lines and HTML comment lines dropped, markdown markers stripped, at most
     * maxLines lines and about maxChars characters, an ellipsis when cut.
     */
    static String summary(String body, int maxLines, int maxChars) {
        if (body == null) return "";
        StringBuilder out = new StringBuilder();
        int lines = 0;
        boolean more = false;
        for (String line : body.replace("\r", "").split("\n")) {
            String t = line.trim();
            // The sha256 and game-abi lines are dropped before any marker stripping, so their own
            // patterns see the raw trimmed line.
            if (t.isEmpty() || SHA256.matcher(t).matches() || GAME_ABI.matcher(t).matches()
                    || t.startsWith("```") || t.startsWith("<!--")) continue;
            t = t.replaceFirst("^#+\\s*", "");
            t = t.replaceFirst("^[-*+]\\s+", "• ");
            t = t.replace("**", "").replace("__", "").replace("`", "").trim();
            // A line that held only markup, such as "**", is empty after stripping and does not
            // use up a line.
            if (t.isEmpty()) continue;
            // The limit is checked only once another kept line exists, so the ellipsis appears
            // only when content was really dropped.
            if (lines == maxLines) { more = true; break; }
            if (out.length() > 0) out.append('\n');
            out.append(t);
            lines++;
            if (out.length() > maxChars) break;
        }
        boolean cut = more || out.length() > maxChars;
        // One character is left for the ellipsis. For example, with maxChars 10 and 12 characters
        // built, 9 are kept plus "…", which makes 10.
        if (out.length() > maxChars) out.setLength(Math.max(0, maxChars - 1));
        // Trimming after the cut removes a dangling space or newline before the ellipsis.
        String s = out.toString().trim();
        return cut ? s + "…" : s;
    }

    private static final Pattern NAME =
            Pattern.compile("(\\d{1,3})\\.(\\d{1,2})\\.(\\d{1,2})-(\\d{1,3})");
    private static final Pattern SHA256 =
            Pattern.compile("(?im)^[\\s>*`-]*sha-?256\\s*:\\s*`?([0-9a-f]{64})`?\\s*$");
    private static final Pattern GAME_ABI =
            Pattern.compile("(?im)^[\\s>*`-]*game-abi\\s*:\\s*`?(\\d{1,6})`?\\s*$");
}
