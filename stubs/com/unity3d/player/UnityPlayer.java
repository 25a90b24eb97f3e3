// Stand-in for Unity's player, which loads this plug-in in a game and can't be had here.
// UnitySendMessage only logs the message under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
