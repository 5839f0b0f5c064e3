package io.github.soltavan.vcsrecomp;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** SigningInfo as Android has it: Robolectric's own shadow drops what the APK parser puts in. */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
