/*
 * Replaces the binder behind MediaSessionManager with a dynamic proxy that forwards every call to
 * Robolectric's service except createSession. For each created session it returns a wrapped
 * ISession whose getController always yields one controller proxy built for that session. That
 * controller turns a controller call into the matching call on the session's callback, and
 * sendEvent is broadcast to the callbacks that compat controllers registered. install must run
 * before the app creates its session, and a repeated install returns early. Private fields are
 * read and written through find, which walks up the class chain.
 */
package com.dalrovex.internetradio;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.support.v4.media.session.IMediaControllerCallback;
import android.view.KeyEvent;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands in for the system's media-session service, which Robolectric leaves empty: a controller's
 * call {@code x(pkg, args...)} (or {@code sendX}) reaches the session callback as
 * {@code onX(pkg, pid, uid, args...)}, a media button as {@code onMediaButtonFromController}, and a
 * session event reaches the app's controllers (Robolectric's MediaController keeps its callbacks to
 * itself, so the event goes to the callbacks the compat controllers gave the session).
 * Everything else goes to Robolectric's own service.
 */
public final class MediaSessionHost {
    private MediaSessionHost() {}

    /**
     * Wraps the checked reflection failures so callers need no throws clause.
     */
    public static void install(Context app) {
        try {
            installProxy(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void installProxy(Context app) throws ReflectiveOperationException {
        MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        ISessionManager original = (ISessionManager) field(manager, "mService");
        // If the field already holds one of these proxies, wrapping again would stack a second
        // proxy on the first.
        if (Proxy.isProxyClass(original.getClass()) && Proxy.getInvocationHandler(original) instanceof Host) {
            return;
        }
        set(manager, "mService", proxy(ISessionManager.class, original, (m, args) -> {
            if (!m.getName().equals("createSession")) {
                return m.invoke(original, args);
            }
            ISession session = (ISession) m.invoke(original, args);
            // The second argument of createSession is taken as the session's callback, the target
            // every controller call is routed to.
            ISessionCallback cb = (ISessionCallback) args[1];
            // Built once per session, so each getController call returns the same controller
            // proxy.
            ISessionController controller = controller(session.getController(), cb);
            return proxy(ISession.class, session, (sm, sargs) -> {
                if (sm.getName().equals("getController")) {
                    return controller;
                }
                if (sm.getName().equals("sendEvent")) {
                    sendEvent(cb, (String) sargs[0], (Bundle) sargs[1]);
                    return null;
                }
                return sm.invoke(session, sargs);
            });
        }));
    }

    private static ISessionController controller(ISessionController original, ISessionCallback cb) {
        return proxy(ISessionController.class, original, (m, args) -> {
            String name = m.getName();
            // A media button goes to the callback as an ACTION_MEDIA_BUTTON intent carrying the
            // key event, with this process's pid and uid.
            if (name.equals("sendMediaButton")) {
                cb.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            }
            // Maps the controller method to a callback name; for example "play" becomes "onPlay"
            // and "sendCommand" becomes "onCommand".
            String base = name.startsWith("send") ? name.substring(4) : name;
            String on = "on" + Character.toUpperCase(base.charAt(0)) + base.substring(1);
            for (Method target : ISessionCallback.class.getMethods()) {
                // The callback method must take exactly two more parameters, pid and uid after the
                // package name; a call with no arguments passes to the original controller.
                if (target.getName().equals(on) && args != null && target.getParameterCount() == args.length + 2) {
                    // For seekTo(pkg, pos) the callback gets (pkg, pid, uid, pos); for play(pkg),
                    // arraycopy copies nothing and the arguments are just (pkg, pid, uid).
                    Object[] targetArgs = new Object[args.length + 2];
                    targetArgs[0] = args[0];
                    targetArgs[1] = Process.myPid();
                    targetArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, targetArgs, 3, args.length - 1);
                    return target.invoke(cb, targetArgs);
                }
            }
            // A method with no matching callback falls back to the original controller.
            return m.invoke(original, args);
        });
    }

    /** What the system does with ISession.sendEvent: every controller of the session is told. */
    private static void sendEvent(ISessionCallback cb, String event, Bundle extras) throws Exception {
        // Follows private fields by name from the callback to the compat session implementation
        // that holds the controllers' callbacks.
        Object session = ((Reference<?>) field(cb, "mMediaSession")).get();
        Object fwkCallback = field(field(session, "mCallback"), "mCallback");
        Object compatCallback = field(fwkCallback, "this$0");
        Object impl = ((Reference<?>) field(compatCallback, "mSessionImpl")).get();
        RemoteCallbackList<?> list = (RemoteCallbackList<?>) field(impl, "mExtraControllerCallbacks");
        // beginBroadcast returns the callback count and must be paired with finishBroadcast; each
        // registered callback gets the event.
        for (int i = list.beginBroadcast() - 1; i >= 0; i--) {
            ((IMediaControllerCallback) list.getBroadcastItem(i)).onEvent(event, extras);
        }
        list.finishBroadcast();
    }

    /**
     * Lets the handler lambdas throw the checked exceptions that reflective calls raise.
     */
    private interface Call {
        Object call(Method m, Object[] args) throws Exception;
    }

    private static final class Host implements InvocationHandler {
        final Object original;
        final Call call;

        Host(Object original, Call call) {
            this.original = original;
            this.call = call;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Object's methods are answered here: equals and hashCode by identity, and toString
            // with a fixed string, so they never reach the wrapped object.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "MediaSessionHost proxy";
            }
            try {
                return call.call(m, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private static <T> T proxy(Class<T> type, Object original, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Host(original, call)));
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        return find(o.getClass(), name).get(o);
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        find(o.getClass(), name).set(o, value);
    }

    /**
     * Walks from the object's class up through its superclasses and makes the first field with
     * this name accessible, so fields declared in a parent class are found too.
     */
    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
