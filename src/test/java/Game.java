import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM, and drives it by key presses on
 * the host's event thread.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Kept once set, so start launches the host only once per JVM.
     */
    static GameScreen screen;

    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    // the game states in the order they were seen, from the start
    static final StringBuffer states = new StringBuffer();

    /**
     * Starts the MIDlet once per JVM and waits for its main menu.
     */
    static GameScreen start(String... hostArgs) {
        if (screen != null)
            return screen;
        // Everything written to System.err lands in errors, which the tests expect to stay empty.
        System.setErr(new PrintStream(errors, true));
        // Two host flags first, the host's own arguments next, and the MIDlet class last.
        String[] args = new String[hostArgs.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(hostArgs, 0, args, 2, hostArgs.length);
        args[args.length - 1] = "Main";
        Headless.main(args);
        waitFor(() -> Main.main != null && Display.getDisplay(Main.main).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(Main.main).getCurrent();
        set(screen, "frameDelay", (byte) 10);
        Thread watcher = new Thread(() -> {
            // -100 is no game state, so the first state seen is always recorded.
            int last = -100;
            // the loading screen may last a few milliseconds: watch closely, up to the menu
            while (last != 3) {
                if (GameScreen.gameState != last)
                    states.append(last = GameScreen.gameState).append(' ');
                // Yields instead of sleeping, so a state lasting a few milliseconds is still seen.
                Thread.yield();
            }
        });
        // A daemon, so the JVM can still exit if state 3 is never seen.
        watcher.setDaemon(true);
        watcher.start();
        // the cover, once its press-a-key line has blinked
        waitFor(() -> GameScreen.gameState == 13 && (Boolean) get(screen, "blinkOn"));
        key(FIRE);
        waitFor(() -> GameScreen.gameState == 3);
        return screen;
    }

    static void key(int code) {
        onEventThread(() -> screen.keyPressed(code));
    }

    /**
     * Runs the action on the host's event thread, between two paints, as keys run.
     */
    static void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(Main.main).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable ex) {
                thrown[0] = ex;
            } finally {
                done.countDown();
            }
        });
        try {
            // Fails after 10 seconds instead of hanging when the event thread is stuck.
            if (!done.await(10, TimeUnit.SECONDS))
                fail("the event thread did not run it");
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        // Errors such as failed assertions are rethrown as they are, so JUnit reports them as
        // failures.
        if (thrown[0] instanceof Error)
            throw (Error) thrown[0];
        if (thrown[0] != null)
            throw new RuntimeException(thrown[0]);
    }

    /**
     * Loads the plan as the next plan loads, reads its story page and plays its scene up to the
     * first ally's menu.
     */
    static GameScreen battle(int plan) {
        start();
        onEventThread(() -> {
            screen.plan = (byte) plan;
            // Byte arguments, since call passes them to invoke and the method's parameters must
            // accept them.
            call("startLoading", (byte) 2, (byte) 4);
        });
        waitFor(() -> {
            // Each poll also plays one frame, so the story moves on while the test waits.
            play(false);
            return GameScreen.gameState == 2 && GameScreen.screenMode == 4 && !GameScreen.scriptRunning
                    && screen.turnState == 0;
        });
        return screen;
    }

    static void keys(int... codes) {
        for (int code : codes)
            key(code);
    }

    /**
     * Waits until the game thread has run n more frames.
     */
    static void frames(int n) {
        // The target counts from the frame counter now.
        int end = UiUtil.counter + n;
        waitFor(() -> UiUtil.counter >= end);
    }

    static void waitFor(BooleanSupplier condition) {
        // 60 seconds at most, then the failure reports the game's state and the errors so far.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out in " + state() + ", errors: " + errors);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * One frame of play as a reader plays the story: fire for each story page, dialog line and
     * stage clear, down for the next page of a long line, and the skip (0 four times) for a
     * battle.
     */
    static void play(boolean skipBattles) {
        int state = GameScreen.gameState;
        if (state == 4 || state == 6 || state == 12) {
            key(FIRE);
        } else if (state == 2 && GameScreen.screenMode == 3 && (Boolean) get(screen, "textActive")) {
            key(screen.textDone ? FIRE : DOWN);
        } else if (skipBattles && state == 2 && GameScreen.screenMode == 4 && !GameScreen.scriptRunning
                && screen.turnState == 0) {
            // The character '0' is key code 48.
            keys('0', '0', '0', '0');
        }
        frames(1);
    }

    /**
     * The screen as the game paints it now.
     */
    static int[] paint() {
        // The 176 by 220 screen the game paints.
        int[] pixels = new int[176 * 220];
        onEventThread(() -> {
            Image image = Image.createImage(176, 220);
            screen.paint(image.getGraphics());
            image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        });
        return pixels;
    }

    static String state() {
        return "game state " + GameScreen.gameState + ", screen mode " + GameScreen.screenMode + ", turn state "
                + (screen == null ? -1 : screen.turnState) + ", scene " + (GameScreen.nextScene - 1) + " command "
                + (screen == null ? -1 : screen.currentCommand) + (GameScreen.scriptRunning ? " running" : "") + (screen != null && screen.board != null ? " scrolling " + screen.board.scrolling + " " + screen.board.offsetX + "," + screen.board.offsetY : "") + " text " + get(screen, "textActive") + " " + (screen == null ? false : screen.textDone) + " page " + get(screen, "textPage") + "/" + get(screen, "textPageCount");
    }

    static Object get(Object target, String name) {
        try {
            // Only fields declared by GameScreen itself, not inherited ones.
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static Object call(String name, Object... args) {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            // The first method with the name and argument count wins, so overloads with equal
            // counts cannot be told apart.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(screen, args);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
