// Stand-in for Unity's UnityPlayer, so that the plug-in builds and runs without Unity.
// It is not shipped: a Unity project brings the real class. A message for the game is written to
// Android's log under the tag UnityPlayer, as GameObject.Method(message).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
