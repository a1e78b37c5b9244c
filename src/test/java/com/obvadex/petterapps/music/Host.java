package com.obvadex.petterapps.music;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the start command and the tests: creates the bound services and
 * hands over their binders, delivers started services' intents, and launches the launcher
 * activity through the launcher intent.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache;
    final ServiceController<AudioService> player;
    private static final String START = "com.obvadex.petterapps.music.audio.action.START";
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private int startId;

    Host() {
        // The support library's singleton outlives a test: each test gets its own receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device: external storage mounted, and a player for which every source plays two seconds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(new Intent(app, AudioCacheService.class), cache.get());
        player = Robolectric.buildService(AudioService.class).create();
        bind(new Intent(START, null, app, AudioService.class), player.get());
        bind(new Intent(player.get().getPlayAction(), null, app, AudioService.class), player.get());
    }

    private void bind(final Intent intent, final Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        final ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();
        settle();
        return controller;
    }

    /**
     * Runs what is due on the main looper and delivers every started service's intent: to the
     * bound instances, to the running instance of any other service, or to a new one.
     */
    void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    void deliver(final Intent intent) {
        final String name = intent.getComponent().getClassName();
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                || START.equals(intent.getAction())) {
            // Robolectric records the binds among the started services; they are bound already.
            return;
        }
        if (name.equals(AudioService.class.getName())) {
            player.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            // As on a device, a started service that has not stopped itself gets the next intent.
            ServiceController<? extends Service> controller = started.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Settles until the condition holds, for work on other threads; fails after ten seconds.
     */
    void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            settle();
        }
    }
}
