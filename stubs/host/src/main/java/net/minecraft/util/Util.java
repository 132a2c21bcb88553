// Stand-in for Minecraft's net.minecraft.util.Util: opening a link only prints it.
package net.minecraft.util;

import java.net.URI;
import java.util.Locale;

import net.minecraft.client.main.Main;

public class Util {
    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        // Never gives SOLARIS, which the game picks for names containing solaris or sunos.
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** Prints "[uri] <uri>"; no browser is started. */
        public void openUri(URI uri) {
            Main.out("[uri] " + uri);
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }
    }
}
