/*
 * Gates an emulator launch on the storage-write permission and then hands off either to a
 * ROM-playing screen or to a ROM picker. onCreate calls openEmu at once when the permission is
 * held. Otherwise it shows a layout and requests the permission, and onRequestPermissionsResult
 * re-enters openEmu once every result is granted. openEmu turns the launching intent's data path
 * into a RomAdapter.Rom through getRom.
 */
package com.calrilia.plugin.basejar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.atelieryl.wonderdroid.Main;
import com.atelieryl.wonderdroid.Select;
import com.atelieryl.wonderdroid.utils.RomAdapter;
import com.calrilia.plugin.wsc.R;

import java.io.File;

public class PermissionCheckActivity extends Activity {

    /**
     * Used to recognise this activity's own request in onRequestPermissionsResult; other codes
     * fall through to checkAndRequest.
     */
    private static final int STORAGE_PERMISSION_CODE = 1111;

    private static final String[] NEEDED_PERMISSION = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isPermissionGranted()){
            openEmu();
        }else{
            setContentView(R.layout.permission_check_activity);
            requestPermission();
        }
    }

    // Only launches the emulator when started by the gamebase host app
    private void openEmu(){
        // The "est.game" extra must match case-insensitively; a missing intent or extra closes the
        // activity without starting anything.
        if (getIntent() == null || !"com.ashest.gamebase".equalsIgnoreCase(getIntent().getStringExtra("est.game"))) {
            finish();
            return;
        }
        Intent intent = null;
        if(getIntent() != null && getIntent().getData() != null){
            // Only the URI's path is used; if it names no existing file, getRom returns null and
            // the picker opens instead.
            RomAdapter.Rom rom = getRom(getIntent().getData().getPath());
            if(rom == null){
                intent = new Intent(this, Select.class);
            }else{
                intent = new Intent(this, Main.class);
                intent.putExtra("rom", rom);
                intent.putExtra("romheader", RomAdapter.Rom.getHeader(this, rom));
            }
        }else{
            intent = new Intent(this, Select.class);
        }
        startActivityForResult(intent, 10001);
        // Finishing right after the start means this activity never stays behind the launched
        // screen.
        finish();
    }

    private RomAdapter.Rom getRom(String rompath){
        File romFile = new File(rompath);
        if (!romFile.exists()) {
            return null;
        }
        RomAdapter.Rom rom;
        // Any name ending in "zip" counts as an archive; a failure building it is caught and
        // becomes null, which openEmu treats as no ROM.
        if (romFile.getName().endsWith("zip")) {
            try {
                rom = new RomAdapter.Rom(RomAdapter.Rom.Type.ZIP, romFile, null, romFile.getName().replaceFirst("\\.zip", ""));
            } catch (Exception e) {
                e.printStackTrace();
                rom = null;
            }
        } else {
            // The title strips the first ".wsc", then the first ".ws": "game.wsc" becomes "game"
            // after the first replace, and the second finds nothing.
            rom = new RomAdapter.Rom(RomAdapter.Rom.Type.RAW, romFile, null, romFile.getName().replaceFirst("\\.wsc", "").replaceFirst("\\.ws", ""));
        }
        return rom;
    }

    private boolean isPermissionGranted(){
        boolean granted = true;
        for(String permission : NEEDED_PERMISSION){
            // Once any permission is missing, granted stays false for the rest of the loop.
            granted = granted
                    && (ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return granted;
    }

    private void requestPermission(){
        ActivityCompat.requestPermissions(this, NEEDED_PERMISSION, STORAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array is not treated as a denial; the current permission state is
            // re-checked instead.
            if(grantResults.length > 0){
                boolean accept = true;
                for(int res : grantResults){
                    accept = accept && (res == PackageManager.PERMISSION_GRANTED);
                }
                if(accept){
                    openEmu();
                }else if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                    // A denial asks again unless refused for good.
                    requestPermission();
                }else{
                    finish();
                }
            }else{
                checkAndRequest();
            }
        }else{
            // Another code's result still re-checks and re-requests if the permission is missing.
            checkAndRequest();
        }
    }

    private void checkAndRequest(){
        if (isPermissionGranted()) {
            openEmu();
        } else {
            requestPermission();
        }
    }
}
