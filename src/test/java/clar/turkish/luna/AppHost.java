package clar.turkish.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test host: Robolectric records the services the app starts and binds without running them.
 * This hands each started intent to its service, as Android would, and lets the screen bind the
 * running AudioService and AudioCacheService.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Robolectric resets the app for each test but not LocalBroadcastManager's singleton, whose
     * receivers (earlier tests' services) would still answer: a fresh host starts a fresh one.
     */
    AppHost() {
        try {
            Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the screen's binds reach the running services. */
    AppHost bindServices() {
        bindable(AudioService.class, "clar.turkish.luna.audio.action.START");
        return bindable(AudioCacheService.class, "clar.turkish.luna.AudioCache.action.START");
    }

    private AppHost bindable(Class<? extends Service> cls, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service(cls).onBind(null));
        return this;
    }

    /** The running instance of cls, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs every started intent and all the work it leads to, until nothing is left. */
    AppHost run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null && !finishWorkers()) {
                return this;
            }
            if (intent != null) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("the app's services do not settle");
    }

    /** Waits for each IntentService's worker; destroys those done, as Android does. */
    private boolean finishWorkers() {
        boolean any = false;
        for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
            Service service = running.get(cls).get();
            if (service instanceof IntentService) {
                shadowOf(serviceLooper(service)).idle();
                running.remove(cls).destroy();
                any = true;
            }
        }
        return any;
    }

    private static Looper serviceLooper(Service service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
