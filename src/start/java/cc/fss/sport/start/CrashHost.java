package cc.fss.sport.start;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Host steps of the start command's calls file for this area (see AppHarness).
 *
 * <p>{"host":"mainMessage","blockMs":2500}: one main-thread message that keeps the main thread busy
 * for blockMs. Robolectric runs main-looper messages without Looper.loop(), so this step does the
 * loop's part: it calls the main Looper's message-logging Printer before and after the message, as
 * Looper.loop() does on a device. The busy time advances the simulated clock in 100 ms steps, each
 * with a short real pause so background threads (the app's stack sampler) run meanwhile.
 */
final class CrashHost {
    private CrashHost() {}

    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        if ("mainMessage".equals(step.getString("host"))) {
            dispatchMainMessage(h, step.getLong("blockMs"));
            return true;
        }
        return false;
    }

    private static void dispatchMainMessage(AppHarness h, long blockMs) throws Exception {
        Looper main = Looper.getMainLooper();
        // Looper's private mLogging holds the Printer set with setMessageLogging, read by
        // reflection.
        Field logging = Looper.class.getDeclaredField("mLogging");
        logging.setAccessible(true);
        // the app installs its Printer once the settings have arrived (asynchronously): wait for it
        long end = System.currentTimeMillis() + 5_000;
        // Gives up after 5 s of real time; the message then runs with no Printer and nothing is
        // logged.
        while (logging.get(main) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            h.pump();
        }
        Handler handler = new Handler(main);
        Runnable message = () -> busy(blockMs);
        handler.post(() -> {
            // Read when the message runs, not when it is posted, as Looper.loop() reads it for
            // each message.
            Printer printer = (Printer) get(logging, main);
            if (printer != null) {
                printer.println(">>>>> Dispatching to " + handler + " " + message + ": 0");
            }
            message.run();
            if (printer != null) {
                printer.println("<<<<< Finished to " + handler + " " + message);
            }
        });
        h.pump();
    }

    private static void busy(long blockMs) {
        // Example: blockMs 250 sleeps 100, 100 and 50 ms of simulated time, each followed by a 20
        // ms real pause.
        for (long done = 0; done < blockMs; done += 100) {
            SystemClock.sleep(Math.min(100, blockMs - done));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and ends the busy period early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Turns the checked exception into an unchecked one so it can be used inside the lambda.
     */
    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
