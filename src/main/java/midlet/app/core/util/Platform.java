package midlet.app.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The program's link to the phone: screen size, views, images, sounds, settings and records.
 * Properties come from the resource /app.properties; settings are kept in the record store
 * "settings" so that they outlast the program.
 */
public final class Platform {

    public static int screenWidth;
    public static int screenHeight;
    /** Height of a full-screen canvas. */
    public static int canvasHeight;

    private static MIDlet midlet;
    private static Displayable currentView;
    private static final Random random = new Random();
    private static final Hashtable properties = new Hashtable();
    private static Hashtable settings;
    private static Player player;

    private Platform() {
    }

    /** Reads the screen size from a full-screen canvas and the properties from the jar. */
    public static void init(MIDlet owner) {
        midlet = owner;
        // View sets full-screen mode, so the probe reports the size of a full-screen canvas.
        View probe = new View() {
            protected void paint(Graphics g) {
            }
        };
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
        canvasHeight = probe.getHeight();
        // Decoded in the platform default encoding. A missing resource reads as no bytes, which
        // gives no properties.
        String text = new String(readResource("/app.properties"));
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops a trailing '\r', so files with CRLF line ends parse the same.
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            // Lines without '=', with an empty key, or starting with '#' are skipped. For example,
            // "view.gameover = app.game.GameOverView" stores the key view.gameover.
            if (eq > 0 && !line.startsWith("#")) {
                properties.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            start = end + 1;
        }
    }

    private static byte[] readResource(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = Platform.class.getResourceAsStream(name);
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    public static String getProperty(String key) {
        return (String) properties.get(key);
    }

    public static int random(int n) {
        // Answers 0 to n - 1; n must be positive, or nextInt throws.
        return random.nextInt(n);
    }

    /** Blinks on and off every 300 ms. */
    public static boolean isBlinkOn() {
        // Between 0 and 299 ms it is on, between 300 and 599 it is off; at 650 ms, 650 / 300 = 2,
        // so it is on again.
        return System.currentTimeMillis() / 300 % 2 == 0;
    }

    /** The image, or null where it cannot be had. The flag is not used here. */
    public static Image loadImage(String name, boolean flag) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Plays the sound resource that the property key names; a phone without audio stays silent. */
    public static void playSound(String key) {
        try {
            if (player != null) {
                // Only one sound plays at a time: the previous player is closed first.
                player.close();
            }
            // Throwable is caught so that a missing property, a missing resource or a phone
            // without the media API all end in silence.
            player = Manager.createPlayer(Platform.class.getResourceAsStream(getProperty(key)), "audio/x-wav");
            player.start();
        } catch (Throwable e) {
        }
    }

    public static String getSetting(String name, String defaultValue) {
        // Settings are read from the record store on first use and then kept in memory.
        String value = (String) loadSettings().get(name);
        return value != null ? value : defaultValue;
    }

    /** Changes a setting; with save set, all settings are written to the record store. */
    public static void setSetting(String name, String value, boolean save) {
        loadSettings().put(name, value);
        // Without save, the change lives only in memory until a later saving call writes all the
        // settings.
        if (save) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    // Stored as key and value pairs, which loadSettings reads back until the data
                    // runs out.
                    out.writeUTF(key);
                    out.writeUTF((String) settings.get(key));
                }
                saveRecord("settings", bytes.toByteArray());
            } catch (Exception e) {
            }
        }
    }

    private static Hashtable loadSettings() {
        if (settings == null) {
            settings = new Hashtable();
            byte[] data = loadRecord("settings");
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // If the record is cut short, the pairs read before the failure are kept.
                    while (in.available() > 0) {
                        settings.put(in.readUTF(), in.readUTF());
                    }
                } catch (Exception e) {
                }
            }
        }
        return settings;
    }

    /** Keeps the bytes as the one record of the record store of that name. */
    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // In a new store the first record added gets ID 1, which setRecord then overwrites, so
            // the store holds one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The record saveRecord kept under that name, or null. */
    public static byte[] loadRecord(String name) {
        try {
            // The store is not created here; a missing store or record throws and answers null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** A new view of the class that the property key names, or null. The mode is not used here. */
    public static Displayable getView(String key, int mode) {
        try {
            // The named class needs a public constructor with no arguments.
            return (Displayable) Class.forName(getProperty(key)).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static void showView(Displayable view) {
        // The view is recorded before it is shown. Game loops compare against this value, not
        // against what Display reports, so a view shown by other means leaves it unchanged.
        currentView = view;
        Display.getDisplay(midlet).setCurrent(view);
    }

    public static Displayable getCurrentView() {
        return currentView;
    }

    /** Ends the program. */
    public static void exit() {
        // notifyDestroyed does not call destroyApp, so anything to save must be saved before this.
        midlet.notifyDestroyed();
    }
}
