package phone;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs one MIDlet in MicroEmulator's Headless with the device profile of
 * stubs/phone (240x320, soft keys -21 and -22), presses its keys and reads the canvases' static
 * state. Each test class runs in a JVM of its own, so one MIDlet is started per class.
 */
public final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet; extra arguments (such as --propertiesjad FILE) go before its name. */
    public static void start(String midlet, String... extra) {
        final String[] args = new String[4 + extra.length + 1];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "--device";
        args[3] = "phone/device.xml";
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = midlet;
        Thread host = new Thread(() -> Headless.main(args), "headless");
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 20000);
    }

    public static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    private static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    /** One press and release of a key, with time for the game loop to read it. */
    public static void press(int code) {
        // The display is held across the press: a key that ends the MIDlet clears it.
        DisplayAccess display = display();
        display.keyPressed(code);
        pause(120);
        display.keyReleased(code);
        pause(150);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            pause(50);
        }
    }

    /** Reads a static field, private or not. */
    public static Object get(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Class<?> type, String name) {
        return ((Number) get(type, name)).intValue();
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
