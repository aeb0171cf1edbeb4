/*
 * Stands in for the platform around the app in Robolectric tests. Tests register bindings with
 * bindable() or startScreen() and call run() after each action. run() idles the main looper,
 * delivers started-service intents through deliver(), drains worker loopers and AsyncTasks in
 * waitForWorkers(), and destroys services that stopped themselves, repeating until a round finds
 * nothing to do. Services live in one map shared by service(), deliver() and stopAll(), and one
 * counter hands out start ids for all services. The static helpers lay out the screen's list and
 * build its menus as the platform would.
 */
package com.evretec.percussion.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does the Android system's part for the app under Robolectric: every service the app starts is
 * created and handed its intents, the screen's bindings connect with the service's own binder,
 * queued work runs (main looper, IntentService workers, AsyncTasks), and a service that stopped
 * itself is destroyed. The host's media player knows every sound as one second long.
 */
final class AndroidSystem {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The latest start id delivered to each service class, compared with the id a service stops
     * itself with.
     */
    private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    /**
     * Compared through FilterComparison, which matches action, data, type, component and
     * categories but not extras.
     */
    private final List<Intent.FilterComparison> bindOnlyIntents = new ArrayList<>();
    private final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> asyncTasks = new ArrayList<>();
    /**
     * One counter for all services, so ids are unique across them; the first delivered start gets
     * 1.
     */
    private int startId;

    AndroidSystem() {
        // The support library keeps one broadcast manager for the process: a new app gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every AsyncTask runs on the single background thread in the order it was submitted. Its
        // Future is kept so waitForWorkers can wait for it and rethrow its failure.
        ShadowPausedAsyncTask.overrideExecutor(command -> asyncTasks.add(asyncExecutor.submit(command)));
        // Every data source gets a duration of 1000 ms and no preparation delay, so preparing
        // completes with no wait.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The list's rows as the screen lays them out.
     */
    static List<View> rows(Audio155415 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create its child
        // rows. Only rows that fit this height are returned, and index i matches the adapter
        // position only while the list is at the top.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /**
     * The context menu a long press on that row opens, as the system builds it. Pick an entry with
     * {@code activity.onContextItemSelected(item)}.
     */
    static ContextMenu contextMenu(Audio155415 activity, int row) {
        try {
            // ContextMenuBuilder is a platform-internal class, so it is reached by reflection.
            // createContextMenu then asks the row and its listener to fill the menu, as a long
            // press would.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(android.content.Context.class).newInstance(activity);
            rows(activity).get(row).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The entry of that group in a context menu, or null.
     */
    static android.view.MenuItem contextItem(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The options menu as the screen builds and prepares it.
     */
    static Menu optionsMenu(Audio155415 activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Create and then prepare, in the order the platform uses, so item visibility reflects the
        // screen's state at this moment.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The running instance of that service, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Only onCreate runs here. Starts reach the service later through deliver(), and the
            // LinkedHashMap keeps the order in which services were created.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Lets a bindService with this intent connect to the service with the service's own binder.
     * Robolectric lists a bind among the started services too: a bind-only intent is not handed
     * to the service as a start.
     */
    void bindable(Intent intent, boolean bindOnly) {
        if (bindOnly) {
            bindOnlyIntents.add(new Intent.FilterComparison(intent));
        }
        Class<? extends Service> type = serviceClass(intent);
        Service service = service(type);
        ShadowApplication shadowApp = shadowOf(app);
        // onBind is called once, now, and that binder is what every later bindService with an
        // equal intent receives.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Starts the screen through create, start and resume with its bindings connected, and runs
     * what that queued.
     */
    ActivityController<Audio155415> startScreen() {
        // The bindings are registered before the activity is built, so the binds made as it starts
        // find them. The first two are bind-only. The third, for the play action, is not, so a
        // start with that intent is delivered to SoundboardService.
        bindable(new Intent("com.evretec.percussion.sounds.soundboard.action.START", null, app, SoundboardService.class), true);
        bindable(new Intent(app, AudioCacheService.class), true);
        bindable(new Intent(service(SoundboardService.class).getPlayAction(), null, app, SoundboardService.class), false);
        ActivityController<Audio155415> controller = Robolectric.buildActivity(Audio155415.class).setup();
        // setup() drives the activity to resumed. run() then handles the service starts,
        // broadcasts and tasks that this queued.
        run();
        return controller;
    }

    /**
     * Runs until nothing is left to do: the main looper's due tasks, the started services'
     * intents, the workers of IntentServices and the AsyncTasks.
     */
    void run() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Capped at 500 rounds, so an app that keeps posting new work fails the test instead of
        // hanging it.
        for (int round = 0; round < 500; round++) {
            mainLooper.idle();
            boolean started = false;
            Intent intent;
            // getNextStartedService removes each intent as it is read, so no start is delivered
            // twice.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                started = true;
            }
            // Worker threads and AsyncTasks finish inside the round. Any results they post to the
            // main looper are picked up by the next round's idle().
            waitForWorkers();
            destroyStoppedServices();
            // A round that delivered any intent always runs another round, because handling it may
            // have queued more work.
            if (!started && mainLooper.isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("the app kept queuing work");
    }

    /**
     * Destroys every service still running, as the system does when the app's process ends.
     */
    void stopAll() {
        run();
        // Destroyed in creation order over a copy of the map's values, after a run() so queued
        // work finishes first. The final run() executes what onDestroy posted.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            controller.destroy();
        }
        services.clear();
        run();
    }

    private void deliver(Intent intent) {
        // Bind-only intents are recorded among the started services too, so they are dropped here
        // instead of being handed to onStartCommand.
        if (bindOnlyIntents.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        Class<? extends Service> type = serviceClass(intent);
        Service service = service(type);
        // The id is stored before onStartCommand, so a stopSelf(id) made during that call can be
        // matched by destroyStoppedServices.
        int id = ++startId;
        lastStartIds.put(type, id);
        service.onStartCommand(intent, 0, id);
    }

    private void waitForWorkers() {
        // Up to 100 rounds. Each round runs every live background looper, for example an
        // IntentService's worker, then waits for the AsyncTasks submitted so far. It returns on
        // the first round that had no AsyncTasks waiting.
        for (int round = 0; round < 100; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // The looper quit while it was being idled.
                    }
                }
            }
            // Only the tasks listed now are waited for. Any task submitted while waiting stays in
            // asyncTasks for the next round.
            List<Future<?>> pending = new ArrayList<>(asyncTasks);
            asyncTasks.removeAll(pending);
            for (Future<?> task : pending) {
                try {
                    task.get();
                } catch (Exception e) {
                    // A failure inside an AsyncTask's background work is rethrown here, so it
                    // fails the test.
                    throw new IllegalStateException(e);
                }
            }
            if (pending.isEmpty()) {
                return;
            }
        }
    }

    /**
     * A service that stopped itself with its last start id (or with no id) is destroyed.
     */
    private void destroyStoppedServices() {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer lastId = lastStartIds.get(entry.getKey());
            // This follows the platform rule for stopSelf(id): with starts 4 and 5 delivered,
            // stopSelf(4) keeps the service running, while stopSelf(5) or a plain stopSelf()
            // destroys it. A service that was only bound has no lastId and is never destroyed
            // here.
            if (shadow.isStoppedBySelf() && lastId != null
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastId)) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
                lastStartIds.remove(entry.getKey());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit intent: the service class is loaded by the name in its component.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
