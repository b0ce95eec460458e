/*
 * Wraps a native scanning engine as a process-wide singleton. createInstance or
 * createClosureInstance checks, installs and loads the engine, stores the application context that
 * later calls use, and createInstance also starts license authentication, so one of them must run
 * before any instance method. Instance methods reach the engine through EdexJNI, and each reloads
 * the engine and retries once if the native method is not linked. Root checks, on-demand scans and
 * updates share busy flags kept by FileSetup: getVGuardStatus claims a flag only when none is set,
 * and setVGuardStatus clears it, so these tasks exclude one another while a flag is held. Realtime
 * scanning is driven by sending command intents to a host service, and logs go to local files or
 * to the server through ServerReporter.
 */
package kr.co.zenvenix.vguard2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Anti Virus Core Library V-Guard2.0
 */

public class VGuard {

    /**
     * Outcome codes of CheckVersion, Update and closureUpdate; any engine or updater code outside
     * the mapped ones falls back to ERROR_UNKNOWN.
     */
    public enum UpdateResult { 
		OK, /* update OK */
		OLD_VERSION, /* fail - old version */
		LAST_VERSION, /* fail - last version */
		ERROR_UNKNOWN, /* fail - unknown error */
		ERROR_SOCKET, /* fail - not connected */
		ERROR_TIMEOUT, /* fail - time out */
		ERROR_LICENSE  /* fail - license error */
	}
    
    public enum UpdateType {
		VERSION_CHECK, /* check version */
		UPDATE,
		AUTO,
        NONUI,
        BackgroundNonUI
	}
    
    /**
     * The single shared instance, set only by initialize or initClosureInstance; isLicenseValid
     * and LogVirus dereference getInstance(), so they need a created instance.
     */
    private static VGuard instance;
	/**
	 * Context stored at initialization and used by many instance methods; it stays null until an
	 * initializer has run, which is why several methods test it first.
	 */
	private static Context appContext;
	/**
	 * Holds whichever command intent the start and stop methods built last; it is shared across
	 * calls.
	 */
	private static Intent serviceIntent = null;
	/**
	 * Server address and port; loadHostFromAssets overwrites both during initClosureInstance.
	 */
	public static String 		hostIP = "203.0.113.45";
	public static int    		hostPort = 8080;
	/**
	 * Key sent with pattern updates and virus logs; filled from the vguard.key asset by initialize
	 * when empty, set to a fixed value by initClosureInstance when empty, or replaced through
	 * setAuthKey.
	 */
	public static String		AuthKey = "";
	public static String		VerSDK = "2.000.20181106.38582"; /* sdk version */ 
	/**
	 * IsRealtimeScaning needs a nonzero value here to report a running realtime scan.
	 */
	public static byte			realscan_state = 0;
	/**
	 * The SCAN_OPT_ values are overlapping bit masks: SCAN_OPT_USER (17) and SCAN_OPT_SYSTEM (9)
	 * share the low bit, and SCAN_OPT_ENTIRE (29) equals SCAN_OPT_USER | SCAN_OPT_SYSTEM |
	 * SCAN_OPT_ROOT, which is what VarietyAppList tests for.
	 */
	public static final int		SCAN_OPT_RUNNING = 32 + 1;				
	public static final int		SCAN_OPT_USER = 8 + 8 + 1;				
	public static final int		SCAN_OPT_SYSTEM = 8 + 1;				
	public static final int		SCAN_OPT_ROOT = 4;						
	public static final int		SCAN_OPT_SDCARD = 2;					
	public static final int		SCAN_OPT_ENTIRE = 16 + 8 + 4 + 1;		
	public static String 		ServiceName = "";
    
	public static boolean		NonUIScanActivityMode = false;
	public static boolean     	isFirstRealscanEnded = false;

	/**
	 * Total set by Checkup_TotalFile; Checkup_CurrentStatus compares the engine's progress field
	 * with it to detect the end of a scan, so the total must be fetched before polling.
	 */
	private static int 			scanFileCount = 0;

	public static String		hostAppname = "SDK";
	
    /**
     * Passed to the native ContextCallHIGHT call when an instance is created.
     */
    private static String 		defaultKey = "invalid";

    private static String		cachedDeviceId = null;
    private static String		cachedPackageName = null;
    
	/**
	 * Serializes createInstance so that concurrent callers run initialize at most once;
	 * createClosureInstance does not take it.
	 */
	private static Lock lock = new ReentrantLock();

	/**
	 * Private, so instances come only from the two initializers.
	 */
	private VGuard(){ }

	/**
	 * Returns true only when the stored license decrypts to a yyyy-MM-dd date that has not yet
	 * passed. Several false paths also start an asynchronous LicenseAuthTask, so a later call can
	 * succeed once it finishes.
	 */
	private static boolean isLicenseValid(){

		String errorMSG = "라이센스 오류입니다. 사업소에 문의 하시기 바랍니다.";
		String errors[] = {"VALID", "UPDATE", "INVALID","EXPIRED","ERROR"};

		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);

		if( !DeviceInfo.isDeviceIdAvailable(appContext) ){
			return false;
		}

		// Auth data stored in an older format (API 26 and up) or without a stored version (API 9
		// and up) forces re-authentication before the license is read.
		if( !FileSetup.isAuthFormatCurrent() && android.os.Build.VERSION.SDK_INT >= 26 ){
			new LicenseAuthTask(appContext).execute();
			return false;
		}

		if(FileSetup.getLicenseData() == null || FileSetup.getLicenseData().equals("")){
			new LicenseAuthTask(appContext).execute();
			return false;
		}
		if( !FileSetup.isAuthVersionStored() && android.os.Build.VERSION.SDK_INT >= 9 ){
			new LicenseAuthTask(appContext).execute();
			return false;
		}
		// Decryption is keyed on the device identifier as well as on the stored data, and yields
		// either a date or a status word.
		String key = getInstance().decryptData(FileSetup.getLicenseData());

		if( key.equals("DECERROR") ){
			new LicenseAuthTask(appContext).execute();
			return false;
		}
		// Status words mean there is no usable date; an "ERROR" here comes from decryptData's
		// null-or-empty guard.
		for(int i=0;i<errors.length;++i){
			if( key.equals(errors[i]) ) return false;
		}

		SimpleDateFormat simDate = new SimpleDateFormat("yyyy-MM-dd"); 
		Date LicenseDate = null;
		try {
			LicenseDate = simDate.parse(key);
		} catch (ParseException e) {

			e.printStackTrace();
			return false;
		}

		long diff;
		long diffDays;

		// Worked example: with the license date parsed as midnight today, diff is minus the hours
		// elapsed today, and integer division truncates toward zero to 0, so the license stays
		// valid all day. With yesterday's date, diff lies between one and two days negative, which
		// gives -1 and an invalid result.
		diff = LicenseDate.getTime() - today.getTime();
		diffDays = diff / (1000 * 60 * 60 * 24);
		if(diffDays < 0)
		{
			return false;
		}

		return true;
	}


    /**
     * Engine Pre-Initialization.
     * @param context Context
     * @return VGuard Instance
     * @throws <b><tt>TimeoutException</tt></b> Engine check failed
     * @throws <b><tt>NullPointerException</tt></b> context object(Application Context) is not exist.
     * @throws <b><tt>IOException</tt></b> Engine Installation Failed.
     */

	private static VGuard initialize(Context context) throws TimeoutException, IOException, NullPointerException , EssentialPermissionException, ConnectivityException, IntegrityCheckException{

		if( context == null ){
			System.err.println("Context is null, returning NullpointerException");
			throw new NullPointerException("Context is null, returning NullpointerException");
		}

		// Initialization refuses to go on without an active, connected network, and throws before
		// any state is stored.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if( ni == null || !ni.isConnected() )
		{
			System.err.println("Network is net Connected, returning ConnectivityException");
			throw new ConnectivityException("Network is net Connected, returning ConnectivityException");
		}


		// The context and FileSetup must be set before the busy flags are cleared and before any
		// engine call, since those calls read appContext.
		appContext = context;	
		FileSetup.init(context);
		FileSetup.setScanRunning(false); 

		FileSetup.setUpdateRunning(false);	

		FileSetup.setRootCheckRunning(false); 

		// Only an empty key is replaced, so a key assigned to AuthKey before initialization
		// survives.
		if( AuthKey.equals("")) {
			loadAuthKeyFromAssets(context);
		}

		int loadEngineResult = 1;



		if( !DeviceInfo.isDeviceIdAvailable(appContext) ){
			throw new EssentialPermissionException("Essential Permission 'READ_PHONE_STATE' is not granted !_1");
		}
		// checkEngine codes: 0 means the engine is ready and installation is skipped; 1, 3, 4 and
		// 5 throw the matching exception; any other nonzero code installs the engine, retrying
		// once if the first install returns 0.
		int checkEngine_result = EngineInstaller.checkEngine(appContext);

		if( checkEngine_result != 0 ){
			if( checkEngine_result == 1 ){
				System.err.println("CheckEngine Failed, returning TimeoutException");
				throw new TimeoutException();
			}

			else if( checkEngine_result == 3 ){
				System.err.println("CheckEngine Failed, returning IOException");
				throw new IOException("CheckEngine Failed");
			}
			else if( checkEngine_result == 4){
				System.err.println("CheckEngine Failed, returning IntegrityCheckException");
				throw new IntegrityCheckException("Can not checking V-Guard2.0 Files Integrity");
			}else if (checkEngine_result == 5){
				System.err.println("CheckEngine Failed, returning NullPointerException");
				throw new NullPointerException();
			}

			Log.i("VGuard2", "Add Engine");

			int installEngineResult =
					EngineInstaller.installEngine(appContext, 1);

			if( installEngineResult == 0 )
			{
				installEngineResult =
						EngineInstaller.installEngine(appContext, 1);
				if( installEngineResult == 0 ){
					System.err.println("AddEngine Failed, returning IOException");
					throw new IOException("AddEngine Failed");
				}
			}
		}
		// A 0 from loadEngine is retried once before throwing; the result is kept for the instance
		// check below.
		loadEngineResult = EngineInstaller.loadEngine(appContext); 

		if( loadEngineResult == 0 )
		{
			loadEngineResult = EngineInstaller.loadEngine(appContext);
			if( loadEngineResult == 0 ){
				System.err.println("loading dba Failed, returning IOException");
				throw new IOException("LoadDBA Failed");
			}
		}

		LicenseAuthTask task_auth = null;

		if( !DeviceInfo.isDeviceIdAvailable(appContext) ){
			throw new EssentialPermissionException("Essential Permission 'READ_PHONE_STATE' is not granted !_2");
		}

			// Authentication starts when it has never completed, when no last-check time is
			// stored, when that time is more than 25 whole days old, or when the stored auth data
			// needs the version or format refresh.
			if( !FileSetup.isAuthCompleted() ){
				Log.i("VGuard2","Auth Start");
				task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
			}else{
				Log.i("VGuard2", "Normal Start, Engine OK");
				Date today = new Date();

				String lastcheckDate = FileSetup.getLastCheckDate();

				if( lastcheckDate == null || lastcheckDate.equals("") )
				{
					Log.i("VGuard2", "Retry Auth");
					task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
				}
				else{

					// Stored as milliseconds since the epoch. Example: 25 days and 23 hours ago
					// gives diffDays 25 by integer division, which is not above 25, so there is no
					// re-authentication; 26 days gives 26 and re-authenticates.
					long checkdate  = Long.parseLong(lastcheckDate);

					long diff;
					long diffDays;

					diff = today.getTime() - checkdate;
					diffDays = diff / (1000 * 60 * 60 * 24);
					if(diffDays > 25 )
					{	
						Log.i("VGuard2", "Retry Auth");
						task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
					}
					else{
						if( !FileSetup.isAuthVersionStored() && android.os.Build.VERSION.SDK_INT >= 9 ){
							task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
						}

						if( !FileSetup.isAuthFormatCurrent() && android.os.Build.VERSION.SDK_INT >= 26 ){

							task_auth = (LicenseAuthTask) new LicenseAuthTask(appContext).execute();
						}
					}
				}
			}

			// Waits at most 2 seconds for the task; an interruption, failure or timeout is only
			// logged, and initialization carries on without cancelling the task.
			try {
				if(task_auth != null){
					task_auth.get(2000,TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				System.out.println("license authrizing interrupt Exception");
			} catch (ExecutionException e) {

				System.out.println("license authrizing Execution Exception");
			} catch (java.util.concurrent.TimeoutException e) {

				System.out.println("license authrizing Timeout Exception");
			}

		// Only a load result of 1 creates the instance; any other nonzero result leaves instance
		// unchanged, and that is null because createInstance calls this method only when it is
		// null.
		if( loadEngineResult == 1 )
		{
			try{
				// A missing native link here is ignored, so the instance is still created.
				new EdexJNI().ContextCallHIGHT(appContext, defaultKey);
			}catch(UnsatisfiedLinkError e){
			}
			
			instance = new VGuard();

			System.out.println("returning vg instance"); 
		}
		else 
		{
			System.out.println("loadlibrary failed, returning Null instance"); 
		}
		return instance;

	}

    /**
     * Engine Pre-Initialization.
     * @param context Context
     * @return VGuard Instance
     * @throws <b><tt>TimeoutException</tt></b> Engine check failed
     * @throws <b><tt>NullPointerException</tt></b> context object(Application Context) is not exist.
     * @throws <b><tt>IOException</tt></b> Engine Installation Failed.
     * @throws <b><tt>EssentialPermissionException</tt></b> Essential Permission 'READ_PHONE_STATE' is not granted
	 * @throws <b><tt>ConnectivityException</tt></b> Network is not Connected
	 * @throws <b><tt>IntegrityCheckException</tt></b> V-Guard own Files Integrity Check is failed.
     */

	public static VGuard createInstance(Context context) throws TimeoutException, IOException,NullPointerException , EssentialPermissionException, ConnectivityException, IntegrityCheckException{
		// The null test and initialize run under the lock. The three caught exception types are
		// rethrown as new exceptions without the original message, while the other checked
		// exceptions pass through unchanged.
		try{
			lock.lock();
			if(instance == null){
				instance = initialize(context);
			}
		}catch(TimeoutException e1){
			throw new TimeoutException();
		}catch(IOException e2){
			throw new IOException();
		}catch(NullPointerException e3){
			throw new NullPointerException();
		}finally{
			// Released in finally, so a throwing initialize does not leave the lock held.
			lock.unlock();
		}

		// Clears all three task flags on every call, including when an instance already existed.
		FileSetup.setScanRunning(false);
		FileSetup.setUpdateRunning(false);
		FileSetup.setRootCheckRunning(false);
		return instance;
	}

    /**
     * get VGuard Instance.

     * @return VGuard Instance
     */

	public static VGuard getInstance(){
		return instance;
	}
	
	/**
	 * Reads the vguard.key asset, matched case-insensitively at the asset root, into AuthKey with
	 * carriage returns and line feeds removed; an I/O failure sets AuthKey to empty.
	 */
	private static void loadAuthKeyFromAssets(Context context){

		if( context == null ) {
			AuthKey = "";
		}
		AssetManager assetManager = context.getResources().getAssets();

		String[] assetList = null;

		InputStream is;
		long filesize;

		try {
			assetList = assetManager.list("");

			for(int i=0; i<assetList.length; ++i){
				if( assetList[i].toLowerCase().equals("vguard.key") ){
					is = assetManager.open(assetList[i], AssetManager.ACCESS_BUFFER);
					filesize = is.available();
					byte[] tempdata = new byte[(int) filesize];
					is.read(tempdata);
					is.close();
					AuthKey = new String(tempdata, 0, tempdata.length).replace("\r", "").replace("\n", "");
				}
			}

		}catch (IOException e) { 
			AuthKey = ""; 
		}
	}
	/**
	 * This is method for modification AuthKey.
	 *
	 * @param newKey new key.
	 */
	public void setAuthKey(String newKey){
		AuthKey = newKey;
	}

	/**
	 * This is method for operate Normal Realtime Scan.
	 * @param strSeviceName Service action name.
	 */

	public void StartRealtimeScan(String strSeviceName)
	{
		// Sends two commands to the service named by the action string, first START_RUNAPP_SCAN
		// and then START_INSTAPP_SCAN, under the VGUARD extra. Without a created instance
		// appContext is null, and the resulting NullPointerException is only logged.
		try{

			serviceIntent = new Intent(strSeviceName);
			serviceIntent.putExtra("VGUARD", "START_RUNAPP_SCAN");
			if (serviceIntent != null) {
				appContext.startService(serviceIntent);
			}

			serviceIntent = new Intent(strSeviceName);
			serviceIntent.putExtra("VGUARD", "START_INSTAPP_SCAN");
			if (serviceIntent != null) {
				appContext.startService(serviceIntent);
			}

		}catch(NullPointerException e){

			Log.e("EXCEPTION", "StartRealtimeScan NullPointerException");
		}
	}

	/**
	 * This is method for operate Stop Realtime Scan.
	 * @param strSeviceName Service action name.
	 */

	public void StopRealtimeScan(String strSeviceName)
	{

		// Sends the two matching stop commands, and only after both calls stopService with the
		// last intent.
		try{
			serviceIntent = new Intent(strSeviceName);
			serviceIntent.putExtra("VGUARD", "STOP_RUNAPP_SCAN");
			if (serviceIntent != null) {
				appContext.startService(serviceIntent);
			}

			serviceIntent = new Intent(strSeviceName);
			serviceIntent.putExtra("VGUARD", "STOP_INSTAPP_SCAN");
			if (serviceIntent != null) {
				appContext.startService(serviceIntent);
			}

			if (serviceIntent != null) {
				appContext.stopService(serviceIntent);
			}

		}catch(NullPointerException e){
			System.err.println("StopRealtimeScan is failed");
		}
	}


	/**
	 * This is method for check Realtime scan is running.
	 * @return boolean True=Run, False=Not Run.
	 */

	public boolean IsRealtimeScaning()
	{
		// Reports true only when some running service belongs to a package equal to this app's
		// process name and realscan_state is nonzero; a null context or manager is caught and
		// yields false.
		try{
		boolean result_s = false;
		ActivityManager activityManager = (ActivityManager) appContext .getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> appList_s = activityManager.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> iterator_s = appList_s.iterator();
		ActivityManager.RunningServiceInfo runningServiceInfo;

		while (iterator_s.hasNext()) {

			runningServiceInfo = iterator_s.next();
			if( appContext.getApplicationInfo().processName.equals(runningServiceInfo.service.getPackageName()))
				if(realscan_state != 0){
					result_s = true;		  
					break;
				}
			result_s = false;
		}
		return result_s;

		}catch(NullPointerException e){
			Log.e("EXCEPTION", "IsRealtimeScaning NullPointerException!");
		}
		return false;
	}
	
    /**
     * Rooting Check Method to the android device.
     * 
     * If another V-Guard2.0 task is working, result will be "false".
     
     * @param type 0 or 1
     * @return boolean "true" is Rooted!! "false" is not Rooted.
     * @throws Exception Details of the error will be contained
     */

	public boolean RootedCheck(int type)	throws Exception
	{

		// Returns false without checking when there is no context, when the type is not 0 or 1, or
		// when another task holds a busy flag; otherwise it claims the root-check flag and
		// releases it on the exits below.
		if( appContext == null){
			return false;
		}


		if( type == 0 || type == 1 )	{
			;
		}
		else
		{
			System.out.println("RootedCheck1 - commanded option is not granted");
		    return false;
		}

		String result_rooting = "";			
		String strPara = "";
		String strException = "Cannot RootingCheck"; 	
	    
		if( getVGuardStatus(1) )
			return false;
		else{		
			try
			{
				strPara = Build.TAGS;

				// The root check state goes to 1 before the native call, to 2 when the call fails
				// and to 4 when it succeeds; the last two are saved through FileSetup.
				FileSetup.setRootCheckState(1);

				try{
					// If the native method is not linked, the engine is reloaded and the call is
					// retried once.
					result_rooting = new EdexJNI().SystemCheck(type, strPara);

				}catch(UnsatisfiedLinkError u){

					EngineInstaller.loadEngine(appContext);
					result_rooting = new EdexJNI().SystemCheck(type, strPara);

				}

				// An empty string means the engine could not run the check; for type 1 the message
				// names the symbol lookup.
				if( 0 == result_rooting.length() )
				{
					FileSetup.setRootCheckState(2);
					FileSetup.save(appContext);
					setVGuardStatus(1,false);


					strException = "Cannot RootingCheck by EngineLoading fail";	
					if( type == 1 )
						strException = "Cannot RootingCheck by EngineLoading, dlsym fail";	
					throw new Exception(strException);
				}
				else if( '*' == result_rooting.charAt(0) )
				{
					FileSetup.setRootCheckState(2);
					FileSetup.save(appContext);
					setVGuardStatus(1,false); 

					// Native failures start with '*' and carry a code at index 4, where 's' and
					// 'o' select the dlsym and dlopen messages.
					if(result_rooting.charAt(4) == 's')
					{
						strException = "Cannot RootingCheck by dlsym fail";	
					}
					else if(result_rooting.charAt(4) == 'o')
					{
						strException = "Cannot RootingCheck by dlopen fail";	
					}
					else
					{
						strException = "Cannot RootingCheck by Unknown";
					}

					throw new Exception(strException);
				}

				FileSetup.setRootCheckState(4);
				FileSetup.save(appContext);
				// A successful result is comma-separated, and a second field above zero means
				// rooted: "x,0" gives false and "x,1" gives true. A missing or non-numeric second
				// field ends up in the catch below.
				String[] result_value = result_rooting.split(",");

				if( Integer.parseInt( result_value[1] ) > 0 ){

					setVGuardStatus(1,false);
					return true;
				}
				else{
					setVGuardStatus(1,false);
					return false;
				}
			}catch(Exception e)	{
				System.out.println("result rooting = exception");
				setVGuardStatus(1,false);

				strException = "Cannot RootingCheck : "+e.getMessage();
				throw new Exception(strException);
			}
		}
	}

    /**
     * Rooting Check Method to the android device.
     * @param type 0 or 1
     * @param temp Don't Care
     * @return int result rooted code.
     * @throws <b><tt>Exception</tt></b> Details of the error will be contained
     */

	public int RootedCheck(int type,int temp) throws Exception
	{
		// Follows the same flow as the boolean RootedCheck, but returns 0 where that method
		// returns false and turns a successful result into a code through parseRootingResult.
		String result_rooting = "";	
		String strException = "Cannot RootingCheck"; 
		if( appContext == null){
			return 0;
		}

		if( type == 0 || type == 1 ) {

		}
		else
		{
			System.out.println("RootedCheck2 - commanded option is not granted");
			return 0;
		}

		if( getVGuardStatus(1) )
			return 0;
		else{
			try
			{
				String strPara = Build.TAGS;
	
				FileSetup.setRootCheckState(1);

				try{
					result_rooting =  new EdexJNI().SystemCheck(type, strPara);
				}catch(UnsatisfiedLinkError u){

					EngineInstaller.loadEngine(appContext);

					result_rooting =  new EdexJNI().SystemCheck(type, strPara);
				}
				if( 0 == result_rooting.length() )
				{
					FileSetup.setRootCheckState(2);
					FileSetup.save(appContext);
					setVGuardStatus(1,false);


					strException = "Cannot RootingCheck by EngineLoading fail";	
					if( type == 1 )
						strException = "Cannot RootingCheck by EngineLoading, dlsym fail";	
					throw new Exception(strException);
				}
				else if( '*' == result_rooting.charAt(0) )
				{
					FileSetup.setRootCheckState(2);
					FileSetup.save(appContext);
					setVGuardStatus(1,false);


					if(result_rooting.charAt(4) == 's')
					{
						strException = "Cannot RootingCheck by dlsym fail";	
					}
					else if(result_rooting.charAt(4) == 'o')
					{
						strException = "Cannot RootingCheck by dlopen fail";		
					}
					else
					{
						strException = "Cannot RootingCheck by Unknown";
					}

					throw new Exception(strException);
				}

				FileSetup.setRootCheckState(4);
				FileSetup.save(appContext);
				String[] result_value = result_rooting.split(",");	

				setVGuardStatus(1,false);

				return parseRootingResult(result_value);
			}catch(Exception e)
			{
				System.out.println("result rooting = exception");
				setVGuardStatus(1,false);
				strException = "Cannot RootingCheck : "+e.getMessage();
				throw new Exception(strException);
			}
		}
	}
	
	/**
	 * Worked examples: two fields ending in "0" give 0 and two ending in "1" give 1; six fields
	 * a,b,2,3,4,5 build "10"+"2"+"3"+"4"+"0"+"5" = "1023405", returned as 1023405; any other shape
	 * returns 0. A non-numeric field makes parseInt throw NumberFormatException.
	 */
	private int parseRootingResult(String[] result_value){
		String Resultcode = "0";
		if( result_value.length == 2 && result_value[1].equals("0") )
		{
			return Integer.parseInt(Resultcode);
		}
		if(result_value.length == 2 && result_value[1].equals("1"))
		{
			return 1; 
		}
		else if( result_value.length == 6)
		{
			Resultcode = "10" + result_value[2] + result_value[3] + result_value[4] + "0" + result_value[5];
		}
		return Integer.parseInt(Resultcode); 
	}

    /**
     * get Current Pattern version to the Device.
     * @return int version String (ex 5.35.1 ) ==> 5351
     */
	public int GetLocalVersion()
	{
		// An empty version string or one starting with '*' gives 0, as does anything still
		// non-numeric once the dots are removed.
		VersionChecker mVersionChecker = new VersionChecker(appContext);
		String localVer = mVersionChecker.readLocalVersion();
		int result = 0;
		if( localVer.length() == 0 || localVer.startsWith("*") ){
			return 0;
		}
		try{
			result = Integer.parseInt(localVer.replace(".", ""));
		}catch(NumberFormatException e){
			result = 0;
		}
		return result;
	}

	
    /**
     * check current Pattern version to the update server.
     * @return UpdateResult {ERROR_SOCKET, OLD_VERSION, LAST_VERSION, ERROR_TIMEOUT, ERROR_UNKNOWN}
     */
	public UpdateResult CheckVersion(){
		UpdateResult result = UpdateResult.ERROR_UNKNOWN;
		
		// With no network the server is not contacted and ERROR_SOCKET is returned.
		if( DeviceInfo.getNetworkType(appContext) == 0 )
			return UpdateResult.ERROR_SOCKET;
			
		VersionChecker mVersionChecker = new VersionChecker(appContext);	
		int resultVal = mVersionChecker.checkUpdateStatus();

		// Checker codes 0, 1, 2 and -2 map to ERROR_SOCKET, OLD_VERSION, LAST_VERSION and
		// ERROR_TIMEOUT; any other code stays ERROR_UNKNOWN.
		if( 0 == resultVal ) result = UpdateResult.ERROR_SOCKET;
		else if( 1 == resultVal ) result = UpdateResult.OLD_VERSION;
		else if( 2 == resultVal ) result = UpdateResult.LAST_VERSION;
		else if( -2 == resultVal ) result = UpdateResult.ERROR_TIMEOUT;
		
		return result;
	}
	
    /**
     * Update Current Pattern version to the update server.
     * @param mContext Application Context
     * @return UpdateResult {OK, LAST_VERSION, ERROR_SOCKET, ERROR_UNKNOWN, ERROR_LICENSE}
     */
	public UpdateResult Update(Context mContext){

		
		UpdateResult result = UpdateResult.ERROR_UNKNOWN;
	
		// While another task holds a busy flag this returns ERROR_UNKNOWN at once and leaves the
		// flags alone; otherwise it claims the update flag, which the finally block releases on
		// every later path.
		if( getVGuardStatus(8) )
			return result;
		else{
			try{
				// The request mark is saved before the license is checked, so it is recorded even
				// when the update is refused.
				FileSetup.setUpdateRequested(true);
				FileSetup.save(mContext);
				if( isLicenseValid() ){
					// Updater codes 0, 1 and 2 map to ERROR_SOCKET, OK and LAST_VERSION; other
					// codes stay ERROR_UNKNOWN.
					int RES = new PatternUpdater().runUpdate(mContext, AuthKey, false);
					if( 0 == RES ) result = UpdateResult.ERROR_SOCKET;
					else if( 1 == RES ) result = UpdateResult.OK;
					else if( 2 == RES ) result = UpdateResult.LAST_VERSION;
				}else{ 
					result = UpdateResult.ERROR_LICENSE;		
					// Clearing the last-check date and the license data makes the next initialize
					// start a fresh LicenseAuthTask, since it re-authenticates whenever that date
					// is empty.
					FileSetup.setLastCheckDate("");
					FileSetup.setLicenseData("");
					FileSetup.save(mContext);
				}
			}catch(Exception e){	
				e.printStackTrace();
				Log.e("EXCEPTION", "Update Exception");
				result = UpdateResult.ERROR_UNKNOWN;
			}finally{
				setVGuardStatus(8,false);
			}
			return result;
		}
	}
	
    /**
     * Update Current Pattern version to the update server.
     * @param mContext Application Context
     * @param usingSMS passed to the pattern updater
     * @return UpdateResult {OK, LAST_VERSION, ERROR_SOCKET, ERROR_UNKNOWN, ERROR_LICENSE}
     */
	public UpdateResult Update(Context mContext, boolean usingSMS){

		
		
		// Identical to Update(Context), except that usingSMS is passed to the updater instead of
		// false.
		UpdateResult result = UpdateResult.ERROR_UNKNOWN;
	
		if( getVGuardStatus(8) )
			return result;
		else{
			try{
				FileSetup.setUpdateRequested(true);
				FileSetup.save(mContext);
				if( isLicenseValid() ){
					int RES = new PatternUpdater().runUpdate(mContext, AuthKey, usingSMS);
					if( 0 == RES ) result = UpdateResult.ERROR_SOCKET;
					else if( 1 == RES ) result = UpdateResult.OK;
					else if( 2 == RES ) result = UpdateResult.LAST_VERSION;
				}else{ 
					result = UpdateResult.ERROR_LICENSE;	
					FileSetup.setLastCheckDate("");
					FileSetup.setLicenseData("");
					FileSetup.save(mContext);
				}
			}catch(Exception e){	
				e.printStackTrace();
				Log.e("EXCEPTION", "Update Exception");
				result = UpdateResult.ERROR_UNKNOWN;
			}finally{
				setVGuardStatus(8,false);
			}
			return result;
		}
	}
	
    /**
     * Checking Total Scanning File number.
     * @param option scan option passed to the engine.
     * @return int Totalfiles.
     */
	public int Checkup_TotalFile(int option , String app_list){
		// app_list is ignored.
		return Checkup_TotalFile(option);
	}
	public int Checkup_TotalFile(int option){
		int totalFiles = 0;	
		try{
			// The count is kept in scanFileCount so that Checkup_CurrentStatus can tell when a
			// scan started by Checkup_ScanThread has covered every file.
			totalFiles = new EdexJNI().GetScanFileCount(option);
		}catch(UnsatisfiedLinkError u){
			EngineInstaller.loadEngine(appContext);
			totalFiles = new EdexJNI().GetScanFileCount(option);
		}
		scanFileCount = totalFiles;
		return totalFiles;
	}

    /**
     * Checkup Scanning Running (start scanning)
     * @param option scan option passed to the engine.
     */

	public void Checkup_ScanThread(int option , String app_list){
		Checkup_ScanThread(option);
	}
	public void Checkup_ScanThread(int option){
		// Claims the scan flag and starts the engine's scan. The flag is released not here but by
		// Checkup_CurrentStatus, so the status must be polled after starting.
		if( getVGuardStatus(2) )
			return;
		else{
			try{
				new EdexJNI().ScanObjectsThreadEx(option);	
			}catch(UnsatisfiedLinkError u){
				EngineInstaller.loadEngine(appContext);
				new EdexJNI().ScanObjectsThreadEx(option);	
			}
		}
	}
    /**
     * Check current status (While Scanning)
     * @param opt 0 or 1
     * @return String engine status
     */

	public String Checkup_CurrentStatus(int opt){
		// Only opt 0 and 1 reach the engine; any other value returns an empty string without
		// touching the flag.
		if( opt != 0 && opt != 1 ){
			return "";
		}
		String checkThisFile = "";
		try{
			checkThisFile = new EdexJNI().GetEngineStatus(opt);
		}catch(UnsatisfiedLinkError u){
			EngineInstaller.loadEngine(appContext);
			checkThisFile = new EdexJNI().GetEngineStatus(opt);
		}
		int totalfile = scanFileCount;
		String[] End = checkThisFile.split(",");

		// For opt 0 the scan counts as finished when the second-to-last comma field equals the
		// total from Checkup_TotalFile. With a total of 120, a status of more than two fields
		// ending in ",120,<last>" releases the scan flag.
		if( opt == 0 ){
			if( End.length > 2 ){
				if(End[End.length - 2].equals(Integer.toString(totalfile))){
					setVGuardStatus(2,false);
				}
			}
		}

		// opt 1 releases the scan flag whatever the status says.
		if( opt == 1 ){
			setVGuardStatus(2,false);
		}
		return checkThisFile;
	}
	
    /**
     * log format trasform from "checkup_currentStatus" result.
     * @param ResultScan scan result string
     * @return ArrayList Log ArrayList(ScanData type)
     */
	
	public ArrayList<ScanData>  Checkup_ResultToList(String ResultScan)
	{
		return DeviceInfo.parseScanResult(appContext, ResultScan);
	}
	
	
	/**
	 * Sets or clears the flag that getVGuardStatus claims: 1 is the root check, 2 and 4 both the
	 * scan flag, and 8 the update; other codes do nothing. It is synchronized on the instance
	 * together with getVGuardStatus, so a release cannot interleave with a claim.
	 */
	private synchronized void setVGuardStatus(int syncType, boolean opt) {
		switch(syncType){
		case 1 :
			FileSetup.setRootCheckRunning(opt);
			break;
		case 2 :
			FileSetup.setScanRunning(opt);
			break;
		case 4:
			FileSetup.setScanRunning(opt);
			break;
		case 8:
			FileSetup.setUpdateRunning(opt);
			break;
		default :
			break;
		}
	}
	
	public boolean getScanStatus(){
		return false;
	}
	
	public void setScanStatus(String type, boolean opt, int int_opt){
	
	}
	
	/**
	 * Try-claim: returns true and claims nothing when any of the four flags, realtime scan
	 * included, is set; otherwise it sets the flag for syncType and returns false, so callers go
	 * on only on false. The realtime flag is read but never claimed here.
	 */
	private synchronized boolean getVGuardStatus(int syncType){
		boolean taskRealscan_status = FileSetup.isRealtimeScanRunning();
		boolean taskscan_status = FileSetup.isScanRunning();
		boolean update_status = FileSetup.isUpdateRunning();
		boolean rootcheck_status = FileSetup.isRootCheckRunning();

		if(taskRealscan_status || taskscan_status || update_status || rootcheck_status){
			System.out.println("[VGSync] get : "+syncType+"- already using");	
			return true;
		}else{
			switch(syncType){
			case 1 :
				FileSetup.setRootCheckRunning(true);
				break;
			case 2 :
				FileSetup.setScanRunning(true);
				break;
			case 4 :
				FileSetup.setScanRunning(true);
				break;
			case 8:
				FileSetup.setUpdateRunning(true);
				break;
			default :
				break;
			}
			System.out.println("[VGSync] get "+syncType+" - can using");
			return false;
		}
	}
	
    /**
     * Scanning Thread for real-time mode.
     * @param option 1, 2, 4 or 5
     * @param paths full file paths or package names
     * @return String scan result
     */
	public String RealAsync_ScanThread(int option, String paths){
		// Only options 1, 2, 4 and 5 are accepted; others return an empty string.
		if( option != 1 && option != 2 && option != 4 && option != 5)
		{
			System.out.println("RealAsync_ScanThread - commanded option is not granted");
		    return "";
		}	
		String result = "";
		// Shares the scan flag with Checkup_ScanThread, so it returns empty while a checkup scan
		// is unreleased. The scan itself runs synchronously, so the flag is claimed and released
		// within this call.
		if( getVGuardStatus(4) ) 
			return result;
		else{
			try{
				result = new EdexJNI().ScanObjectsEx(option, paths);	
			}catch(UnsatisfiedLinkError u){
				EngineInstaller.loadEngine(appContext);
				result = new EdexJNI().ScanObjectsEx(option, paths);	
			}
			setVGuardStatus(4,false);
		}
		return result;
	}

    /**
     * Get List data for scanning.
     * 
     * @param context unused; the instance context is used.
     * @param option Scanning Option
     * @return String List ( you can use to the RealAsync_ScanThread! )
     */
	public String GetAppList(Context context, int option){
		return DeviceInfo.getScanAppList(appContext, option);
	}

    /**
     * Make Application List for Scanning Target.
     * @param opt combination of the SCAN_OPT_ flags
     * @return String List, empty when no option matches.
     */
	public String VarietyAppList(int opt){
		String apppath_list = "";

	    // The tests run from widest to narrowest and the first match wins. Example: opt =
	    // SCAN_OPT_ENTIRE (29) gives 17|9|4 = 29 and list type 8. opt = SCAN_OPT_SYSTEM (9) gives
	    // 1|9|0 = 9 in the first test, 9 against 25 in the second and 1 against 17 in the third,
	    // then matches the fourth for list type 1. SCAN_OPT_SDCARD (2) matches nothing.
	    if( ( opt & SCAN_OPT_USER | opt & SCAN_OPT_SYSTEM | opt & SCAN_OPT_ROOT ) == SCAN_OPT_ENTIRE ){
	    	apppath_list = DeviceInfo.getScanAppList(appContext, 8);
	    }
	    else if( (opt & SCAN_OPT_USER | opt & SCAN_OPT_SYSTEM ) == ( SCAN_OPT_USER | SCAN_OPT_SYSTEM ) ){
	    	apppath_list = DeviceInfo.getScanAppList(appContext, 2);
	    }
	    else if( (opt & SCAN_OPT_USER ) == SCAN_OPT_USER ){
	    	apppath_list = DeviceInfo.getScanAppList(appContext, 0);
	    }
	    else if( (opt & SCAN_OPT_SYSTEM ) == SCAN_OPT_SYSTEM ){
	    	apppath_list = DeviceInfo.getScanAppList(appContext, 1);
	    }
	    else if( ( opt & SCAN_OPT_RUNNING ) == SCAN_OPT_RUNNING ){
	    	apppath_list = DeviceInfo.getScanAppList(appContext, 4);
	    }

		return apppath_list;
	}

    /**
     * This method will return Device Identifier used for the V-Guard2.0 License key.
     * @return String device identifier
     */
	public String DeviceId(){
		// Used by decryptData and LogVirus as the device identity.
		return DeviceInfo.getDeviceIdentifier(appContext);
	}

    /**
     * Write LOG to the app's data directory.
     * @param type 0=VLog.txt, 1=ELog.txt
     * @param strMessage log data
     * @return false when a write was attempted, true otherwise
     */
	public boolean LogtoFile(int type, String strMessage)
	{
		// Rejected input (a type other than 0 or 1, no context, or a null or empty message)
		// returns true without writing.
		if( type != 0 && type != 1 ){
			return true;
		}
		if( appContext == null ){
			return true;
		}
		
		String DesFilePath = "";
		String dataPath = appContext.getApplicationInfo().dataDir + "/";

		switch( type )
		{
		case 0:
			DesFilePath = dataPath + "VLog.txt";
			break;
		case 1:
			DesFilePath = dataPath + "ELog.txt";
			break;
		}

		String _strMessage = strMessage;
		if( _strMessage == null || _strMessage.length() == 0 ){
			return true;
		}

		String datetimes = DeviceInfo.currentTimestamp();

		// Each entry is one appended line, "<timestamp>,<message>", encoded with the platform
		// default charset; append mode creates the file if it is absent.
		_strMessage = datetimes+","+_strMessage+"\n";

		File file = new File(DesFilePath);		
		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(file,true);

			if(fos != null)
			{
				fos.write(_strMessage.getBytes());		
			}
		}
		catch (Exception e)	{
			System.out.println("creating Logfile is failed");
		}
		finally{
			// Closed in finally, so a failed write does not leave the stream open.
			try{
				if(fos != null){
					fos.close();
				}
			}catch(Exception e){
				System.out.println("file output stream closing failed");
			}
		}
		// Still false when the write itself failed, since failures are only printed.
		return false;

	}

    /**
     * Virus Detect log to server.
     * @param keys unused; AuthKey is sent.
     * @param dvID unused; DeviceId() is sent.
     * @param logList Scanner Check result.
     * @param pack_name apk package name.
     */
	public void LogVirus(String keys, String dvID, ArrayList<ScanData> logList, String pack_name) {
	    // Uses the singleton's DeviceId and AuthKey rather than the arguments, so an instance must
	    // exist.
	    new ServerReporter().sendVirusLog(AuthKey, getInstance().DeviceId(), logList, pack_name);
	}
	
	/**
	 * Null or empty input gives "ERROR", a status word that isLicenseValid rejects. Otherwise the
	 * data is upper-cased and decrypted natively with the device identifier, and a missing native
	 * link reloads the engine and retries once.
	 */
	String decryptData(String data){
		if( data == null || data.equals("")){
			return "ERROR";
		}
		String result = "";
		try{
			String id =  DeviceId();
			if( id == null ) id = "null";

			result = new EdexJNI().NativeDecrypt(data.toUpperCase(), DeviceId());
		}catch(UnsatisfiedLinkError u){
			EngineInstaller.loadEngine(appContext);
			result = new EdexJNI().NativeDecrypt(data.toUpperCase(), DeviceId());
		}
		return result;
	}

    /**
     * File delete through Content Provider.
     * @param context getApplicationContext.
     * @param filePath file path to delete.
     * @return boolean true=success, false=failed.
     */
	public boolean deleteContentProvider(Context context,String filePath)
	{
		return DeviceInfo.deleteMediaFile(context,filePath);
	}
	
	public void StartRealtimeScan_After_Lollipop(Context context, String serviceClassPath)
	{
		// Builds explicit intents from the class name, so the service is found by class rather
		// than by action. Below API 26 it calls startService, and from 26 on it calls
		// startForegroundService through startServiceCompat; an unknown class name is logged
		// before anything is sent.
		try{

			serviceIntent = new Intent(context, Class.forName(serviceClassPath));
			serviceIntent.putExtra("VGUARD", "START_RUNAPP_SCAN");
			if (serviceIntent != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					context.startService(serviceIntent);
				} else {
					startServiceCompat(context,serviceIntent);
				}
			}

			serviceIntent = new Intent(context, Class.forName(serviceClassPath));
			serviceIntent.putExtra("VGUARD", "START_INSTAPP_SCAN");
			if (serviceIntent != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					context.startService(serviceIntent);
				} else {
					startServiceCompat(context,serviceIntent);
				}
			}

		}catch(NullPointerException e){
			Log.e("EXCEPTION", "StartRealtimeScan NullPointerException");
		}catch(ClassNotFoundException e){
			Log.e("EXCEPTION", "StartRealtimeScan ClassNotFoundException");
		}
	}

	/**
	 * The lint suppression covers startForegroundService, which exists only from API 26; the
	 * caller reaches this method only on those versions.
	 */
	@SuppressLint("NewApi")
	private void startServiceCompat(Context context, Intent serviceIntent) throws NullPointerException, ClassNotFoundException {
		context.startForegroundService(serviceIntent);
	}

	public void StopRealtimeScan_After_Lollipop(Context context, String serviceClassPath)
	{
		try
		{

			serviceIntent = new Intent(context, Class.forName(serviceClassPath));
			serviceIntent.putExtra("VGUARD", "STOP_RUNAPP_SCAN");
			// From API 26 too, the stop commands go by startService, as in StopRealtimeScan: a
			// service started by startForegroundService must call startForeground before the
			// stopService below, or the platform crashes the app.
			if (serviceIntent != null) {
				context.startService(serviceIntent);
			}

			serviceIntent = new Intent(context,Class.forName( serviceClassPath));
			serviceIntent.putExtra("VGUARD", "STOP_INSTAPP_SCAN");
			if (serviceIntent != null)
			{
				context.startService(serviceIntent);
			}
			if (serviceIntent != null) {
				context.stopService(serviceIntent);
			}
		}catch(NullPointerException e){
			Log.e("EXCEPTION", "StartRealtimeScan NullPointerException");
		}catch(ClassNotFoundException e){
			Log.e("EXCEPTION", "StopRealtimeScan ClassNotFoundException");
		}
	}

	/**
	 * A second entry point, with no lock, no network or permission checks and no license
	 * authentication; like createInstance, it clears the flags on every call.
	 */
	public static VGuard createClosureInstance(Context context) throws TimeoutException, IOException,NullPointerException {
		if(instance == null){
			instance = initClosureInstance(context);
		}
		
		FileSetup.setScanRunning(false);
		FileSetup.setUpdateRunning(false);
		FileSetup.setRootCheckRunning(false);
		
		return instance;
	}

	/**
	 * Reads the vguard.properties asset, decodes it with CfgCodec and expects "host,port". Fewer
	 * than two fields leave the current values, and any exception, including a non-numeric port,
	 * restores the fallback host and port 8080.
	 */
	private static void loadHostFromAssets(Context context){

		if( context == null ) {
			hostIP = "updates.host.example";
			hostPort = 8080;
		}

		AssetManager assetManager = context.getResources().getAssets();

		String[] assetList = null;

		InputStream is;
		long filesize;

		try {
			assetList = assetManager.list("");

			for(int i=0; i<assetList.length; ++i){
				if( assetList[i].toLowerCase().equals("vguard.properties") ){
					is = assetManager.open(assetList[i], AssetManager.ACCESS_BUFFER);
					filesize = is.available();
					byte[] tempdata = new byte[(int) filesize];
					is.read(tempdata);
					is.close();

					String encData = new String(tempdata, 0, tempdata.length).replace("\r", "").replace("\n", "");
					String decData = CfgCodec.decode(encData);
					if( decData != null && !decData.equals("") ){
						String[] host = decData.split(",");
						if( host.length >= 2 ){
							hostIP = host[0];
							hostPort = Integer.parseInt(host[1]);
						}
					}
				}
			}

		}catch (Exception e) {

			hostIP = "updates.host.example"; 
			hostPort = 8080;
		}
	}

	/**
	 * Works like initialize, except that only checkEngine code 1 throws, every other nonzero code
	 * goes to installation, and no license task is started.
	 */
	private static VGuard initClosureInstance(Context context) throws TimeoutException, IOException,NullPointerException{
		if( context == null ){
			throw new NullPointerException();
		}
		
		appContext = context;
		FileSetup.init(context);
		int loadEngineResult = 1;
		FileSetup.setScanRunning(false); 
		FileSetup.setUpdateRunning(false);	
		FileSetup.setRootCheckRunning(false); 
		
		// The host settings are loaded from assets before any engine work.
		loadHostFromAssets(appContext);

		// An empty key is replaced with a fixed value here rather than read from the vguard.key
		// asset.
		if( AuthKey.equals("")) {
			AuthKey = "VGuard2.0";
		}

		int checkEngine_result = EngineInstaller.checkEngine(appContext);

		if( checkEngine_result != 0 ){
			if( checkEngine_result == 1 ){
				System.err.println("PreUpdate Failed, returning TimeoutException");
				throw new TimeoutException();
			}

			Log.i("VGuard2", "Add Engine");

			int installEngineResult =
					EngineInstaller.installEngine(appContext, 1);

			if( installEngineResult == 0 )
			{
				installEngineResult =
						EngineInstaller.installEngine(appContext, 1);
				if( installEngineResult == 0 ){
					System.err.println("AddEngine Failed, returning IOException");
					throw new IOException();
				}
			}
		}

		loadEngineResult = EngineInstaller.loadEngine(appContext); 

		if( loadEngineResult == 0 )
		{
			loadEngineResult = EngineInstaller.loadEngine(appContext);
			if( loadEngineResult == 0 ){
				System.err.println("loading dba Failed, returning IOException");
				throw new IOException();
			}
		}

		if( loadEngineResult == 1 )
		{
			try{
				new EdexJNI().ContextCallHIGHT(appContext, defaultKey);
			}catch(UnsatisfiedLinkError e){}
			
			instance = new VGuard();
			
			System.out.println("returning vg instance"); 
		}
		else 
		{
			System.out.println("loadlibrary failed, returning Null instance"); 
		}
		
		return instance;

	}
	
	/**
	 * Uses the same flag and result handling as Update, but update permission comes from
	 * PatternUpdater.checkLicense with the device identifier and package name rather than from the
	 * stored license date.
	 */
	public UpdateResult closureUpdate(Context mContext, boolean usingSMS){
		UpdateResult result = UpdateResult.ERROR_UNKNOWN;
		
		if( getVGuardStatus(8) )
			return result;
		else{
			try{
				FileSetup.setUpdateRequested(true);
				FileSetup.save(mContext);
		
				boolean isUpdatePossible = new PatternUpdater().checkLicense(DeviceId(), mContext.getPackageName());
				
				if( isUpdatePossible ){
					int RES = new PatternUpdater().runUpdate(mContext, AuthKey, usingSMS);
					if( 0 == RES ) result = UpdateResult.ERROR_SOCKET;
					else if( 1 == RES ) result = UpdateResult.OK;
					else if( 2 == RES ) result = UpdateResult.LAST_VERSION;
				}else{ 
					result = UpdateResult.ERROR_LICENSE;	
					FileSetup.setLastCheckDate("");
					FileSetup.setLicenseData("");
					FileSetup.save(mContext);
				}
			}catch(Exception e){	
				e.printStackTrace();
				Log.e("EXCEPTION", "Update Exception");
				result = UpdateResult.ERROR_UNKNOWN;
			}finally{
				setVGuardStatus(8,false);
			}
			return result;
		}
	}

	/**
	 * Uses the same guard, state and error flow as RootedCheck, but calls CheckRootingEvidence and
	 * returns its raw text. Every early return gives an empty string.
	 */
	public String checkForRootingEvidence(int type) throws Exception
	{
		String evidence = "";
		String result_rooting = "";			
		String strPara = "";
		String strException = "Cannot RootingCheck"; 	

		if( appContext == null){
			return evidence;
		}


		if( type == 0 || type == 1 )	{
			;
		}
		else
		{
			System.out.println("RootedCheck3 - commanded option is not granted");
			return evidence;
		}
		
		if( getVGuardStatus(1) )
			return evidence;
		else{		
			try
			{
				FileSetup.setRootCheckState(1);
				
				strPara = Build.TAGS;

				try{
					result_rooting = new EdexJNI().CheckRootingEvidence(type, strPara);

				}catch(UnsatisfiedLinkError u){

					EngineInstaller.loadEngine(appContext);
					result_rooting = new EdexJNI().CheckRootingEvidence(type, strPara);

				}

				if( 0 == result_rooting.length() )
				{
					FileSetup.setRootCheckState(2);
					FileSetup.save(appContext);
					setVGuardStatus(1,false);


					strException = "Cannot RootingCheck by EngineLoading fail";	
					if( type == 1 )
						strException = "Cannot RootingCheck by EngineLoading, dlsym fail";	
					throw new Exception(strException);
				}
				else if( '*' == result_rooting.charAt(0) )
				{
					FileSetup.setRootCheckState(2);
					FileSetup.save(appContext);
					setVGuardStatus(1,false); 

					if(result_rooting.charAt(4) == 's')
					{
						strException = "Cannot RootingCheck by dlsym fail";	
					}
					else if(result_rooting.charAt(4) == 'o')
					{
						strException = "Cannot RootingCheck by dlopen fail";	
					}
					else
					{
						strException = "Cannot RootingCheck by Unknown";
					}

					throw new Exception(strException);
				}

				FileSetup.setRootCheckState(4);
				FileSetup.save(appContext);
				
				// The exact result ",0" is treated as no evidence and also returns an empty
				// string.
				if(!result_rooting.equals(",0")) evidence = result_rooting;
				
				setVGuardStatus(1,false);

				return evidence;
				
			}catch(Exception e)	{
				System.out.println("result rooting = exception");
				setVGuardStatus(1,false);

				strException = "Cannot RootingCheck : "+e.getMessage();
				throw new Exception(strException);
			}
		}
	}

}
