// Stand-in for Unity's UnityPlayerActivity, so that the plug-in builds and runs without Unity.
// It is not shipped: a Unity project brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records the activity here; Unity's class also creates the player view and shows it.
        UnityPlayer.currentActivity = this;
    }
}
