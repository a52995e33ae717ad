/*
 * Draws a sound options screen and plays sound resources through the Mobile Media API, sharing
 * static state with LocalizedApp. The first paint loads the "sound" text parts, checks whether the
 * device lists audio/midi, and starts soundState from that result, so sound starts on only where
 * MIDI is supported. Key input then flips soundState, and playLooped and playOnce do nothing
 * unless it is 1. At most one Player is held: each new sound releases the previous one, then
 * builds a player from the first resource variant that exists.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    private static String currentSound;
    private static byte[][] soundData;
    private static Player player = null;
    /**
     * Index 0 is the title; 1 and 2 are the two choices, drawn at y 140 and 180.
     */
    public static String[] soundMenuLabels = {"声音选项", "开启音乐", "声音关闭"};
    public static int midiSupported = 0;
    /**
     * -1 means not yet set up; after the first paint it holds 0 or 1.
     */
    public static int soundState = -1;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image arrowImage = null;
    public static Image fireImage = null;
    public static boolean soundMuted = false;

    public static void paint(Graphics g) {
        try {
            // Images load only once, on the first paint; a failed load is only printed.
            if (arrowImage == null) {
                arrowImage = Image.createImage("/images/arrow.png");
                fireImage = Image.createImage("/images/fire.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalizedApp.setFont(0);
        // Order matters here: soundData must be set before detectMidiSupport edits its last
        // entries, and resetting the keys keeps a press left over from the previous screen from
        // flipping the setting at once.
        if (soundState < 0) {
            soundData = LocalizedApp.splitTextParts("sound");
            detectMidiSupport();
            soundState = midiSupported;
            LocalizedApp.resetKeys();
        }
        switch (LocalizedApp.keyState) {
            case 1:
            case 4:
            case 2:
            case 8:
                LocalizedApp.resetKeys();
                // Any of key states 1, 2, 4 or 8 toggles between 1 and 0, e.g. 1 becomes 0.
                soundState = 1 - soundState;
                break;
            case 16:
                LocalizedApp.resetKeys();
                // Leaving the screen returns before anything is drawn.
                LocalizedApp.showGame();
                return;
            default:
                break;
        }
        // Clears the full 240 by 320 area to black, then draws white text centred on x 120.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(soundMenuLabels[0], 120, 60, Graphics.TOP | Graphics.HCENTER);
        g.drawString(soundMenuLabels[1], 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.drawString(soundMenuLabels[2], 120, 180, Graphics.TOP | Graphics.HCENTER);
        // The arrow marks the chosen option: music on (1) or sound off (0).
        g.drawImage(arrowImage, 60, soundState == 1 ? 140 : 180, Graphics.TOP | Graphics.LEFT);
        g.drawImage(fireImage, 120, 280, Graphics.TOP | Graphics.HCENTER);
    }

    // Tries the AMR, WAV, MID and MIDI variants of the resource in that order.
    private static Player createPlayer(String soundName) {
        // Asks for garbage collection before a new player allocates memory.
        System.gc();
        String path = new StringBuffer("/").append(soundName).toString();
        try {
            // Each attempt catches its own exception, so a failure falls through to the next
            // format. Only a .midi resource gets endless looping here, and null comes back when no
            // .midi exists either.
            if (LocalizedApp.resourceExists(path + ".amr")) {
                return Manager.createPlayer(LocalizedApp.instance.getClass()
                        .getResourceAsStream(path + ".amr"), "audio/amr");
            }
        } catch (Exception e) {
        }
        try {
            if (LocalizedApp.resourceExists(path + ".wav")) {
                return Manager.createPlayer(LocalizedApp.instance.getClass()
                        .getResourceAsStream(path + ".wav"), "audio/x-wav");
            }
        } catch (Exception e) {
        }
        try {
            if (LocalizedApp.resourceExists(path + ".mid")) {
                return Manager.createPlayer(LocalizedApp.instance.getClass()
                        .getResourceAsStream(path + ".mid"), "audio/midi");
            }
        } catch (Exception e) {
        }
        try {
            if (!LocalizedApp.resourceExists(path + ".midi")) {
                return null;
            }
            Player midiPlayer = Manager.createPlayer(LocalizedApp.instance.getClass()
                    .getResourceAsStream(path + ".midi"), "audio/midi");
            midiPlayer.setLoopCount(-1);
            return midiPlayer;
        } catch (Exception e) {
            return null;
        }
    }

    public static void playLooped(String soundName) {
        if (soundState == 1) {
            try {
                // Releases any previous player first so that only one is held.
                stop();
                player = createPlayer(soundName);
                // The player is realized before its loop count and media time are set; a loop
                // count of -1 repeats without end.
                player.realize();
                player.setLoopCount(-1);
                try {
                    // A failed rewind is ignored so that start still runs.
                    player.setMediaTime(0L);
                } catch (Exception e) {
                }
                player.start();
                // currentSound is set only after start succeeds, so a failed attempt keeps the
                // previous name.
                currentSound = soundName;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void playOnce(String soundName) {
        if (soundState == 1) {
            try {
                stop();
                player = createPlayer(soundName);
                player.realize();
                // A loop count of 1 plays the sound a single time.
                player.setLoopCount(1);
                try {
                    player.setMediaTime(0L);
                } catch (Exception e) {
                }
                player.start();
                currentSound = soundName;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                // player is cleared below even if releasing it throws.
                player.deallocate();
                player.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            player = null;
        }
    }

    public static boolean isPlaying(String soundName) {
        // Compares against the last sound that started successfully; stop does not clear that
        // name, so the result stays true after stopping.
        return currentSound != null && currentSound.compareTo(soundName) == 0;
    }

    private static void detectMidiSupport() {
        String phoneModel = System.getProperty("microedition.platform");
        if (phoneModel != null) {
            String upperModel = phoneModel.toUpperCase();
            if (upperModel.indexOf("NOKIA") == -1) {
                upperModel.indexOf("SONYERICSSON");
            }
        }
        // With a null protocol, getSupportedContentTypes lists the content types for all
        // protocols; the loop scans from the end for an exact "audio/midi".
        String[] contentTypes = Manager.getSupportedContentTypes(null);
        String target = "audio/midi";
        int i = contentTypes.length;
        do {
            i--;
            if (i < 0) {
                // No MIDI support: shift the last entries down and blank the final one
                int idx = soundData.length;
                // With five parts, part 2 takes old part 3, part 3 takes old part 4, and part 4
                // becomes empty; this needs at least three parts.
                soundData[idx - 3] = soundData[idx - 2];
                soundData[idx - 2] = soundData[idx - 1];
                soundData[idx - 1] = new byte[0];
                return;
            }
        } while (contentTypes[i].compareTo(target) != 0);
        // Reached only when a match is found; otherwise midiSupported keeps its starting value of
        // 0.
        midiSupported = 1;
    }
}
