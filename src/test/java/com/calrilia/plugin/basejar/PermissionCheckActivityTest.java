/*
 * Robolectric tests for PermissionCheckActivity, which reads a host marker and a ROM file URI from
 * its launch intent and then opens the emulator screen, the ROM picker or nothing. launch builds
 * and sets up the activity, optionally granting storage write permission first, and started checks
 * which screen came next and that the activity is finishing. answer replies to a pending
 * permission request so the flow can go on.
 */
package com.calrilia.plugin.basejar;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.atelieryl.wonderdroid.*;
import com.atelieryl.wonderdroid.utils.RomAdapter.Rom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {
    private static final String HOST = "com.ashest.gamebase";
    /**
     * Twelve bytes, so the expected header, the last 10 bytes, is {2, ..., 11}.
     */
    private static final byte[] ROM = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    private Activity launch(String marker, String rom, boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The marker goes in the "est.game" extra; a null rom leaves the intent without data.
        Intent intent = new Intent().putExtra("est.game", marker).setData(rom == null ? null : Uri.fromFile(new File(dir, rom)));
        return Robolectric.buildActivity(PermissionCheckActivity.class, intent).setup().get();
    }

    private Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A null screen asserts that no activity was started at all.
        assertEquals(screen, intent == null ? null : shadowOf(intent).getIntentClass());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void opensRomInEmulator() throws Exception {
        Files.write(dir.toPath().resolve("game.wsc"), ROM);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "game.zip")))) {
            zip.putNextEntry(new ZipEntry("game.wsc"));
            zip.write(ROM);
        }
        // RAW gets the bare .wsc and ZIP gets an archive holding the same bytes, so both must give
        // the same title and header.
        for (Rom.Type type : Rom.Type.values()) {
            Intent intent = started(launch(HOST, type == Rom.Type.RAW ? "game.wsc" : "game.zip", true), Main.class);
            Rom rom = (Rom) intent.getSerializableExtra("rom");
            // The title is expected to be the file name without its extension, "game" in both
            // cases.
            assertEquals(type + " game", rom.type + " " + rom.title);
            assertArrayEquals(new byte[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, intent.getByteArrayExtra("romheader"));
        }
    }

    @Test
    public void fallsBackToRomPickerWithoutReadableRom() throws Exception {
        // bad.zip holds raw ROM bytes rather than a ZIP archive, so opening it as one fails.
        Files.write(dir.toPath().resolve("bad.zip"), ROM);
        // null gives no intent data, and none.wsc is never written.
        for (String rom : new String[] {null, "none.wsc", "bad.zip"}) {
            started(launch(HOST, rom, true), Select.class);
        }
    }

    @Test
    public void refusesLaunchWithoutHostMarker() {
        started(launch(null, null, true), null);
    }

    private void answer(Activity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Sends back one result code for the pending request so the activity's result handler
        // runs.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                request.putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void asksForStorageUntilGrantedOrRefusedForGood() {
        Activity activity = launch(HOST, null, false);
        // With no rationale flag, a denial ends the flow: nothing is started and the activity
        // finishes.
        answer(activity, PERMISSION_DENIED);
        started(activity, null);
        activity = launch(HOST, null, false);
        assertNotNull(shadowOf(activity).getContentView());
        assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With the rationale flag set, a denial must lead to a new request, or the next answer
        // would find no request intent.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(activity, PERMISSION_DENIED);
        answer(activity, PERMISSION_GRANTED);
        // No ROM was given, so the grant leads to the picker.
        started(activity, Select.class);
    }
}
