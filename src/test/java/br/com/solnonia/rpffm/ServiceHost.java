package br.com.solnonia.rpffm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for Servico, which Robolectric leaves out: the service is created once, its
 * binder goes to bindService, and each started intent reaches onStartCommand on the main looper,
 * copied when sent, as Android parcels it. robolectric.properties registers it for the start and
 * every test.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    /**
     * Static, so one Servico is shared by every caller until stop() clears it, and the next
     * service() then creates a fresh one.
     */
    private static ServiceController<Servico> controller;
    /**
     * Never reset, so start ids keep rising across services; each delivery still gets a new one.
     */
    private static int startId;

    /** The running Servico, created on first use. */
    static Servico service() {
        if (controller == null) {
            controller = Robolectric.buildService(Servico.class).create();
        }
        return controller.get();
    }

    /** Servico's player, a static field that the app does not expose. */
    static ExoPlayer player() {
        return ReflectionHelpers.getStaticField(Servico.class, "player");
    }

    /** Destroys the service, as the end of the process would; each test ends with it. */
    static void stop() {
        if (controller != null) {
            controller.destroy();
        }
        controller = null;
    }

    /** Lets the app run for about that long: the main looper's clock moves with the wall clock. */
    static void run(long millis) throws InterruptedException {
        // The looper is idled and the thread sleeps in 50 ms steps, so looper time and wall time
        // advance together for the player's own threads; run(1000) makes about 20 steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the app until the condition holds, for 15 s at most; returns the condition. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // 150 tries of 100 ms give the 15 s limit.
        for (int tries = 0; tries < 150 && !condition.getAsBoolean(); tries++) {
            run(100);
        }
        // Checked again so a condition that became true during the last run still counts.
        return condition.getAsBoolean();
    }

    private static boolean isServico(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(Servico.class.getName());
    }

    private static ComponentName deliver(Intent intent, ComponentName name) {
        if (isServico(intent)) {
            // A copy, so changes the sender makes afterwards never reach the service.
            Intent sent = new Intent(intent);
            // Posted rather than called, so callers must idle the main looper before the command
            // takes effect.
            new Handler(Looper.getMainLooper()).post(() -> service().onStartCommand(sent, 0, ++startId));
        }
        return name;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // super still records the start, so Robolectric's own queries see it.
        return deliver(intent, super.startService(intent));
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return deliver(intent, super.startForegroundService(intent));
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (isServico(intent)) {
            // The binder has to be registered before super.bindService, which hands it to the
            // connection, and it comes from the one shared service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), service().onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }
}
