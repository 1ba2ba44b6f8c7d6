import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it, without a window: starts the MIDlet, reads and sets
 * the fields of the very classes it runs, and presses its keys.
 */
public final class Phone
{
    /**
     * Raw key codes, handed to the canvas's keyPressed and keyReleased as they are.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The MIDlet's own class loader. Classes must come through it so that reads and writes reach
     * the statics the running game uses, not a second copy from the test class path.
     */
    private static ClassLoader loader;

    private Phone()
    {
    }

    /** Starts the MIDlet on a 128x160 phone with an empty record store; extra emulator arguments go first. */
    public static void start(String... args) throws Exception
    {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        // The device size and the MIDlet class "Main" always go last, so any emulator options in
        // args come before them.
        all.addAll(Arrays.asList("--resizableDevice", "128", "160", "Main"));
        Headless.main(all.toArray(new String[0]));
        // Only set once Headless.main has returned with a MIDlet running. Until start is called,
        // type() and everything built on it fail on a null loader.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // State 0 is the sound prompt that toMenu starts from.
        waitState(0);
    }

    public static Class<?> type(String name)
    {
        try
        {
            return loader.loadClass(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Object game()
    {
        return get(type("DesertGame"), "instance");
    }

    public static Object hero()
    {
        return get(game(), "hero");
    }

    private static Field field(Object target, String name) throws NoSuchFieldException
    {
        // Walks from the class up to Object, so private fields of superclasses are found too; a
        // field in a subclass hides one of the same name above it. A Class target is searched as
        // itself, for its statics, never as java.lang.Class.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when the target is a class. */
    public static Object get(Object target, String name)
    {
        try
        {
            // A static field is read with a null receiver.
            return field(target, name).get(target instanceof Class ? null : target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value)
    {
        try
        {
            field(target, name).set(target instanceof Class ? null : target, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static int num(Object target, String name)
    {
        // Any numeric field works; a long is cut to its low 32 bits.
        return ((Number) get(target, name)).intValue();
    }

    public static String text(int index)
    {
        return ((String[]) get(type("DesertGame"), "texts"))[index];
    }

    /** Calls a method, private ones too, of an object or, when the target is a class, a static one. */
    public static Object call(Object target, String method, Object... args)
    {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
        {
            for (java.lang.reflect.Method m : c.getDeclaredMethods())
            {
                // Matches by name and argument count only. With overloads of equal count,
                // whichever getDeclaredMethods lists first is called, an order Java does not fix.
                // Boxed arguments are unboxed by invoke, e.g. an Integer key for an int parameter.
                if (m.getName().equals(method) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        m.setAccessible(true);
                        // An exception thrown inside the game arrives as InvocationTargetException
                        // and so leaves as IllegalStateException.
                        return m.invoke(target instanceof Class ? null : target, args);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    public static void hold(int key)
    {
        // Calls the handler straight away on the test thread, not through the emulator's event
        // queue.
        call(get(type("Main"), "canvas"), "keyPressed", key);
    }

    public static void release(int key)
    {
        call(get(type("Main"), "canvas"), "keyReleased", key);
    }

    /** Presses and releases a key, then gives the game two frames to take it. */
    public static void press(int key) throws InterruptedException
    {
        hold(key);
        release(key);
        Thread.sleep(200);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Each wait has its own limit of 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 20 ms, so a condition that holds for a shorter time can be missed.
            Thread.sleep(20);
        }
    }

    /** Waits for a screen to be loaded and its tile transition to end. */
    public static void waitState(int state) throws InterruptedException
    {
        // The load must have reached the same state. A transitionPhase from 0 to 30 counts as a
        // transition still running.
        waitFor("state " + state, () -> num(game(), "state") == state && num(game(), "loadMode") == state
            && (num(game(), "transitionPhase") < 0 || num(game(), "transitionPhase") > 30));
    }

    /** From the sound prompt (music off) through the splash to the main menu. */
    public static void toMenu() throws InterruptedException
    {
        // Right soft answers the sound prompt with no.
        press(RIGHT_SOFT);
        waitState(1);
        press(FIRE);
        waitState(2);
    }

    public static int heroState()
    {
        return num(type("Hero"), "state");
    }

    public static int x()
    {
        return num(type("Hero"), "screenX");
    }

    public static int y()
    {
        return num(type("Hero"), "screenY");
    }

    public static boolean textShown()
    {
        return (Boolean) get(game(), "messageShown");
    }

    /** Reads the text shown in the bottom bar down to its end with fire, which closes it. */
    public static void readText() throws InterruptedException
    {
        // Compared by identity, so the loop stops when a new text replaces this one and does not
        // read that one as well.
        Object text = get(game(), "wrappedLines");
        while (textShown() && get(game(), "wrappedLines") == text)
        {
            press(FIRE);
        }
    }

    /** Opens a level from level select, as numbered there from 0, and reads its intro. */
    public static void openLevel(int index) throws InterruptedException
    {
        // Index 0 presses nothing and opens the first entry.
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
        press(FIRE);
        waitState(3);
        waitFor("the level's intro", Phone::textShown);
        readText();
    }

    /** Starts the run-up and jumps off the cliff a moment after the jumper may. */
    public static void jump() throws InterruptedException
    {
        press(FIRE);
        // A restarted level puts the jumper at x 384, as PlayTest checks, so x below 280 means the
        // run-up is under way. A hint text also ends the wait.
        waitFor("the run-up", () -> x() < 280 || textShown());
        readText();
        Thread.sleep(100);
        press(FIRE);
    }

    /** Falls, steering towards x, until the jumper is down at y, crashes or a text comes up. */
    public static void fall(int toX, int toY) throws InterruptedException
    {
        int held = 0;
        while (y() < toY && !(Boolean) get(hero(), "crashed") && !textShown())
        {
            int key = x() < toX ? RIGHT : LEFT;
            // The key changes only when the direction flips, so it stays held between polls. At x
            // equal to toX it steers left.
            if (key != held)
            {
                if (held != 0)
                {
                    release(held);
                }
                hold(key);
                held = key;
            }
            Thread.sleep(10);
        }
        // Nothing stays held into the next step.
        if (held != 0)
        {
            release(held);
        }
    }

    public static String[] menuItems()
    {
        return (String[]) get(game(), "menuItems");
    }

    /** Waits for the main menu's sign to stop spinning and its panel to stop sliding. */
    public static void settle() throws InterruptedException
    {
        waitFor("the menu to settle", () -> num(game(), "scrollSpeed") == 0 && num(game(), "spinPhase") == 0
            && num(game(), "spinDir") == 0);
    }

    /** Spins the main menu's sign down to the item that starts with these words and picks it. */
    public static void choose(String item) throws InterruptedException
    {
        settle();
        // Matched by prefix, so "Sound" finds both "Sound on" and "Sound off".
        while (!menuItems()[num(game(), "textIndex")].startsWith(item))
        {
            press(DOWN);
            settle();
        }
        press(FIRE);
        settle();
    }

    public static String record(int index)
    {
        return (String) call(type("DesertGame"), "readRecord", index);
    }

    /** From the main menu: Play, Campaign, then the level as numbered in level select from 0. */
    public static void campaign(int level) throws InterruptedException
    {
        choose("Play");
        // Fire picks Campaign, the entry the sign then shows first.
        press(FIRE);
        openLevel(level);
    }

    /** Meets level 1's task: the rope opened low enough for a turn in the lowest part of the canyon. */
    public static void winLevel1() throws InterruptedException
    {
        jump();
        fall(30, 800);
        // Fire here opens the rope.
        fall(70, 1180);
        press(FIRE);
        waitFor("the success text", () -> textShown() && num(game(), "stage") == 4);
    }

    public static String shownText()
    {
        // Single spaces, so this equals text(n) only where the wrap broke at single spaces.
        return String.join(" ", (String[]) get(game(), "wrappedLines"));
    }

    /** Waits for the level to start again with its intro shown, and reads the intro. */
    public static void restarted() throws InterruptedException
    {
        // Hero state 4 is the wait for the run, as TutorialTest shows.
        waitFor("the level to start again", () -> heroState() == 4 && num(game(), "stage") == 1);
        readText();
    }
}
