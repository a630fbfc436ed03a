// Stand-in for the emulator's screen.
package com.atelieryl.wonderdroid;

import android.app.Activity;

public class Main extends Activity {
}
