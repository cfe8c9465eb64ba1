// Stand-in for the game that the splash starts: the game itself is a host program not rebuilt here.
package com.Level5.LadyLayton;

import android.app.Activity;

public class LL1Activity extends Activity {
}
