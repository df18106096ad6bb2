/*
 * Connects a Unity game to AuSmartAuth. Unity gets the shared object from instance(), then calls
 * Auth_Create and later Auth_Start. Each of these queues its work on the Android UI thread and
 * returns true at once. Results come back through m_AuthDelegate, which forwards status codes to
 * the Unity object named by m_UnityObject through UnitySendMessage. Both queued tasks share m_Auth
 * and the m_bCreating flag, and Auth_Dispose detaches and destroys m_Auth on the calling thread.
 */
package jp.co.calbera.unity.plugin.alml2;

import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ALML2 {
	
	static String eTAG = "ALML2";

	AuSmartAuth m_Auth ;
	Handler m_Handler ;
	String m_UnityObject ;
	boolean m_bCreating ;
	
	static ALML2 s_Instance;
	
	/**
	 * Creates the shared instance on the first call and returns that same one afterwards. It is
	 * typed as Object for the caller.
	 */
	public static Object instance() {
		Log.d( eTAG , "instance()" );
		if( s_Instance == null )
		{
			Log.d( eTAG , "instance() 2" );
			s_Instance = new ALML2();
		}
		Log.d( eTAG , "instance() 3" );
		return s_Instance;
	}
	
	public ALML2() {
		Log.d( eTAG , "ALML2()" );
	}

	//Create
	public boolean Auth_Create( String p_PublicKey , String unityObject)
	{
		Log.d( eTAG , "Auth_Create " );
		// Copied to a final local so the anonymous Runnable can capture it.
		final String a_PublicKey = p_PublicKey ;
		// Set before queueing so that the onInitialized message goes to the object passed in this
		// call.
		m_UnityObject 	= unityObject;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// This is set on the UI thread, where Auth_Start's runnable waits for it, so a start
				// queued before this runnable doesn't wait for a flag that only this runnable clears.
				m_bCreating		= true;
				try
				{
					Log.d( eTAG , "Auth_Creating " );
					// Built inside the runnable, so the no-argument Handler binds to the UI
					// thread's Looper.
					m_Handler = new Handler() ;
					m_Auth = new AuSmartAuth(UnityPlayer.currentActivity, a_PublicKey , m_Handler ) ;
					m_Auth.delegate = m_AuthDelegate ;
					Log.d( eTAG , "Auth_Created " + m_Auth.Status );
					if( m_AuthDelegate != null )
					{
						// STATUS_SUCCSESS is reported after creation succeeds and STATUS_ERROR if creation throws.
						m_AuthDelegate.onInitialized(  AuSmartAuth.STATUS_SUCCSESS ) ;
					}
				} catch( Exception ex )
				{
					Log.d( eTAG , "Auth_Create Error " + ex.toString() );
					if( m_AuthDelegate != null )
					{
						m_AuthDelegate.onInitialized(  AuSmartAuth.STATUS_ERROR ) ;
					}
				} finally {
					m_bCreating = false ;
				}
			}});
		// The real outcome arrives later through onInitialized, not through this return value.
		return true ;
	}

	//Dispose
	public boolean Auth_Dispose()
	{
		Log.d( eTAG , "Auth_Dispose" );
		// A call before creation, or a second call, does nothing.
		if( m_Auth != null )
		{
			// Cleared first so the destroyed object keeps no reference to this delegate.
			m_Auth.delegate = null ;
			m_Auth.destroy();
			m_Auth = null ;
		}
		return true ;
	}
	
	
	public boolean Auth_Start(String unityObject)
	{
		Log.d( eTAG , "Auth_Start " + unityObject );

		m_UnityObject = unityObject;

		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try
				{
					Log.d( eTAG , "Auth_Start auth.start()" );
					// wait until Auth_Create has finished on the UI thread
					while( m_bCreating )
					{
						try {
							Thread.yield();
							Thread.sleep(100); } catch( Exception ex ) {}
					}
					// If creation failed, this reports STATUS_ERROR with message "ERROR" instead of
					// starting.
					if( m_Auth == null )
					{
						if( m_AuthDelegate != null )
						{
							m_AuthDelegate.onAuthorized( AuSmartAuth.STATUS_ERROR , "ERROR" ) ;
						}
					} else
					{
						// The result is reported later through the delegate's onAuthorized.
						m_Auth.authStart() ;
					}
				} catch( Exception ex )
				{
					if( m_AuthDelegate != null )
					{
						m_AuthDelegate.onAuthorized( AuSmartAuth.STATUS_ERROR , "ERROR" ) ;
					}
				}
			}
		});

		return true ;
	}
	
	private AuSmartAuth.AuSmartAuthDelegate m_AuthDelegate = new AuSmartAuth.AuSmartAuthDelegate()
	{
		@Override
		public void onInitialized(int stat)
		{
			Log.d( eTAG , "onInitialized " + stat );
			try {				
				// Exceptions from sending are swallowed, so a failed message is not retried.
				UnityPlayer.UnitySendMessage( m_UnityObject, "onInitialized", Integer.toString(stat));
			} catch( Exception ex )
			{
			}
		}
		@Override
		public void onAuthorized(int stat , String msg){
			Log.d( eTAG , "onAuthorized stat= " + stat + "," + msg );
			try {				
				// Status and message are joined with "$". For example, stat 0 and msg "OK" are
				// sent as "0$OK".
				UnityPlayer.UnitySendMessage( m_UnityObject, "onAuth", Integer.toString(stat)+"$"+msg);
			} catch( Exception ex )
			{
			}
		}
		
	};
}
