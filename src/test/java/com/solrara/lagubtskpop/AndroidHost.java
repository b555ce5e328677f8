/*
 * Stands in for the system's service handling in Robolectric tests. start() keeps one
 * ServiceController per component class name, creating it on the first intent and sending
 * onStartCommand with a rising start id on every call. startRequestedServices() drains the intents
 * the app handed to startService and routes each through start(). runUntil() repeats that together
 * with draining the main looper until a condition holds. destroyServices() ends a test's services.
 */
package com.solrara.lagubtskpop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the services the app starts: each started intent goes to the one live
 * instance of its service, created on first use, and the main looper runs what the services'
 * worker threads post to it.
 */
final class AndroidHost {

    /**
     * Keyed by the component's class name, so a second intent for the same service reuses its
     * instance instead of building another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services. The pre-increment makes the first start id 1, and each later
     * startCommand gets an id that no earlier call had.
     */
    private int startId;

    /**
     * Starts the service that intent names with it, as startService() would.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // Needs an explicit intent, since getComponent() is null when no component is named.
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);
        try {
            if (controller == null) {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className), intent).create();
                services.put(className, controller);
            }
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        // withIntent sets this call's intent on the controller, so the service sees this action
        // and these extras even when it was built from an earlier intent.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Destroys every live service, as the end of the app's process would. Services stay
     * registered with the LocalBroadcastManager, which outlives a test, until they are destroyed.
     */
    void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Clearing the map lets the next start() create a fresh instance rather than reuse a
        // destroyed one.
        services.clear();
    }

    /**
     * Starts every service the app has asked for so far.
     */
    void startRequestedServices() {
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty. Starts requested by services during the loop are queued and picked up too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /**
     * Starts requested services and runs the main looper until done holds, for ten seconds at
     * most.
     */
    void runUntil(BooleanSupplier done) {
        // The deadline is wall-clock time, because worker threads run for real while the main
        // looper is only run by hand.
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            // Starting requested services first means intents queued by the previous pass's
            // callbacks are handled before the condition is checked.
            startRequestedServices();
            // idle() runs every task already due on the main looper, which is where work posted by
            // the services' worker threads arrives.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                // The short sleep gives worker threads time to post before the next pass instead
                // of spinning.
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
