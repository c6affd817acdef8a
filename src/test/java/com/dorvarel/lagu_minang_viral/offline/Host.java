/*
 * Drives the services, worker loopers and AsyncTasks that a Robolectric test starts until all of
 * them are idle. One service instance per class is kept in a static map, and that map belongs to
 * the application of the current test, so a service keeps its state across starts within one test.
 * Each pass of run does four things in a fixed order: it idles the main looper, drains each
 * IntentService's worker, waits out the serial AsyncTask executor, and then delivers every
 * recorded start. Passes repeat until one finds nothing to do.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves undone. Robolectric records the services that the app
 * starts but runs none: this hands each started intent to its service as Android does (onCreate
 * once, then onStartCommand, and an IntentService's worker runs onHandleIntent), waits for the
 * workers and AsyncTasks, and idles the main looper, until nothing is left.
 */
final class Host {

    /**
     * Keyed by service class, so every start of the same class reaches the one instance that was
     * created for the application in the field below.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application application;
    /**
     * Shared by all services and never reset, so every onStartCommand call gets a distinct, rising
     * id; the first delivery gets 1.
     */
    private static int startId;

    private Host() {
    }

    /**
     * The running instance of a service of the current application, created on first use.
     */
    static <T extends Service> T service(Class<T> serviceClass) {
        // Each test gets a new application, so an identity mismatch means a new test, and services
        // built for the old one are dropped.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, which happens only on first use, before any onStartCommand.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    static void run() {
        boolean quiet = false;
        while (!quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = true;
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The IntentService's private worker looper holds the queued onHandleIntent
                    // calls; idling it runs them on this thread.
                    final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            // AsyncTask.execute runs tasks one at a time through SERIAL_EXECUTOR, which holds the
            // running task in mActive until it has posted its result to the main looper.
            while (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null
                    || !((Collection<?>) ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks")).isEmpty()) {
                quiet = false;
                // The task runs on a background thread, so this spins until that thread has
                // emptied the executor.
                Thread.yield();
            }
            Intent intent;
            // Each call takes one recorded start off the queue and returns null when none is left,
            // so starts made by the services during delivery are also handled in this pass.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                quiet = false;
                try {
                    final Class<? extends Service> serviceClass = Class.forName(
                            intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // A started component whose class is not on the test classpath fails the test
                    // here.
                    throw new IllegalStateException(e);
                }
            }
            // Work posted to the main looper during this pass forces another pass, even if nothing
            // else happened.
            quiet = quiet && shadowOf(Looper.getMainLooper()).isIdle();
        }
    }
}
