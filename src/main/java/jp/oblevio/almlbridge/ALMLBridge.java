/*
 * Bridges calls from the Unity side to an ALMLClient and reports each asynchronous result back to
 * Unity as a colon-delimited string. call_Bind creates the client on the UI thread, waits for it,
 * and binds. Each license, cache, monthly-account and receipt call requires mBinded; when it is
 * false, the call only logs an error. The callbacks build result strings and send them through
 * UnityPlayer.UnitySendMessage. On result code -93 they also save an Intent that
 * call_EnableAUIDSetting launches once. License validation needs set_PublicKey before the callback
 * runs. call_Unbind drops the client and session state, and finalize calls it if a client remains.
 */
package jp.oblevio.almlbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ALMLBridge
{
    /**
     * Name of the Unity object that receives every result string; each callback calls its
     * "onCallBack" method.
     */
    private String CLASS_NAME = "AuSmartPass";

	// Activity・Context・Intent関連
	private Activity mActivity;
	private Context mContext;
	/**
	 * Set by any callback that gets result code -93, consumed and cleared by
	 * call_EnableAUIDSetting, and also cleared by call_Unbind.
	 */
	private Intent mAstIntent;

	// 接続状態管理と作成時刻とnonce
	private boolean mBinded = false;
	/**
	 * Last non-null createTime from the license callback; call_Unbind does not clear it, so a
	 * later callback with a null createTime compares against this older value.
	 */
	private String mCreateTime;
	/**
	 * Nonce from call_AuthorizeLicense; the license callback expects the decrypted license to be
	 * mCreateTime followed by this value.
	 */
	private String mSeed;
    /**
     * True from just before the client-creation Runnable is posted until it finishes; call_Bind
     * polls it to wait for creation.
     */
    private boolean mSyncFlag = false;

	// ライセンス検証用
    private PublicKey mPublicKey;

    

	// デバッグ用ログ出力関数
	private void DebugLog(String mes)
	{
		// Debug messages use the same "ALMLUnityBridge" tag as the warnings and errors below, so
		// one log filter shows all of them.
		Log.d("ALMLUnityBridge", mes);
	}
    
    
    // 初期化(コンストラクタ)
    public ALMLBridge()
    {
		mBinded = false;
        mSyncFlag = false;
    }
    
    
    // ALMLクライアント
    private ALMLClient mAlmlClient = null;
    
    
    // ファイナライズ関数
    @Override
    protected void finalize() throws Throwable
    {
        // super.finalize runs in the try so that the finally block still unbinds if it throws;
        // nothing is released when the client is already null.
        try { super.finalize(); }
        finally
        {
            if(mAlmlClient != null) {
                Log.w("ALMLUnityBridge", "Warning:finalize and remain connected [au Market] and was called");
                call_Unbind();
            }
        }
    }
    
    
    //set_PublicKeyメソッドでライセンス判定用の鍵セット、decode_Licenseメソッドでライセンス復号
    //Note:鍵セット時にBase64デコード処理、ライセンス復号時にもBase64デコード処理が入る
    public void set_PublicKey(String pubkey)
    {
        // The string is Base64 of X.509 (SubjectPublicKeyInfo) RSA key bytes; if key generation
        // throws, the error is only logged and mPublicKey keeps its earlier value, or stays null
        // so that decode_License returns "".
        byte[] decodedKey = Base64.decode(pubkey, 2);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            EncodedKeySpec spec = new X509EncodedKeySpec(decodedKey);
            mPublicKey = factory.generatePublic(spec);
        }
        catch (NoSuchAlgorithmException e){ DebugLog("error:" + e.getMessage()); }
        catch (InvalidKeySpecException e){ DebugLog("error:" + e.getMessage()); }
    }

    /**
     * Reverses the license with the public key: Base64-decode, RSA PKCS#1 v1.5 decrypt in
     * DECRYPT_MODE, then build a String; each failure step logs and returns "".
     */
    public String decode_License(String license)
    {
        // 失敗したら空文字列を返す
        String res = "";
        
        // 鍵がセットされているか
        if(mPublicKey == null) return res;
        
        // base64デコード
        byte[] decoded = Base64.decode(license, 2);

        // 暗号モード設定
        Cipher cipher;
        // With RSA, ECB handles one block only, so the decoded license must be one ciphertext
        // block the size of the key modulus.
        try{ cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); }
        catch (NoSuchAlgorithmException e){ DebugLog("error:" + e.getMessage()); return res; }
        catch (NoSuchPaddingException e){ DebugLog("error:" + e.getMessage()); return res; }
        
        // 復号
        try{ cipher.init(Cipher.DECRYPT_MODE, mPublicKey); }
        catch (InvalidKeyException e){ DebugLog("error:" + e.getMessage()); return res; }
        
        byte[] decrypted;
        // doFinal throws for input of the wrong length or when the padding does not check out
        // under this key; both cases give "".
        try{ decrypted = cipher.doFinal(decoded); }
        catch (IllegalBlockSizeException e){ DebugLog("error:" + e.getMessage()); return res; }
        catch (BadPaddingException e){ DebugLog("error:" + e.getMessage()); return res; }
        
        // 復号されたコードを文字列化して返す
        res = new String(decrypted);
        // The decrypted bytes were turned into a String with the platform default charset, which
        // must match how the license text was encoded.
        return res;
    }


    // 接続
    public int call_Bind(Activity activity)
    {
        DebugLog("call bind");
        
        // A second bind while bound returns 0 and keeps the stored activity and context, so the
        // caller sees the same code as a new success.
        if(mBinded)
        {
            DebugLog("already binded");
            return 0;
        }
        else
        {
            // Using the application context keeps bind, getPackageName and clearCache working from
            // a context that is not the activity itself.
            mActivity = activity;
            mContext = activity.getApplicationContext();
            
            // ハンドラ(ALMLClient)の作成はUIスレッドで行う
            // 作成完了を保証するため、同期を取る様にする
            if(mAlmlClient == null)
            {
                // The flag is set before the Runnable is posted so that the wait loop cannot see
                // false before creation has even started.
                mSyncFlag = true;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DebugLog("handler create start");
                        
                        // The client is built on the UI thread while the calling thread waits in
                        // the loop below.
                        mAlmlClient = new ALMLClient();
                        
                        if (mAlmlClient != null)
                            DebugLog("handler create success");
                        else
                            DebugLog("handler create failed");
                        
                        // Clearing the flag is what lets call_Bind leave its wait loop.
                        mSyncFlag = false;
                    }
                });
                
            }
            
            // ハンドラ作成完了待ち
            while(mSyncFlag == true)
            {
                // Polls every 5 ms and ignores interrupts, so the calling thread stays blocked
                // until the UI thread has run the Runnable.
                try{ Thread.sleep(5); DebugLog("handler create wait"); }
                catch (InterruptedException ie){}
            }
            
            // bindを呼ぶ
            if(mAlmlClient != null)
            {
                // 接続
                DebugLog("bind start");
                // Only a return of 0 counts as bound; any other code goes back to the caller
                // unchanged, while -99 below is this class's own code for a missing client.
                int res = mAlmlClient.bind(mContext);
                DebugLog("call bind success:return=" + res);
                // On failure mBinded stays false but the client is kept, so the next call_Bind
                // skips creation and binds the same client again.
                if(res == 0) mBinded = true;
                return res;
            }
            else { DebugLog("call bind failed"); return -99; }
        }
    }


    // 接続切断
    public void call_Unbind()
    {
        DebugLog("call unbind");
        
        // With no client, nothing is reset; with a client, state is cleared whether or not the
        // bind had succeeded.
        if(mAlmlClient != null)
        {
            // 接続してれば切断
            if(mBinded)
            {
                // unbind is called only after a successful bind; a client whose bind failed is
                // just dropped.
                mAlmlClient.unbind();
                mBinded = false;
                DebugLog("unbind success");
            }
            else DebugLog("already unbinded");
            
            // その他変数解放
            mAlmlClient = null;
            // After this, call_Bind must get an activity again; mPublicKey and mCreateTime are not
            // cleared here.
            mActivity = null;
            mContext = null;
            mAstIntent = null;
            mSeed = null;
            DebugLog("handler destroy");
        }
        else DebugLog("handler not created");
        
        return;
    }
    
    
    // ライセンス認証
    public void call_AuthorizeLicense(long cache, String seed)
    {
        DebugLog("call authorizeLicense");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [authorizeLicense] method before running [bind] method"); }
		else
		{
			// The seed is stored before the request so that the callback can compare against it; a
			// cache value above 0 selects the overload that takes it, while 0 or less uses the one
			// without.
			mSeed = seed;
            
			// cacheが指定された場合
			if(cache > 0) { mAlmlClient.authorizeLicense(mContext.getPackageName(), onAuthorizeLicenseResult, cache, seed); }
			// cacheが指定されていない場合
			else { mAlmlClient.authorizeLicense(mContext.getPackageName(), onAuthorizeLicenseResult, seed); }
		}
    }

	// キャッシュをクリアする
	public void call_ClearCache()
	{
		DebugLog("call clearCache");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "Tried to run the [clearCache] method before [bind] method."); }
		else { mAlmlClient.clearCache(mContext); }
	}

	// au ID設定ツールを起動する
	public int call_EnableAUIDSetting()
	{
		DebugLog("call enableAUIDSetting");

		// au ID設定ツールのIntentを持っているか
		if (mAstIntent == null)
        {
			// -99 here means no -93 callback has stored an Intent since the last launch or unbind.
			Log.e("ALMLUnityBridge", "Do not have the Intent of auID setting tool.");
			return -99;
		}
		
        // intentをコピーして実行
		mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The Intent is read and cleared on the UI thread, so each stored Intent starts at
                // most one activity; a repeat call before a new -93 returns -99.
                Intent settingIntent = mAstIntent;
                mAstIntent = null;
                mActivity.startActivity(settingIntent);
            }
        });

		// 0 means the launch was posted to the UI thread, not that the activity has started.
		return 0;
	}


    // 月額課金会員登録
	public void call_JoinMonthlyAccount()
	{
		DebugLog("call joinMonthlyAccount");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [joinMonthlyAccount] method before running [bind] method"); }
		else
		{
			// Join and resign report through the same onMonthlyResult object, which has one method
			// for each.
			mAlmlClient.joinMonthlyAccount(mContext.getPackageName(), onMonthlyResult);
		}
    }

	// 月額課金退会
	public void call_ResignMonthlyAccount()
	{
		DebugLog("call resignMonthlyAccount");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [resignMonthlyAccount] method before running [bind] method"); }
		else
		{
			mAlmlClient.resignMonthlyAccount(mContext.getPackageName(), onMonthlyResult);
		}
    }

	// レシート発行
	public void call_IssueReceipt(String itemID, String commodityID, String summary)
	{
		DebugLog("call issueReceipt");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [issueReceipt] method before running [bind] method"); }
		else
		{
			// Issue, update, confirm and invalidate all report through the shared onReceiptResult
			// object.
			mAlmlClient.issueReceipt(mContext.getPackageName(), onReceiptResult, itemID, commodityID, summary);
		}
    }

	// レシート更新
	public void call_UpdateReceipt(String itemID, String payInfoID, String commodityID, String summary, String count)
	{
		DebugLog("call updateReceipt");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [updateReceipt] method before running [bind] method"); }
		else
		{
			mAlmlClient.updateReceipt(mContext.getPackageName(), onReceiptResult, itemID, payInfoID, commodityID, summary, count);
		}
    }

	// レシートの整合性確認
	public void call_ConfirmReceipt(String itemID, String payInfoID, String commodityID, int validity)
	{
		DebugLog("call confirmReceipt");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [confirmReceipt] method before running [bind] method"); }
		else
		{
            // validity == 1 -> ValidityNumで  1を設定
            // validity == 2 -> ValidityNumで  9を設定
            // それ以外      -> ValidityNumで  0を設定
            int ValidityNum = 0;
            // Only one of the two checks can match: validity 2 gives 9, while 0 or 3 fall through
            // and keep 0.
            if(validity == 1) ValidityNum = 1;
            if(validity == 2) ValidityNum = 9;
            
			// Sends the mapped ValidityNum, not the caller's validity value.
			mAlmlClient.confirmReceipt(mContext.getPackageName(), onReceiptResult, itemID, payInfoID, commodityID, ValidityNum);
		}
    }

    //レシートの無効化
	public void call_InvalidateItem(String itemID, String payInfoID, String commodityID)
	{
		DebugLog("call invalidateItem");

		// 接続してなかったらエラー
		if (!mBinded)
        { Log.e("ALMLUnityBridge", "I tried to run the [invalidateItem] method before running [bind] method"); }
		else
		{
			mAlmlClient.invalidateItem(mContext.getPackageName(), onReceiptResult, itemID, payInfoID, commodityID);
		}
    }


    
    // コールバックハンドリング
    private ALMLClient.IALMLClientCallback onAuthorizeLicenseResult =
    new ALMLClient.IALMLClientCallback()
    {
        @Override
        public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo)
        {
            DebugLog("callback onAuthorizeLicenseResult");
            
            // 結果コード,ライセンス,作成時刻,整合性チェック結果,アカウントステータス,auPassステータス,ライフログステータスに分けて文字列にまとめる
            String result = "CallbackType:Auth:ResultCode:" + resultCode + ":License:";
            // Null fields leave their labels empty; for example, code -93 with no license or time
            // gives "CallbackType:Auth:ResultCode:-93:License::CreateTime::Validation:0".
            if (license != null) result += license;
            result += ":CreateTime:";
            if (createTime != null)
            {
                result += createTime;
                // Stored only when non-null, so a null createTime leaves the previous value for
                // the check below.
                mCreateTime = createTime;
            }
            result += ":Validation:";
            
            // 作成時刻とnonceが無いと整合性チェックが実行できない
            if((license != null) && (mCreateTime != null) && (mSeed != null))
            {
                // Example: createTime "abc" and seed "123" require the decrypted license to equal
                // exactly "abc123" for Validation 1; anything else gives 0.
                String decodedLicense = decode_License(license);
                
                // 復号された作成時刻+nonceが、セットされた作成時刻+nonceと一致すれば整合性チェック成功
                if(decodedLicense.equals(mCreateTime + mSeed)) result += "1";
                else result += "0";
            }
            else  result += "0";
            
            // 正常終了の場合
            if (resultCode == 0)
            {
                // The three status fields come from resultInfo only for code 0; for any other code
                // the message ends after Validation.
                result += ":AccountStatus:" + resultInfo.get("accountStatus").toString();
                result += ":ApassStatus:"   + resultInfo.get("apassStatus").toString();
                result += ":LifelogStatus:" + resultInfo.get("lifelogStatus").toString();
            }
            // au ID未連携の場合
            else if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }
            
            // まとめたデータをUnityへ送信
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
		}
    };

    
    /**
     * The monthly-account messages carry only the result code; code 0 sends it unchanged, and -93
     * also stores the Intent.
     */
    private ALMLClient.IMonthlyAccountCallback onMonthlyResult =
    new ALMLClient.IMonthlyAccountCallback()
    {
        @Override
        public void onJoinMonthlyAccountResult(int resultCode, Map<String, Object> resultInfo)
        {
            DebugLog("callback onJoinMonthlyAccountResult");
            
            // 結果コードを保存
            String result = "CallbackType:JoinMonthlyAccountResult:ResultCode:" + resultCode;
            
            // au ID未連携の場合
            if(resultCode == 0) ;
            else if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }
            
            // 結果コードをUnityへ送信
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
		}
        
        @Override
        public void onResignMonthlyAccountResult(int resultCode, Map<String, Object> resultInfo)
        {
            DebugLog("callback onResignMonthlyAccountResult");
            
            // 結果コードを保存
            String result = "CallbackType:ResignMonthlyAccountResult:ResultCode:" + resultCode;
            
            // au ID未連携の場合
            if(resultCode == 0);
            else if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }
            
            // 結果コードをUnityへ送信
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
		}
    };

    
    /**
     * Receipt and signature are appended only on code 0, for example
     * "CallbackType:IssueReceipt:ResultCode:0:Receipt:R:Signature:S"; the other codes send only
     * the prefix and result code.
     */
    private ALMLClient.IItemReceiptCallback onReceiptResult =
    new ALMLClient.IItemReceiptCallback()
    {
         // レシート発行結果
        @Override
        public void onIssueReceiptResult(int resultCode, String receiptCode, String signature, Map<String, Object> resultInfo)
        {
            DebugLog("callback onIssueReceiptResult");

            // 結果コード,レシートコード,シグネチャに分けて文字列にまとめる
            String result = "CallbackType:IssueReceipt:ResultCode:" + resultCode;

            // 成功時
            if (resultCode == 0)
            {
                result += ":Receipt:";
                if(receiptCode != null) result += receiptCode;
                result += ":Signature:";
                if(signature != null) result += signature;
            }
            // au ID未連携の場合
            else if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }

            // まとめたデータをUnityへ送信
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
		}
        
        // レシート更新結果
        @Override
        public void onUpdateReceiptResult(int resultCode, String receiptCode, String signature, Map<String, Object> resultInfo)
        {
            DebugLog("callback onUpdateReceiptResult");

            // 結果コード,レシートコード,シグネチャに分けて文字列にまとめる
            String result = "CallbackType:UpdateReceipt:ResultCode:" + resultCode;

            // 成功時
            if (resultCode == 0)
            {
                result += ":Receipt:";
                if(receiptCode != null) result += receiptCode;
                result += ":Signature:";
                if(signature != null) result += signature;
            }
            // au ID未連携の場合
            else if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }
            
            // まとめたデータをUnityへ送信
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
		}
        
        // レシート整合性チェック
        @Override
        public void onConfirmReceiptResult(int resultCode, String receiptCode, String signature, Map<String, Object> resultInfo)
        {
            DebugLog("callback onConfirmReceiptResult");
            
            // 結果コード,レシートコード,シグネチャに分けて文字列にまとめる
            String result = "CallbackType:ConfirmReceipt:ResultCode:" + resultCode;
            
            // 成功時
            if (resultCode == 0)
            {
                result += ":Receipt:";
                if(receiptCode != null) result += receiptCode;
                result += ":Signature:";
                if(signature != null) result += signature;
            }
            // au ID未連携の場合
            else if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }
            
            // まとめたデータをUnityへ送信
            DebugLog("result:" + result);
            // This callback alone also writes the full message, including receipt and signature,
            // to the debug log before sending it.
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
        }
        
        // レシート無効化結果
        @Override
        public void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo)
        {
            // Invalidation has no receipt data, so the message holds only the result code; -93
            // stores the Intent here as in the other callbacks.
            DebugLog("callback onInvalidateItemResult");
            
            // 結果コードを保存
            String result = "CallbackType:InvalidateItem:ResultCode:" + resultCode;
            
            // au ID未連携の場合
            if (resultCode == -93)
            {
                // intentを保存
                mAstIntent = (Intent)resultInfo.get("intent");
            }
            
            // 結果コードをUnityへ送信
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", result);
		}
    };
    
    
}
