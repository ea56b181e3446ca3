/*
 * Wires one AudioService instance into Robolectric so that every bindService call and start for it
 * reaches the object the tests inspect. The constructor starts StubServer and sets the media info
 * before creating the service, then registers the service's binder. run drains recorded service
 * starts in order, idling the main looper after each one, until no start is left. runUntil repeats
 * run while polling a condition.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, for the tests and the start command: the stand-in server, the
 * media info of every source, the real AudioService handed over for bindService, and the services
 * that startService recorded, run as the system would run them.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    AppHost() throws Exception {
        StubServer.start();
        // Every data source reports a 3000 ms duration and no preparation delay, so any track
        // prepares at once and can be sought within 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        this.audioService = Robolectric.buildService(AudioService.class).create().get();
        // bindService for AudioService returns this instance's binder, so screens bind the same
        // object the tests query.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audioService.onBind(new Intent()));
    }

    /** Runs every recorded service start, and the main looper, until nothing is left to do. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Started services are taken one at a time in order; starts made while one runs join the
        // queue and are run in the same loop.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // AudioService is not rebuilt: its starts go to the bound instance, always with
                // start id 1.
                this.audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // onHandleIntent is protected, so it is called through reflection; the job runs on
                // the calling thread and is finished when invoke returns.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services are built fresh for each start and receive the intent through
                // startCommand.
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Idles the main looper after each start, so the broadcasts and posts that start
            // caused are delivered before the next start runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds, for at most ten seconds (background tasks). */
    void runUntil(BooleanSupplier condition) throws Exception {
        // Checks the condition before each round, so a condition that already holds runs nothing.
        // After 1000 rounds of 10 ms it returns without failing and leaves the caller to assert.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
    }
}
