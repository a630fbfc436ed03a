// Stand-in for the emulator's ROM picker.
package com.atelieryl.wonderdroid;

import android.app.Activity;

public class Select extends Activity {
}
