// The start: Unity's part, played by a plain Activity under Robolectric. It calls the bridge as a
// game would and prints the bridge's log and each message that reached Unity.
// Run: mvn -B -q test -Dtest=UnityHostExample
package jp.oblevio.almlbridge;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void playAsUnity()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.stream = System.out;
        ALMLBridge bridge = new ALMLBridge();

        System.out.println("call_Bind: " + bridge.call_Bind(activity));
        bridge.call_AuthorizeLicense(0, "seed-1234");
        System.out.println("call_EnableAUIDSetting: " + bridge.call_EnableAUIDSetting());
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity());
        bridge.call_IssueReceipt("item001", "commodity001", "one item");
        bridge.call_Unbind();
    }
}
