import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts HPMIDlet in MicroEmulator (Headless) inside the test JVM, presses keys through the canvas
 * as the host does, and reads GameScreen's public statics through the MIDlet's class loader.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

    MIDlet midlet;
    volatile Class<?> game;

    /** Starts the MIDlet; a fresh start first removes the record stores of earlier runs. */
    void start(boolean fresh) throws Exception {
        if (fresh) {
            delete(STORES);
        }
        Headless.main(new String[] {"--rms", "file", "HPMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        waitFor("the canvas", () -> get("instance") != null, 5000);
    }

    /** Starts the MIDlet and skips both splashes with keys until the main menu shows. */
    void startToMenu(boolean fresh) throws Exception {
        start(fresh);
        waitFor("the main menu", () -> {
            tap('5');
            return num("state") == 2;
        }, 8000);
        settle();
    }

    /** What a watcher thread saw: "screen/subState" pairs and "units N" counts, sampled every 10 ms. */
    final java.util.Set<String> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
    volatile boolean watching;

    void watch() {
        watching = true;
        Thread t = new Thread(() -> {
            while (watching) {
                if (game != null) {
                    seen.add(num("screenState") + "/" + num("subState"));
                    seen.add("units " + num("unitCount"));
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** True when the watcher saw the screen state, with any sub-state. */
    boolean saw(int screenState) {
        return seen.stream().anyMatch(k -> k.startsWith(screenState + "/"));
    }

    @After
    public void stop() throws Exception {
        watching = false;
        if (game != null && num("state") != 5) {
            set("hidden", false);
            set("state", (byte) 5);
            Thread.sleep(300);
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    Object get(String name) {
        try {
            return game.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean flag(String name) {
        return (Boolean) get(name);
    }

    int at(String name, int... index) {
        Object o = get(name);
        for (int i : index) {
            o = Array.get(o, i);
        }
        return ((Number) o).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getField(name);
        f.set(null, value);
    }

    void key(String method, int code) {
        try {
            Object canvas = get("instance");
            canvas.getClass().getMethod(method, int.class).invoke(canvas, code);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A short press: pressed and released at once, which the game sees for one update. */
    void tap(int code) {
        key("keyPressed", code);
        key("keyReleased", code);
        frames(2);
    }

    /** Holds a key down for the given time. */
    void hold(int code, int millis) throws InterruptedException {
        key("keyPressed", code);
        Thread.sleep(millis);
        key("keyReleased", code);
        frames(2);
    }

    static void frames(int n) {
        try {
            Thread.sleep(140L * n);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the current frame finish so a state just reached has been drawn. */
    void settle() {
        frames(2);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A field of a unit's state (see GameScreen.unitStates). */
    int unit(int index, int field) {
        return at("unitStates", index, field);
    }

    boolean inMessage() {
        return num("state") == 4 && (num("screenState") == 1 || num("screenState") == 2);
    }

    /** Pages on through messages with the left soft key until play runs (screenState 0). */
    void playOn() {
        waitFor("play", () -> {
            if (inMessage()) {
                tap(SOFT_LEFT);
            }
            return num("state") == 4 && num("screenState") == 0;
        }, 15000);
        settle();
    }

    /** Starts a new game from the main menu and pages through the opening until play runs. */
    void newGame(boolean fresh) throws Exception {
        startToMenu(fresh);
        tap(SOFT_LEFT);
        playOn();
    }

    /**
     * Holds a direction key until the selected unit's coordinate (4 x, 5 y) passes the target or
     * stops moving; messages on the way are paged on.
     */
    void walk(int key, int field, int target) throws InterruptedException {
        int sign = key == RIGHT || key == DOWN || key == '6' || key == '8' ? 1 : -1;
        int last = Integer.MIN_VALUE;
        int still = 0;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            int pos = unit(num("selected"), field);
            if ((pos - target) * sign >= 0 || still > 4 || num("state") != 4) {
                break;
            }
            if (inMessage()) {
                key("keyReleased", key);
                tap(SOFT_LEFT);
                continue;
            }
            key("keyPressed", key);
            frames(1);
            still = pos == last ? still + 1 : 0;
            last = pos;
        }
        key("keyReleased", key);
        frames(2);
    }

    static final int DOOR_CELL = 5 * 64 + 45, DOORWAY = 5, DOOR = 3;

    /** From a new game, round level 1's guard along the top of the hall into the door room. */
    void toDoorRoom() throws Exception {
        newGame(true);
        walk(RIGHT, 4, 200);
        walk(UP, 5, 4);
        walk(RIGHT, 4, 517);
        walk(DOWN, 5, 60);
        walk(RIGHT, 4, 520);
        waitFor("the door room", () -> num("hitRoom") == 4, 2000);
    }

    /** Opens the door and walks through it into the second hall. */
    void throughTheDoor() throws Exception {
        tap('5');
        waitFor("the door to open", () -> at("mapCells", DOOR_CELL) == DOORWAY, 6000);
        walk(RIGHT, 4, 577);
        playOn();
    }

    /** Plays level 1 to its end and into level 2. */
    void toLevelTwo() throws Exception {
        toDoorRoom();
        throughTheDoor();
        walk(RIGHT, 4, 600);
        waitFor("the scene to end", () -> num("screenState") == 0 && num("markers") == 2, 15000);
        walk(RIGHT, 4, 720);
        waitFor("level 2", () -> num("levelId") == 2, 30000);
        playOn();
    }

    boolean hasSprite(int kind) {
        for (int i = 0; i < 10; i++) {
            if (at("spriteKinds", i) == kind) {
                return true;
            }
        }
        return false;
    }

    static final int[][] ZONES = {{0, -1728}, {1728, 0}, {0, 1728}, {-1728, 0}};
    boolean hintShown;

    /** True when the timing cursor is within 6 px of a box's centre. */
    boolean onABox() {
        for (int[] z : ZONES) {
            if (Math.hypot(num("deltaX") - z[0], num("deltaY") - z[1]) < 384) {
                return true;
            }
        }
        return false;
    }

    /** Presses 5 as a player would while the timing cursor runs: on a box's centre, or never. */
    void timing(boolean hit) {
        if (hit && onABox() && num("timer") <= 0) {
            key("keyPressed", '5');
            key("keyReleased", '5');
        }
    }

    /** Plays a battle by keys, picking `move` each round, until play returns or the game is over. */
    void battle(int move, boolean hit) {
        waitFor("the battle's end", () -> {
            int state = num("screenState");
            if (inMessage()) {
                hintShown |= num("titleIndex") == 5;
                tap(SOFT_LEFT);
            } else if (state == 30) {
                tap((at("effectState", num("panelEffect")) >> 8) == move ? '5' : DOWN);
            } else if (state == 11 && hit) {
                tap('5');
            } else if (state == 9) {
                timing(hit);
            }
            return state == 0 || state == 28 || state == 29;
        }, 120000);
    }

    /** True when the static `menu` is the same array as the named menu. */
    boolean menuIs(String name) {
        return get("menu") == get(name);
    }
}
