// Stand-in for the emulator's ROM list.
package com.atelieryl.wonderdroid.utils;

import android.content.Context;

import java.io.*;
import java.util.Arrays;
import java.util.zip.ZipFile;

public class RomAdapter {

    public static class Rom implements Serializable {

        public enum Type { RAW, ZIP }

        public final Type type;
        public final File sourcefile;
        public final String title;

        public Rom(Type type, File sourcefile, String fileName, String title) {
            this.type = type;
            this.sourcefile = sourcefile;
            this.title = title;
            if (type == Type.ZIP) {
                getHeader(null, this); // throws when the ZIP can't be read
            }
        }

        // A WonderSwan ROM's header is its last 10 bytes.
        public static byte[] getHeader(Context context, Rom rom) {
            try (ZipFile zip = rom.type == Type.ZIP ? new ZipFile(rom.sourcefile) : null;
                 InputStream in = zip == null ? new FileInputStream(rom.sourcefile) : zip.getInputStream(zip.entries().nextElement())) {
                byte[] data = in.readAllBytes();
                return Arrays.copyOfRange(data, data.length - 10, data.length);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
