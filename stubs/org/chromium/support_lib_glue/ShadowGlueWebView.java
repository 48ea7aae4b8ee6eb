/*
 * Stand-in, test classpath only: a Robolectric shadow of android.webkit.WebView whose
 * getWebViewClassLoader() hands androidx.webkit the class loader that holds the glue stand-in
 * SupportLibReflectionUtil, as a real WebView provider hands its own APK's loader.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation protected static ClassLoader getWebViewClassLoader() { return ShadowGlueWebView.class.getClassLoader(); }
}
