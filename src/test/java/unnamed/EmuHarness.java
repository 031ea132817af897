package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a MIDlet in MicroEmulator's headless device inside the test JVM, as its Headless start
 * does, with the MIDlet loaded by the system class loader so tests reach the game's classes.
 */
public final class EmuHarness {
    /** The URLs the MIDlet asked the phone to open, and what the phone answers. */
    public final List<String> platformRequests = new ArrayList<String>();
    public boolean platformAnswer;
    private final J2SEInputMethod input = new J2SEInputMethod();
    private final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent screen = new NoUiDisplayComponent();
        private final DeviceDisplay display = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return platformAnswer;
        }
    };

    /** Starts the MIDlet on a 240x320 screen; rms is "memory" or "file". */
    public static EmuHarness start(String midletClass, String rms) {
        System.setProperty("java.awt.headless", "true");
        EmuHarness h = new EmuHarness();
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", rms, "--appclassloader", "system",
                "--device", DeviceImpl.DEFAULT_LOCATION, "--resizableDevice", "240", "320", midletClass));
        Common emulator = new Common(h.context);
        emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        h.sync();
        h.sync();
        return h;
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits until the emulator's event thread has handled everything queued before. */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A touch at canvas coordinates, through the emulator's pointer path. */
    public void tap(int x, int y) {
        input.pointerPressed(x, y);
        sync();
    }

    public void untap(int x, int y) {
        input.pointerReleased(x, y);
        sync();
    }

    /** Saves the screen as the player sees it to target/screens/NAME.png. */
    public void saveScreenshot(String name) throws Exception {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        d.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    /** As if the user closed the application. */
    public void destroy() {
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.notifyDestroyed();
        }
    }
}
