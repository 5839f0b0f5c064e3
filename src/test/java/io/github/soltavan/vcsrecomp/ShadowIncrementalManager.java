package io.github.soltavan.vcsrecomp;

import android.os.incremental.IncrementalManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * Lets Android's own APK check run on this JVM: the signature check reads the APK with pread,
 * not through a memory map that the JVM can't hand to the sandbox (Android takes this path for
 * incremental files).
 */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
