/*
 * Tests drive everything through step and runUntil. step drains the main looper, starts each
 * service the application queued, and destroys those whose last stopSelf matches their last start
 * id. running holds one controller per service class, and lastStartId the id that class last
 * received, so a later start keeps a service alive. Services are built lazily by service(), which
 * tests also call for the live instance. bound marks classes whose binder was registered, so that
 * their plain bind intents are not run as starts.
 */
package com.lanvifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric: builds the service a started
 * intent names (one instance a class while it runs), hands it the intent, destroys it once it
 * stops itself, registers bound services' binders, and runs the main looper.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class; destroy removes it, so the next service() builds a fresh instance
     * as a new process would.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Compared with the shadow's stop id in step to decide whether a stopSelf(id) still stands.
     */
    final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /** Classes whose binder was handed out: an intent with no action for them is a bind. */
    final Set<Class<?>> bound = new HashSet<>();
    /**
     * Shared by all classes and only ever increased, so an id from an older start can never equal
     * the latest one.
     */
    private int startId;

    Host() {
        // The support library's LocalBroadcastManager is a static that would outlive the test.
        setField(LocalBroadcastManager.class, null, "mInstance", null);
        // the device's player plays any file for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Launches a screen as Android would and runs the host until its list and cache are there. */
    <T extends AudioPlayerActivity> T launch(Class<T> screen) {
        // Binding is set up before the activity is built, so the activity's bindService connects.
        bindable(AudioCacheService.class);
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The launch waits until the tracks are in and the cache service reference is set.
        runUntil(() -> !activity.getTracks().isEmpty() && activity.cacheService != null);
        return activity;
    }

    /** Taps, or long-presses, the track at the position. */
    void tap(AudioPlayerActivity activity, int position, boolean longPress) {
        // One round first so the list has laid out its items; findViewHolderForAdapterPosition
        // returns null for a position not laid out.
        step();
        RecyclerView list = activity.findViewById(R.id.track_list);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // Created only; start commands are given separately by start().
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Creates the service and hands its binder to whoever binds it. */
    <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        bound.add(cls);
        // The binder from onBind is registered for the component, so any bindService to it
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        return service;
    }

    void start(Intent intent) {
        Class<? extends Service> cls;
        try {
            // No component gives a NullPointerException and an unknown class a
            // ClassNotFoundException; both mean the intent is skipped.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            return; // it names no service of the app
        }
        if (bound.contains(cls) && intent.getAction() == null) {
            return;
        }
        Service service = service(cls);
        ShadowService shadow = shadowOf(service);
        // Clears the flag left by an earlier stop, so only a stop made during this command is
        // seen.
        setField(ShadowService.class, shadow, "selfStopped", false);
        // Taken before the command: a set flag with an unchanged stop id is read as stopSelf()
        // without an id.
        int previousStopId = shadow.getStopSelfId();
        int id = ++startId;
        lastStartId.put(cls, id);
        // Flags are 0; the id is the new global start id.
        running.get(cls).withIntent(intent).startCommand(0, id);
        // stopSelf() without an id, from onStartCommand, stops the service at once
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == previousStopId) {
            destroy(cls);
        }
    }

    void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** One round of the host's work: started services, stopped services, the main looper. */
    void step() {
        // The first idle runs posted work, which may queue more service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            // Idle after each start, so work it posts, and starts that work queues, are handled in
            // the same round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Iterates over a copy because destroy removes entries from running.
        for (Class<?> cls : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(cls).get());
            // stopSelf(startId) stops the service only when no later start came
            if (shadow.isStoppedBySelf() && lastStartId.containsKey(cls) && shadow.getStopSelfId() == lastStartId.get(cls)) {
                // Example: starts 3 and then 5 reach a class, and it calls stopSelf(3); the stop
                // id 3 is not 5, so the service stays.
                destroy(cls);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until done holds, for ten seconds at the most. */
    void runUntil(BooleanSupplier done) {
        // Wall-clock time, because downloads and the test server run on other threads; the 5 ms
        // sleep between rounds gives them time to progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the host timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        // The returned list is live: broadcasts received later are appended to it.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying the default category matches only if the filter has it too; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Object is null for a static field; any reflection failure becomes an AssertionError that
     * fails the test.
     */
    static void setField(Class<?> cls, Object object, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
