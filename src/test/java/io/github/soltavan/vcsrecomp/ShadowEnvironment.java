package io.github.soltavan.vcsrecomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.util.HashMap;
import java.util.Map;

/**
 * The process environment that android.system.Os sets and reads. Robolectric's libcore keeps
 * none; this keeps it, starting from the JVM's own, so that what the game screen sets reaches
 * the engine, which reads it back through Os.getenv.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowEnvironment extends ShadowLinux {
    static final Map<String, String> vars = new HashMap<>(System.getenv());

    @Implementation
    public void setenv(String name, String value, boolean overwrite) {
        synchronized (vars) {
            if (overwrite || !vars.containsKey(name)) vars.put(name, value);
        }
    }

    @Implementation
    public void unsetenv(String name) {
        synchronized (vars) {
            vars.remove(name);
        }
    }

    @Implementation
    public String getenv(String name) {
        synchronized (vars) {
            return vars.get(name);
        }
    }
}
