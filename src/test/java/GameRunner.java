import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.TestClass;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The project's one test helper. As a JUnit runner it starts MicroEmulator in this JVM the way the
 * README starts the game (large device, the JAD's properties, main.Midlet), which ends at the
 * licence splash, and runs the test class inside the MIDlet's class loader, beside the game.
 * passSplash() then puts StoryScreen's static state into what a passed splash leaves and does what
 * StoryScreen.stopApp does; that game runs once per test JVM, so a test class's methods run in name
 * order on one game. press and release hand keys to the current screen as the device does.
 */
public class GameRunner extends BlockJUnit4ClassRunner {

    private static ClassLoader midletLoader;
    private static MIDlet passed;
    private static final Map<Class<?>, Class<?>> ORIGINALS = new HashMap<Class<?>, Class<?>>();

    public GameRunner(Class<?> testClass) throws InitializationError {
        super(inMidletLoader(testClass));
    }

    private static Class<?> inMidletLoader(Class<?> testClass) throws InitializationError {
        try {
            if (midletLoader == null) {
                Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader", "strict",
                        "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                        "--propertiesjad", "city-story.jad", "main.Midlet"});
                midletLoader = MIDletResourceLoader.classLoader;
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(Assert.class);
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(GameRunner.class);
            }
            Class<?> inLoader = midletLoader.loadClass(testClass.getName());
            ORIGINALS.put(inLoader, testClass);
            return inLoader;
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** The MIDlet loader's rewrite drops annotations: the @Test methods are read off the test class. */
    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        Class<?> inLoader = getTestClass().getJavaClass();
        for (FrameworkMethod method : new TestClass(ORIGINALS.get(inLoader)).getAnnotatedMethods(Test.class)) {
            try {
                methods.add(new FrameworkMethod(inLoader.getMethod(method.getName())));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        Collections.sort(methods, new Comparator<FrameworkMethod>() {
            public int compare(FrameworkMethod a, FrameworkMethod b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return methods;
    }

    /**
     * A fresh main.Midlet in its own MIDlet context, with StoryScreen's static state as a passed
     * splash leaves it (enabled, its strings, the elapsed splash time and the check constants made
     * consistent), then started as StoryScreen.stopApp starts it. The game's classes are reached
     * through the MIDlet loader, since this class itself is loaded outside it.
     */
    public static synchronized MIDlet passSplash() throws Exception {
        if (passed != null) {
            return passed;
        }
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet midlet = (MIDlet) midletLoader.loadClass("main.Midlet").newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        Class<?> storyScreen = midletLoader.loadClass("unnamed.StoryScreen");
        Method hash = storyScreen.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        String[] strings = new String[20];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "passed" + i;
        }
        long elapsed = 2048L;
        set(storyScreen, "strings", strings);
        set(storyScreen, "elapsed", Long.valueOf(elapsed));
        set(storyScreen, "checkConst10", Integer.valueOf((int) (((Integer) hash.invoke(null, strings[10])).intValue() - elapsed)));
        set(storyScreen, "checkConst15", Long.valueOf(((Integer) hash.invoke(null, strings[15])).intValue() - elapsed));
        set(storyScreen, "midlet", midlet);
        set(storyScreen, "enabled", Integer.valueOf(1));
        midlet.getClass().getMethod("registerApp").invoke(midlet);
        midlet.getClass().getMethod("resumeGame").invoke(midlet);
        passed = midlet;
        return midlet;
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(passed).getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(passed).getDisplayAccess().keyReleased(keyCode);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
