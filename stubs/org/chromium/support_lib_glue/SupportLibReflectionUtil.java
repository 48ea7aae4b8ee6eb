/*
 * Stand-in, test classpath only, for the support-library glue of the Android System WebView
 * provider, which can't run here. androidx.webkit finds this class through
 * WebView.getWebViewClassLoader() (see ShadowGlueWebView) and calls createWebViewProviderFactory().
 * The factory reports the WEB_MESSAGE_LISTENER feature alone; each WebView's provider keeps what
 * addWebMessageListener registers, and postMessage hands a listener a message the way the provider
 * does when page script calls postMessage on the injected object. Which frames get that object is
 * the renderer's part and is not modelled.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    /** One addWebMessageListener call: the page's object name, its allowed origin rules and androidx's listener. */
    public static final class Registration {
        public final String name; public final String[] allowedOrigins; private final InvocationHandler listener;
        Registration(String name, String[] allowedOrigins, InvocationHandler listener) { this.name = name; this.allowedOrigins = allowedOrigins; this.listener = listener; }
    }
    private static final Map<WebView, List<Registration>> REGISTERED = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) throw new UnsupportedOperationException(method.getName());
            registrations(view).add(new Registration((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
            return null;
        };
    }

    public static List<Registration> registrations(WebView view) { return REGISTERED.computeIfAbsent(view, v -> new ArrayList<>()); }

    /** Delivers data to the listeners registered on view under name, as posted by a frame of sourceOrigin. */
    public static void postMessage(WebView view, String name, String data, String sourceOrigin, boolean isMainFrame) {
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = (proxy, method, args) -> {
            if (!method.getName().equals("getOrCreatePeer")) throw new UnsupportedOperationException(method.getName());
            return ((Callable<?>) args[0]).call();
        };
        for (Registration r : registrations(view)) if (r.name.equals(name)) BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, r.listener).onPostMessage(view, message, Uri.parse(sourceOrigin), isMainFrame, reply);
    }
}
