// Stand-in for the Unity engine, which loads this plug-in: it holds the current activity and logs
// each message sent to the game, tagged "Unity", so that a caller can read it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Only logs; Unity delivers the message to the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        android.util.Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
