/*
 * Plays the part of the Android system around the app under test. It owns one live instance per
 * service class, feeds those instances the intents the app starts, and answers binds with their
 * binders. The constructor clears static state left by earlier app instances, so each AppHost
 * begins fresh. Tests call launch, drive the UI, then call settle or advance. These alternate
 * between the main looper, started intents, queued AsyncTask work, other loopers and IntentService
 * workers until all are quiet. Services that stop themselves are destroyed and replaced on their
 * next intent, except the two bound ones.
 */
package com.cydevia.lagudmasiv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.util.concurrent.Uninterruptibles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of the app under Robolectric, which creates activities but neither runs started
 * services nor connects bindings: every started intent is delivered to the one real instance of its
 * service, bindService gets that instance's real binder, and AsyncTask work waits in a queue until
 * settle() runs it. The media player is Robolectric's: every source plays for TRACK_MILLIS.
 */
final class AppHost {
    /**
     * Every MediaPlayer source reports this duration in milliseconds, with no preparation delay.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class; an entry is removed only when destroyStopped destroys
     * it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The latest start id given to each class; a stopSelf(id) must equal it to stop the service.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Handler threads of destroyed IntentServices, each joined by settle.
     */
    private final ArrayDeque<Thread> workers = new ArrayDeque<>();
    /**
     * AsyncTask runnables captured by the executor override; only settle runs them.
     */
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();
    /**
     * One counter serves all services, so ids grow across classes and the first id is 1.
     */
    private int startId;

    AppHost() {
        // A new app starts without the statics an earlier app of the same sandbox left: the support
        // library's one broadcast manager (with that app's receivers), the shared cache maps and the
        // manager's playlist.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio495506_PlaylistManager.setCurrentPlaylist(null);
        // Each executed AsyncTask is queued here instead of running on a thread, which keeps task
        // order under settle's control.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // A descriptor is known by the file it reads and the offset, so each open of one asset is
        // the same source for MediaPlayer and MediaMetadataRetriever.
        DataSource.setFileDescriptorTransform(AppHost::describe);
        // MediaInfo gives each source TRACK_MILLIS of length and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Binding in the constructor creates both services here. destroyStopped never drops them,
        // so each keeps one instance and one binder for the host's life.
        bind(AudioService.class, "com.cydevia.lagudmasiv.audio.action.START", "com.cydevia.lagudmasiv.audio.action.PLAY");
        bind(AudioCacheService.class, "com.cydevia.lagudmasiv.AudioCache.action.START");
    }

    /** Starts the app as the launcher does, with MAIN/LAUNCHER, and settles. */
    ActivityController<Audio495506> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    ActivityController<Audio495506> launch(Intent intent) {
        // setup() takes the activity through create, start, post-create and resume and makes its
        // view visible. settle then lets binds, started services and tasks finish before the test
        // looks.
        ActivityController<Audio495506> controller = Robolectric.buildActivity(Audio495506.class, intent).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        // A class not yet in the map is built and created on first use, so onCreate runs once per
        // instance; a destroyed service is built again.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs started services, queued background work and every looper until nothing is left. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The 500-round cap ends a chain of work that keeps rescheduling with an exception instead
        // of a hang.
        for (int round = 0; round < 500; round++) {
            // Main-thread posts run first, since they may start services or execute tasks.
            main.idle();
            boolean busy = startServices();
            Runnable task;
            // Tasks run in the order they were queued; a task that queues another has it run in
            // this same drain.
            while ((task = background.poll()) != null) {
                task.run();
                busy = true;
            }
            // Loopers other than main are idled here so their queued messages run; this step alone
            // does not mark the round busy.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Services that stopped during the steps above are destroyed before their workers are
            // joined.
            destroyStopped();
            Thread worker;
            while ((worker = workers.poll()) != null) {
                // Each join waits up to 10 seconds for the worker to finish the intent in hand.
                Uninterruptibles.joinUninterruptibly(worker, Duration.ofSeconds(10));
                busy = true;
            }
            // A second idle picks up whatever the services, tasks and workers posted back to main.
            main.idle();
            // Returns only after a round that found no intents, tasks or workers, and that left no
            // main work, pending start or queued task.
            if (!busy && main.isIdle() && shadowOf(app).peekNextStartedService() == null && background.isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Lets time pass on the main looper (playback, blinking, delayed posts), then settles. */
    void advance(long millis) {
        // idleFor moves the main looper's clock and runs what falls due within millis. settle then
        // runs whatever those steps started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Delivers the started intents, not waiting for the services' workers; true if there were any. */
    boolean startServices() {
        boolean any = false;
        Intent intent;
        // Intents started during a delivery are picked up in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            any = true;
        }
        return any;
    }

    private void deliver(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(type);
            // The counter moves before onStartCommand, so the service sees the same id it may
            // later pass to stopSelf.
            lastStartIds.put(type, ++startId);
            service.onStartCommand(intent, 0, startId);
            // Checking right after each delivery destroys a self-stopped service before the next
            // intent arrives, so that intent reaches a new instance.
            destroyStopped();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As on a device, a service the host does not bind is destroyed once it calls stopSelf() or
     * stopSelf(its latest start id); an older id is forgotten. The next intent gets a new instance,
     * and settle() waits for a destroyed IntentService's worker to end the intent in hand.
     */
    private void destroyStopped() {
        services.values().removeIf(service -> {
            ShadowService shadow = shadowOf(service);
            int id = shadow.getStopSelfId();
            // The two bound services never count as stopped here, and a service that has not
            // stopped itself stays.
            if (service instanceof AudioService || service instanceof AudioCacheService || !shadow.isStoppedBySelf()) {
                return false;
            } else if (id != 0 && id != lastStartIds.getOrDefault(service.getClass(), 0)) {
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                return false;
            } else if (service instanceof IntentService) {
                // The worker thread is read before onDestroy quits that looper, so settle can join
                // it once the current intent ends.
                workers.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
            }
            service.onDestroy();
            return true;
        });
    }

    /** Bindings are matched by intent (action and component), so each action the app binds with is named. */
    private void bind(Class<? extends Service> type, String... actions) {
        // onBind runs once, and every listed action gets that same binder.
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            // A bind whose intent differs in action or component finds no match among these.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    private static String describe(FileDescriptor descriptor, long offset) {
        try {
            // Reads the numeric descriptor from the private field, then resolves the /proc/self/fd
            // link to the file it points at. Two opens of one asset at one offset therefore
            // produce the same key.
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))) + "@" + offset;
        } catch (Exception e) {
            // If the field or the link can't be read, the key uses the descriptor's own string,
            // which is tied to this descriptor object.
            return descriptor + "@" + offset;
        }
    }
}
