/*
 * Checks through the au Market licensing client (ALMLClient) that the app is licensed and the user
 * has joined smart pass. It reports an integer status and a "title$message" text to a delegate. A
 * caller builds it with an Activity, a Base64 public key and a Handler, sets delegate, then calls
 * authStart, which binds on the handler's thread and asks for license authorization. The result
 * arrives in mAlmlCallback, which unbinds, turns the code into a status through parseError or an
 * RSA license check, stores it in the shared Status field and calls delegate.onAuthorized. destroy
 * unbinds and drops the client, after which cacheClear does nothing.
 */
package jp.co.calbera.unity.plugin.alml2;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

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

/**
 * Holds the state of one authorization attempt; Status starts at STATUS_WAIT (0), and the
 * callback's license check runs only while Status still has that value.
 */
class AuSmartAuth {
	
	/**
	 * Passed as the challenge to authorizeLicense, and appended to createTime when the decrypted
	 * license is compared.
	 */
	private static final String SEED = "CALBERA";	//challangedata
	/**
	 * Key in the callback's resultInfo map; its value is only logged.
	 */
	private static final String ACCOUNTSTATUS = "accountStatus";
	/**
	 * Key whose value in resultInfo, parsed as an int, gives the smart pass state: 2, 0 and -1 end
	 * with a failure status, and any other value lets the license check go ahead.
	 */
	private static final String APASSSTATUS = "apassStatus";
	/**
	 * Static, so all instances share it and each constructor overwrites it with its pubkey; the
	 * callback decodes it as a Base64 X.509 RSA public key.
	 */
	private static String ALML_PUBLIC_KEY;
	
	/**
	 * Passed to authorizeLicense together with SEED.
	 */
	private int CACHE_TIME = 86400;	// seconds ( 1day )
	public static final String MarketName = "au Market";
    
	//! 状態
	public static final int STATUS_WAIT    = 0;	//! 処理中
	public static final int STATUS_NOAPP   = 1;	//! ALMLアプリがない
	public static final int STATUS_SUCCSESS = 2;	//! 成功
	public static final int STATUS_AUTHFAIL = 3;	//! 正当性エラー
	public static final int STATUS_ERROR    = 4;	//! その他エラー
	public static final int STATUS_BINDERROR    = 5;	//! バインド失敗
	public static final int STATUS_ALML_STATUS_NOT_JOINED = 6;//! ALML STATUS_NOT_JOINED
	
	public static final int STATUS_ALML_STATUS_NOT_ACCOUNT_APPLI = 7;//! ALML STATUS_NOT_ACCOUNT_APPLI
	public static final int STATUS_ALML_STATUS_ERROR = 8;//! ALML STATUS_ERROR
	public static final int STATUS_ALML_APASS_STATUS_NOT_JOINED = 9;//! ALML NOT_JOINED ( apassStatus)
	public static final int STATUS_ALML_APASS_STATUS_NOT_APASS_APPLI = 10;	//! ALML NOT A PASS APPLI.
	public static final int STATUS_ALML_APASS_STATUS_ERROR = 11;		//! ALML APASS_STATUS_ERROR

	public static final int STATUS_ALML_CONNECT_ERROR = 12;	//! ALML_CONNECT_ERROR 通信エラー
	public static final int STATUS_ALML_SERVER_ERROR = 13;	//! ALML_SERVER_ERROR サーバーエラー
	public static final int STATUS_ALML_SERVER_MAINTENANCE = 14;	//! ALML_SERVER_MAINTENANCE サーバーメンテナンス
	public static final int STATUS_ALML_AUTH_ERROR = 15;		//! ALML_AUTH_ERROR 認証エラー
	public static final int STATUS_ALML_UPDATING = 16;		//! ALML_UPDATING アプリバージョンエラー
	public static final int STATUS_ALML_NEED_VERSION_UP = 17;	//! ALML_NEED_VERSION_UP	バージョンアップ未実施
	public static final int STATUS_ALML_ILLEGAL_ACCESS = 18;	//! ALML_ILLEGAL_ACCESS アクセスエラー
	public static final int STATUS_ALML_INPUT_ERROR = 19;		//! ALML_INPUT_ERROR アクセスエラー
	public static final int STATUS_ALML_CAPTCHA_ERROR = 20;		//! ALML_CAPTCHA_ERROR パスワードロック
	public static final int STATUS_ALML_MARKET_APP_DISCONNECT = 21;		//! ALML_MARKET_APP_DISCONNECT マケアプ未起動
	public static final int STATUS_ALML_APPLICATION_ERROR = 22;		//! ALML_APPLICATION_ERROR イレギュラーエラー
	public static final int STATUS_ALML_JOIN_CANCEL = 23;		//! ALML_JOIN_CANCEL イレギュラーエラー
	public static final int STATUS_ALML_ALREADY_JOINED = 2;		//! ALML_ALREADY_JOINED イレギュラーエラー
	public static final int STATUS_ALML_APPLI_NOT_REGISTERED = 25;		//! ALML_APPLI_NOT_REGISTERED イレギュラーエラー
	public static final int STATUS_ALML_RESIGN_CANCELD = 26;		//! ALML_RESIGN_CANCELD イレギュラーエラー
	public static final int STATUS_ALML_NOT_JOINED = 28;		//! ALML_NOT_JOINED イレギュラーエラー
	
    /**
     * Current outcome as one of the STATUS_ constants; written by authStart, parseError and the
     * callback, and reset to 0 by the constructor and destroy.
     */
    public int Status = 0;
    public String IntentUrl = "";
    public String msg = "";

	/**
	 * destroy sets this to null; authStart and the callback use it without a null check, so they
	 * must run before destroy.
	 */
	private ALMLClient mAlmlClient;
	
	Activity activity;
	Handler handler;
	/**
	 * Public so the caller can set it after construction; while it is null, results are stored in
	 * Status but no one is notified.
	 */
	public AuSmartAuthDelegate delegate;

    /**
     * 認証処理の結果を通知するコールバック
     */
    public interface AuSmartAuthDelegate{      
        public void onInitialized(int result);    
        /**
         * Receives the final status and getMessage's "title$message" string for it, on success and
         * on failure.
         */
        public void onAuthorized(int result,String message);
    }

    public AuSmartAuth(Activity _a, String pubkey, Handler _h) {
    	activity =_a;
    	delegate = null;
    	Status = 0;
    	ALML_PUBLIC_KEY = pubkey;
    	mAlmlClient = new ALMLClient();
    	handler = _h;
    }
    
    /**
     * A second call finds the client already null and only resets Status.
     */
    public void destroy(){
    	Status = 0;
      	// サービス切断
    	if(mAlmlClient != null)
    	{
			mAlmlClient.unbind();
			mAlmlClient = null;
    	}
    }

	/**
	 * Posts the work to handler so that bind and authorizeLicense run on that handler's thread
	 * rather than the caller's.
	 */
	public void authStart(){
		// ハンドラのスレッドで実行する
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// ALMLバインド
				Log.d("AuSmartAuth", "run()");
				int result = mAlmlClient.bind(activity);
				Log.d("AuSmartAuth", "bind = " + result);
				// bind gives 0 on success; -1 becomes STATUS_NOAPP and any other non-zero value
				// becomes STATUS_BINDERROR.
				if ( result != 0 )  {
					if ( -1 == result ) {
						Log.d("AuSmartAuth", "STATUS_NOAPP");
						Status = STATUS_NOAPP;
					}
					else {
						Log.d("AuSmartAuth", "STATUS_BINDERROR");
						Status = STATUS_BINDERROR;
					}
				}
				
				if ( result == 0 ){
					//! 1.ALML 認証

					Log.d("AuSmartAuth", "authorizeLicense(" + activity.getPackageName() + ")");

					// The outcome comes back in mAlmlCallback together with the license string and
					// its createTime.
					mAlmlClient.authorizeLicense(activity.getPackageName(), mAlmlCallback, CACHE_TIME, SEED);
					Log.d("AuSmartAuth", "authorizeLicense() Called");
				}
				// After a bind failure Status is already set, so the delegate is told here; after
				// a successful bind, the delegate gets the outcome from mAlmlCallback.
				if ( Status != STATUS_WAIT ){
					//! 状態が確定していればここでメッセージを出す。
					if ( delegate != null ) {
						// This local hides the public msg field, which is left unchanged.
						String msg = getMessage(Status);
						delegate.onAuthorized(Status, msg );
					}
				}
			}
		});
	}

	/**
	 * Maps a non-zero authorizeLicense result code to a STATUS_ALML_ constant, stores it in Status
	 * and returns it. Here -1 means a connection error, unlike bind's -1. Codes with no case, such
	 * as -15 or -99, become STATUS_ERROR.
	 */
	int parseError(int result){
		switch (result) {
		case -1:		/*! 通信エラー	　	-1*/
			Log.d("AuSmartAuth", "ALML_CONNECT_ERROR");
			Status = STATUS_ALML_CONNECT_ERROR;
			break;
			
		case -2:			/*! サーバエラー	-2*/
			Log.d("AuSmartAuth", "STATUS_ALML_SERVER_ERROR");
			Status = STATUS_ALML_SERVER_ERROR;
			break;
			
		case -3:	/*! サーバーメンテナンス	-3*/
			Log.d("AuSmartAuth", "ALML_SERVER_MAINTENANCE");
			Status = STATUS_ALML_SERVER_MAINTENANCE;
			break;
			
		case -4:			/*! 認証エラー	-4*/
			Log.d("AuSmartAuth", "ALML_AUTH_ERROR");
			Status = STATUS_ALML_AUTH_ERROR;
			break;
			
		case -5:				/*! バージョンアップ中	-5*/
			Log.d("AuSmartAuth", "ALML_UPDATING");
			Status = STATUS_ALML_UPDATING;
			break;
			
		case -6:		/*! バージョンアップ実行要求	-6*/
			Log.d("AuSmartAuth", "ALML_NEED_VERSION_UP");
			Status = STATUS_ALML_NEED_VERSION_UP;
			break;
			
		case -7:		/*! アクセスエラー	-7*/
			Log.d("AuSmartAuth", "STATUS_ALML_ILLEGAL_ACCESS");
			Status = STATUS_ALML_ILLEGAL_ACCESS;
			break;
			
		case -8:			/*! 入力エラー	-8*/
			Log.d("AuSmartAuth", "ALML_INPUT_ERROR");
			Status = STATUS_ALML_INPUT_ERROR;
			break;
			
		case -9:	/*! パスワードロック	-9*/
			Log.d("AuSmartAuth", "ALML_CAPTCHA_ERROR");
			Status = STATUS_ALML_CAPTCHA_ERROR;
			break;
			
		case -10:			/*! -10*/
			Log.d("AuSmartAuth", "ALML_JOIN_CANCEL");
			Status = STATUS_ALML_JOIN_CANCEL;
			break;
			
		case -11:			/*! -11*/
			Log.d("AuSmartAuth", "ALML_ALREADY_JOINED");
			Status = STATUS_ALML_ALREADY_JOINED;
			break;
			
		case -12:			/*! -12*/
			Log.d("AuSmartAuth", "ALML_RESIGN_CANCELD");
			Status = STATUS_ALML_RESIGN_CANCELD;
			break;

		case -13:			/*! -13*/
			Log.d("AuSmartAuth", "ALML_NOT_JOINED");
			Status = STATUS_ALML_NOT_JOINED;
			break;
			
		case -14:			/*! -14*/
			Log.d("AuSmartAuth", "ALML_APPLI_NOT_REGISTERED");
			Status = STATUS_ALML_APPLI_NOT_REGISTERED;
			break;
			
		case -98:			/*! -98*/
			Log.d("AuSmartAuth", "ALML_MARKET_APP_DISCONNECT");
			Status = STATUS_ALML_MARKET_APP_DISCONNECT;
			break;

		default:		/*! その他エラー	*/
			Log.d("AuSmartAuth", "UNKNOWN ERROR");
			Status = STATUS_ERROR;
			break;
		}
		return Status;
	}

	 /**
	  * Builds "title$message" for a status so the receiver can split the text at the $; for
	  * example, STATUS_SUCCSESS gives "SUCCSESS$OK".
	  */
	 public String getMessage( int status )
	{
		String strTitle;
		String strMsg;

		switch ( status )
		{
		case STATUS_SUCCSESS:
			strTitle = "SUCCSESS";
			strMsg   = "OK";
			break;

		case STATUS_ALML_NEED_VERSION_UP:

			strTitle = "アプリバージョンエラー";
			strMsg   = "au one Marketのバージョンアップが未実施の為、ご利用できません。バージョンアップ完了後、再度アクセスしてください。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_SERVER_ERROR:

			strTitle = "サーバエラー";
			strMsg   = "au one Marketサーバでエラーが発生している為、現在ご利用できません。しばらく経ってから再度アクセスしてください。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_CONNECT_ERROR:

			strTitle = "通信エラー";
			strMsg   = "通信エラーが発生しました。通信状態をご確認後、再度接続してください。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_AUTH_ERROR:

			strTitle = "ユーザ認証エラー";
			strMsg   = "ご登録されているau one-ID/PWでの認証ができません。入力情報をご確認ください。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_UPDATING:

			strTitle = "アプリバージョンエラー";
			strMsg   = "au one Marketアプリケーションのバージョンアップを実施中の為、ご利用できません。バージョンアップ完了後、再度アクセスしてください。アプリケーションを終了します。";
			break;
		case STATUS_ALML_SERVER_MAINTENANCE:

			strTitle = "サーバメンテナンス中";
			strMsg   = "au one Marketサーバがメンテンナンス中の為、ご利用ができません。アプリケーションを終了します。";
			break;

		case STATUS_ALML_ILLEGAL_ACCESS:

			strTitle = "アクセスエラー";
			strMsg   = "アクセスエラーが発生しました。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_INPUT_ERROR:

			strTitle = "アクセスエラー";
			strMsg   = "アクセスエラーが発生しました。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_APPLI_NOT_REGISTERED:

			strTitle = "予期しないエラー";
			strMsg   = "予期しないエラーが発生したました。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_APASS_STATUS_NOT_JOINED:

			strTitle = "認証エラー";
			strMsg   = "auスマートパスに加入されておりません。アプリケーションを終了します。";
			break;
			
		case STATUS_ALML_CAPTCHA_ERROR:
			strTitle = "認証エラー";
			strMsg   = "パスワードがロックされ、ご利用できません。アプリケーションを終了します。";
			break;
			
		// Statuses without a case of their own, among them STATUS_NOAPP, STATUS_BINDERROR,
		// STATUS_AUTHFAIL and STATUS_ERROR, all get the generic unexpected-error text.
		default:
			strTitle = "予期しないエラー";
			strMsg   = "予期しないエラーが発生したました。アプリケーションを終了します。";
			break;
		}
        return strTitle +"$" +strMsg ;
	}
	 
	   /*
         * 認証結果コールバック
         */
        private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {

                // Runs when authorizeLicense finishes. It unbinds first so the service connection
                // is released whatever the result, then sets Status and notifies the delegate if
                // one is set.
                @Override
                public void onAuthorizeLicenseResult(int resultCode,
                                String license, String createTime,
                                Map<String, Object> resultInfo) {

        		  Log.d("AuSmartAuth", "IALMLClientCallback result=" + resultCode);
                	
                  // unbind
                  mAlmlClient.unbind();
                  // result
                  switch (resultCode) {

                  // Code 0 means ALML answered; the app is accepted only if the smart pass state
                  // allows it and the license decrypts to the expected text.
                  case 0:	// 成功
                      Log.d("AuSmartAuth", "ACCOUNTSTATUS=" + resultInfo.get(ACCOUNTSTATUS));
                      Log.d("AuSmartAuth", "APASSSTATUS=" + resultInfo.get(APASSSTATUS));

                      // スマートパスの加入状況を確認する
                      int apassStatus = new Integer(resultInfo.get(APASSSTATUS).toString());
                      // For example, apassStatus 1 matches none of the three checks and leaves
                      // Status at STATUS_WAIT, so the license is checked next.
                      if ( apassStatus == 2 ) {
                              Status = STATUS_ALML_APASS_STATUS_NOT_JOINED;
                      }
                      else {
                              if ( apassStatus == 0 ) {
                                      Status = STATUS_ALML_APASS_STATUS_NOT_APASS_APPLI;
                              }
                              else {
                              		//! PASS申込み状況を取得できん！
                                      if ( apassStatus == -1 ) {
                                              Status = STATUS_ALML_APASS_STATUS_ERROR;
                                      }
                              }
                      }

                      // A smart pass failure above has already changed Status, which skips the
                      // whole license check.
                      if ( Status == STATUS_WAIT ) {
                      	//! ライセンスの正当性確認.
                      	
                          // ライセンスを公開鍵で復号し、作成日時とシードの連結と一致するかをチェック
                      	if ( null != license ) {
                      		Log.d("AuSmartAuth", "L0");
							// Base64デコード
							byte[] data = (byte[]) Base64.decode(ALML_PUBLIC_KEY, 2);

							// 公開鍵生成
							java.security.PublicKey mPublicKey = null;
							// Builds the RSA public key. Any failure here or in a later step sets
							// STATUS_AUTHFAIL, and each later step is guarded by Status ==
							// STATUS_WAIT, so cipher and mPublicKey are never used while null.
							try {
								KeyFactory kf = KeyFactory.getInstance("RSA");
								EncodedKeySpec keySpec = new X509EncodedKeySpec(data);
								mPublicKey = kf.generatePublic(keySpec);
    							Log.d("AuSmartAuth", "L1");
							} catch (NoSuchAlgorithmException e) {
      							Log.d("AuSmartAuth", "E0");
								Status = STATUS_AUTHFAIL;
							} catch (InvalidKeySpecException e) {
      							Log.d("AuSmartAuth", "E1");
								Status = STATUS_AUTHFAIL;
							}
							
							Cipher cipher = null;
                      		if ( Status == STATUS_WAIT ) {
                      			Log.d("AuSmartAuth", "L2");
                              	try {
									cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      								Log.d("AuSmartAuth", "L3");
								} catch (NoSuchAlgorithmException e) {
		      						Log.d("AuSmartAuth", "E2");
									Status = STATUS_AUTHFAIL;
								} catch (NoSuchPaddingException e) {
		      						Log.d("AuSmartAuth", "E3");
									Status = STATUS_AUTHFAIL;
								}
                      		}

							if ( Status == STATUS_WAIT ) {
	                          	try {
        							Log.d("AuSmartAuth", "L4");
									// Because decryption uses the public key, only data encrypted
									// with the matching private key decrypts to the expected text.
									cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
    								Log.d("AuSmartAuth", "L5");
								} catch (InvalidKeyException e) {
		      						Log.d("AuSmartAuth", "E4");
									Status = STATUS_AUTHFAIL;
								}
							}

						    byte[] decryptData = null;
                      		if ( Status == STATUS_WAIT ) {
      							Log.d("AuSmartAuth", "L6");
								// The license is Base64 text and is decoded with the same flag as
								// the key before it is decrypted.
								byte[] byteEditText = Base64.decode(license, 2);
								try {
      								Log.d("AuSmartAuth", "L7");
									// License bytes with a wrong length or wrong padding throw
									// here, and the status becomes STATUS_AUTHFAIL.
									decryptData = cipher.doFinal(byteEditText);
	    							Log.d("AuSmartAuth", "L8");
								} catch (IllegalBlockSizeException e) {
									Log.d("AuSmartAuth", "E5");
									Status = STATUS_AUTHFAIL;
								} catch (BadPaddingException e) {
									Log.d("AuSmartAuth", "E6");
									Status = STATUS_AUTHFAIL;
								}
								
	                            if ( Status == STATUS_WAIT ) {
      								Log.d("AuSmartAuth", "L9");
									// Converts the bytes to text with the platform default charset
									// before the comparison.
									String strResult = new String(decryptData);

									// The license must decrypt to exactly createTime followed by
									// SEED. For example, createTime "12345" must give
									// "12345CALBERA"; anything else is STATUS_AUTHFAIL.
									if (strResult.equals(createTime + SEED)) {
										Log.d("AuSmartAuth", "SUCCESS");
										 Status = STATUS_SUCCSESS;
									} else {
										Log.d("AuSmartAuth", "AUTHFAIL");
		                                Status = STATUS_AUTHFAIL;
									}
	                            }
                            }
                      		
                      	} else {
                        	// Reached when ALML returned code 0 but gave no license.
                        	Log.d("AuSmartAuth", "OTHER ERROR");
                      		Status = STATUS_ERROR;
                      	}
                      }
                      break;

                  default:
                      // parseError has already written Status; this assignment stores the same
                      // value again.
                      Status = parseError(resultCode);
                      break;
                  }

                  // デリゲートへ結果を通知
                  if ( delegate != null ) {
                	 //! 成功失敗かかわらずコールバック

                	 Log.d("AuSmartAuth", "call delegate");
                     // Runs for every outcome of the callback, success included, so the delegate
                     // always gets the final status together with its text.
                     String msg = getMessage(Status);
                     delegate.onAuthorized(Status, msg );
                  }
                  
          }
        };

        /**
         * Does nothing after destroy, because the client is then null.
         */
        public void cacheClear(){
        	if ( mAlmlClient != null ){
        		mAlmlClient.clearCache(activity);
        	}
        }

}
