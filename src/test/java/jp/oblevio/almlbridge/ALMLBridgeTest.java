/*
 * Robolectric tests drive ALMLBridge from a plain Activity and check the messages it sends to
 * Unity, read back from the lines the UnityPlayer stub logs under the tag "Unity". A
 * RecordingClient is put into the bridge's private mAlmlClient field by reflection, so a test can
 * choose the bind result and see the cache and validity values passed on, while the stub
 * superclass still answers each request with code -93 and an au ID setting Intent. The bridge's
 * private callback fields are read the same way to feed results the stub never gives, such as code
 * 0 with a licence. Licences are text encrypted with the private half of a fresh RSA pair built in
 * setUp, and set_PublicKey gets the public half in Base64.
 */
package jp.oblevio.almlbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.kddi.market.alml.lib.ALMLClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ALMLBridgeTest
{
    /**
     * Expected message for the stub's refused licence: code -93, empty License and CreateTime
     * because the stub passes null for both, and Validation 0.
     */
    private static final String AUTH_NOT_LINKED = "CallbackType:Auth:ResultCode:-93:License::CreateTime::Validation:0";

    private Activity activity;
    private ALMLBridge bridge;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new ALMLBridge();
        keys = newKeys();
    }

    private static KeyPair newKeys() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte ciphertext, and PKCS#1 padding caps the plaintext at 128 -
        // 11 = 117 bytes, far above the short licence texts used here.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    // A client that records what the bridge hands it.
    static class RecordingClient extends ALMLClient
    {
        final List<String> calls = new ArrayList<String>();
        /**
         * Value bind returns, and so what call_Bind should pass back; 0 unless a test sets it.
         */
        int bindResult = 0;

        @Override
        public int bind(Context context) { return bindResult; }

        @Override
        public void authorizeLicense(String packageName, IALMLClientCallback callback, long cache, String seed)
        {
            // Recorded before super, whose stub refusal still reaches the bridge's callback with
            // code -93.
            calls.add("cache:" + cache);
            super.authorizeLicense(packageName, callback, cache, seed);
        }

        @Override
        public void clearCache(Context context) { calls.add("clearCache"); }

        @Override
        public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID, String commodityID, int validity)
        {
            calls.add("validity:" + validity);
            super.confirmReceipt(packageName, callback, itemID, payInfoID, commodityID, validity);
        }
    }

    private RecordingClient bindRecording(int bindResult) throws Exception
    {
        RecordingClient client = new RecordingClient();
        client.bindResult = bindResult;
        // Installed before call_Bind; the assert that call_Bind returns bindResult shows the
        // bridge used this client.
        field("mAlmlClient").set(bridge, client);
        assertEquals(bindResult, bridge.call_Bind(activity));
        return client;
    }

    private Field field(String name) throws Exception
    {
        // getDeclaredField sees only fields declared on ALMLBridge itself, and setAccessible lets
        // the test read and replace private ones.
        Field f = ALMLBridge.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private String license(Key key, String text) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // 128 encrypted bytes become 172 Base64 characters (43 groups of 3 bytes, 4 characters
        // each).
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
    }

    private void setKey()
    {
        // getEncoded gives the X.509 SubjectPublicKeyInfo form of the RSA public key.
        bridge.set_PublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    private List<String> sent()
    {
        List<String> messages = new ArrayList<String>();
        // The log is read whole each time, so counts include every message since the test began.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            // every message goes to the scene's object AuSmartPass, method onCallBack
            assertTrue(item.msg, item.msg.startsWith("AuSmartPass.onCallBack: "));
            messages.add(item.msg.substring("AuSmartPass.onCallBack: ".length()));
        }
        return messages;
    }

    private String last()
    {
        List<String> messages = sent();
        // Null when nothing was sent, which lets a test assert that a call stayed silent.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    public void licenseKeyDecodesWhatItsPrivateKeyEncrypted() throws Exception
    {
        String good = license(keys.getPrivate(), "T1abc");
        // No public key is set yet, so the test expects an empty string rather than an exception.
        assertEquals("", bridge.decode_License(good));

        setKey();
        assertEquals("T1abc", bridge.decode_License(good));

        assertEquals("", bridge.decode_License(license(newKeys().getPrivate(), "T1abc")));
        // Keeps 10 of the 128 ciphertext bytes, too short to decrypt.
        byte[] part = Arrays.copyOf(Base64.getDecoder().decode(good), 10);
        assertEquals("", bridge.decode_License(Base64.getEncoder().encodeToString(part)));
    }

    @Test
    public void bindTwiceThenUnbindRefusesCalls() throws Exception
    {
        assertEquals(0, bridge.call_Bind(activity));
        assertEquals(0, bridge.call_Bind(activity));
        bridge.call_AuthorizeLicense(0, "abc");
        // Binding twice still gives one message per call.
        assertEquals(1, sent().size());

        bridge.call_Unbind();
        bridge.call_AuthorizeLicense(0, "abc");
        bridge.call_JoinMonthlyAccount();
        assertEquals(1, sent().size());
        assertEquals(-99, bridge.call_EnableAUIDSetting());

        // The log still holds the one earlier message, so the count of 1 at the end means
        // IssueReceipt sent nothing after a bind that returned 5.
        bridge = new ALMLBridge();
        bindRecording(5);
        bridge.call_IssueReceipt("i", "c", "s");
        assertEquals(1, sent().size());
    }

    @Test
    public void authorizeLicenseSendsResultAndChecksLicense() throws Exception
    {
        bridge.call_AuthorizeLicense(0, "abc");
        // Not bound yet, so nothing reaches Unity.
        assertNull(last());

        RecordingClient client = bindRecording(0);
        bridge.call_AuthorizeLicense(0, "abc");
        assertEquals(AUTH_NOT_LINKED, last());
        bridge.call_AuthorizeLicense(60, "abc");
        // The cache-0 call at the line above is not recorded, so the test expects it not to reach
        // the four-argument authorizeLicense.
        assertEquals(Arrays.asList("cache:60"), client.calls);

        setKey();
        ALMLClient.IALMLClientCallback callback =
            (ALMLClient.IALMLClientCallback) field("onAuthorizeLicenseResult").get(bridge);
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("accountStatus", 1);
        info.put("apassStatus", 2);
        info.put("lifelogStatus", 3);
        String good = license(keys.getPrivate(), "T1abc");
        // The licence decrypts to "T1abc", createTime "T1" followed by the seed "abc", so
        // Validation is 1, and with code 0 the three status values follow.
        callback.onAuthorizeLicenseResult(0, good, "T1", info);
        assertEquals("CallbackType:Auth:ResultCode:0:License:" + good + ":CreateTime:T1:Validation:1"
            + ":AccountStatus:1:ApassStatus:2:LifelogStatus:3", last());

        String otherSeed = license(keys.getPrivate(), "T1xyz");
        // Decrypts to "T1xyz", not "T1" plus "abc", so Validation is 0; with code 1 no status
        // values are appended.
        callback.onAuthorizeLicenseResult(1, otherSeed, "T1", info);
        assertEquals("CallbackType:Auth:ResultCode:1:License:" + otherSeed + ":CreateTime:T1:Validation:0", last());

        callback.onAuthorizeLicenseResult(1, good, null, info);
        // A null createTime prints as empty, yet this licence still gives Validation 1.
        assertEquals("CallbackType:Auth:ResultCode:1:License:" + good + ":CreateTime::Validation:1", last());
    }

    @Test
    public void clearCacheReachesClientOnlyWhenBound() throws Exception
    {
        RecordingClient client = new RecordingClient();
        field("mAlmlClient").set(bridge, client);
        // The client is set but call_Bind has not run, so clearCache must not reach it.
        bridge.call_ClearCache();
        assertEquals(0, client.calls.size());

        bridge.call_Bind(activity);
        bridge.call_ClearCache();
        assertEquals(Arrays.asList("clearCache"), client.calls);
    }

    @Test
    public void auIdSettingStartsStoredIntentOnce()
    {
        assertEquals(-99, bridge.call_EnableAUIDSetting());

        bridge.call_Bind(activity);
        bridge.call_AuthorizeLicense(0, "abc");
        // The stub's refused authorisation handed over the ADD_ACCOUNT Intent; this call starts it
        // and returns 0.
        assertEquals(0, bridge.call_EnableAUIDSetting());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, started.getAction());
        // The stored Intent is used up after one start, so a second call gets -99.
        assertEquals(-99, bridge.call_EnableAUIDSetting());
    }

    @Test
    public void monthlyAccountSendsResultAndStoresIntent()
    {
        bridge.call_Bind(activity);
        bridge.call_JoinMonthlyAccount();
        assertEquals("CallbackType:JoinMonthlyAccountResult:ResultCode:-93", last());
        // Each refused monthly result stores a fresh Intent, so each following call returns 0.
        assertEquals(0, bridge.call_EnableAUIDSetting());
        bridge.call_ResignMonthlyAccount();
        assertEquals("CallbackType:ResignMonthlyAccountResult:ResultCode:-93", last());
        assertEquals(0, bridge.call_EnableAUIDSetting());
    }

    @Test
    public void itemReceiptsSendResultsAndStoreIntent() throws Exception
    {
        RecordingClient client = bindRecording(0);
        bridge.call_IssueReceipt("i", "c", "s");
        assertEquals("CallbackType:IssueReceipt:ResultCode:-93", last());
        assertEquals(0, bridge.call_EnableAUIDSetting());
        bridge.call_UpdateReceipt("i", "p", "c", "s", "1");
        assertEquals("CallbackType:UpdateReceipt:ResultCode:-93", last());
        assertEquals(0, bridge.call_EnableAUIDSetting());
        bridge.call_InvalidateItem("i", "p", "c");
        assertEquals("CallbackType:InvalidateItem:ResultCode:-93", last());
        assertEquals(0, bridge.call_EnableAUIDSetting());
        bridge.call_ConfirmReceipt("i", "p", "c", 1);
        assertEquals("CallbackType:ConfirmReceipt:ResultCode:-93", last());
        assertEquals(0, bridge.call_EnableAUIDSetting());
        bridge.call_ConfirmReceipt("i", "p", "c", 2);
        bridge.call_ConfirmReceipt("i", "p", "c", 3);
        // The test expects validity 1 to pass as 1, 2 as 9 and 3 as 0.
        assertEquals(Arrays.asList("validity:1", "validity:9", "validity:0"), client.calls);

        ALMLClient.IItemReceiptCallback callback = (ALMLClient.IItemReceiptCallback) field("onReceiptResult").get(bridge);
        Map<String, Object> info = new HashMap<String, Object>();
        callback.onIssueReceiptResult(0, "R1", null, info);
        // A null receipt or signature prints as an empty field.
        assertEquals("CallbackType:IssueReceipt:ResultCode:0:Receipt:R1:Signature:", last());
        callback.onUpdateReceiptResult(0, null, "S1", info);
        assertEquals("CallbackType:UpdateReceipt:ResultCode:0:Receipt::Signature:S1", last());
        callback.onConfirmReceiptResult(0, "R2", "S2", info);
        assertEquals("CallbackType:ConfirmReceipt:ResultCode:0:Receipt:R2:Signature:S2", last());
    }
}
