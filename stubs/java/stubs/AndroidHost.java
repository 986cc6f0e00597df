/*
 * One host per test: call bindable before an activity binds, poll with runUntil, and close it in
 * tearDown.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device that runs the app under Robolectric. Robolectric only records
 * the services that the app starts; this host runs them, one instance of each service class as
 * Android keeps, hands a bound service's binder to the activity that binds it, lets Robolectric's
 * MediaPlayer play any file, and runs the main thread until what is awaited has happened.
 */
public class AndroidHost implements AutoCloseable {

    private final Application app = RuntimeEnvironment.getApplication();

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    private final Set<Class<?>> bindable = new HashSet<>();

    private int startId;

    public AndroidHost() {
        // Gives every data source a fixed 1000 ms duration and no preparation delay, whereas on a
        // device the duration comes from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * @return the running service of that class, created if there is none
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Creates the service and hands its binder to whoever binds it
     */
    public <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        bindable.add(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /**
     * Hands each intent that the app has started a service with to that service. Robolectric
     * records a bindService among them too; a bind carries no action here, and starts nothing.
     */
    public void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Also skips a plain actionless start of a bindable service, which Android would
                // run through onStartCommand.
                if (intent.getAction() != null || !bindable.contains(type)) {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main thread and the started services until the condition holds
     * @throws AssertionError when it does not hold within ten seconds
     */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys the running services
     */
    @Override
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
