// Stand-in for au Market's licence and billing client library, which can't be had here.
// No au ID is linked on this machine: every licence request is refused and every purchase or
// membership call answers unpaid, at once on the calling thread, with resultCode -93 and the
// au ID setting Intent under "intent" in resultInfo.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient
{
    /** au ID is not linked. */
    private static final int AUID_NOT_LINKED = -93;

    public interface IALMLClientCallback
    {
        void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo);
    }

    public interface IMonthlyAccountCallback
    {
        void onJoinMonthlyAccountResult(int resultCode, Map<String, Object> resultInfo);
        void onResignMonthlyAccountResult(int resultCode, Map<String, Object> resultInfo);
    }

    public interface IItemReceiptCallback
    {
        void onIssueReceiptResult(int resultCode, String receiptCode, String signature, Map<String, Object> resultInfo);
        void onUpdateReceiptResult(int resultCode, String receiptCode, String signature, Map<String, Object> resultInfo);
        void onConfirmReceiptResult(int resultCode, String receiptCode, String signature, Map<String, Object> resultInfo);
        void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
    }

    public int bind(Context context)
    {
        Log.d("ALMLClient", "bind " + context.getPackageName());
        return 0;
    }

    public void unbind()
    {
        Log.d("ALMLClient", "unbind");
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, long cache, String seed)
    {
        authorizeLicense(packageName, callback, seed);
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, String seed)
    {
        callback.onAuthorizeLicenseResult(AUID_NOT_LINKED, null, null, notLinked());
    }

    public void clearCache(Context context)
    {
        Log.d("ALMLClient", "clearCache: nothing is cached");
    }

    public void joinMonthlyAccount(String packageName, IMonthlyAccountCallback callback)
    {
        callback.onJoinMonthlyAccountResult(AUID_NOT_LINKED, notLinked());
    }

    public void resignMonthlyAccount(String packageName, IMonthlyAccountCallback callback)
    {
        callback.onResignMonthlyAccountResult(AUID_NOT_LINKED, notLinked());
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemID, String commodityID, String summary)
    {
        callback.onIssueReceiptResult(AUID_NOT_LINKED, null, null, notLinked());
    }

    public void updateReceipt(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID, String commodityID, String summary, String count)
    {
        callback.onUpdateReceiptResult(AUID_NOT_LINKED, null, null, notLinked());
    }

    public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID, String commodityID, int validity)
    {
        callback.onConfirmReceiptResult(AUID_NOT_LINKED, null, null, notLinked());
    }

    public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID, String commodityID)
    {
        callback.onInvalidateItemResult(AUID_NOT_LINKED, notLinked());
    }

    // resultInfo with the Intent that opens the au ID setting screen
    private static Map<String, Object> notLinked()
    {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("intent", new Intent(Settings.ACTION_ADD_ACCOUNT));
        return info;
    }
}
