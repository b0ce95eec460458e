/*
 * Keeps a set of pattern and engine files in the app's data directory in step with a list fetched
 * from an HTTP server. It can also copy that set to and from a "cache/" subfolder, and checks a
 * license. runUpdate prepares the file set and calls updateFiles, which uses ensureConfig to
 * download an encrypted config. verifyConfig, readEncryptedConfig, decodeConfig and
 * validateConfigLines then turn it into a plain comma-separated list, and each listed file whose
 * SHA-256 differs is downloaded. rollbackFromCache copies a good set into the cache after a
 * success and back out of it after a failure. machineId and both URLs are static and shared by
 * every instance, while baseDir and pkgName must be set by the Context constructor, runUpdate or
 * licenseCheck before downloadFile or ensureConfig run.
 */
package kr.co.zenvenix.vguard2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

class PatternUpdater
{
	// Server Connection
	private static String updateUrl = "http://" + VGuard.hostIP + ":" + Integer.toString(VGuard.hostPort) + "/VGuard_Server_New/update.jsp";
	/**
	 * The download URL above and this license-check URL are static. The host override in either
	 * constructor therefore changes them for every instance, not just the one being built.
	 */
	private static String updateCheckUrl = "http://" + VGuard.hostIP + ":" + Integer.toString(VGuard.hostPort) + "/VGuard_Server_New/updatecheck.jsp";

	/**
	 * Computed once by deviceIdentifier and then reused by all instances. It is sent as the MID
	 * header on downloads and update reports.
	 */
	private static String machineId;

	/**
	 * Application data directory with a trailing slash. Every path in this class is built by plain
	 * concatenation, so the slash must be kept.
	 */
	private String baseDir;

	public static String symFileName = "dexsym.zip";
	public static String cfgFileName = "dexcfg.zip";
	public static String dbxFileName = "dexsky.dbx";
	public static String iniFileName = "dexsky.ini";
	public static String verFileName = "dexver.zip";
	public static String dbaFileName = "dexsky.dba";
	public static String soFileName = "libedex.so";
	public static String preCfgFileName = "dexprecfg.zip";
	public static String pubFileName = "dexpub.zip";
	/**
	 * Private, unlike the other names. isDownloadTarget and rollbackFromCache skip this exact name
	 * when SMS download is enabled.
	 */
	private static String smsFileName = "dexsms.zip";

	/**
	 * Sent as the PKG header. It holds either the running app's package or VGuard.hostAppname, as
	 * chosen below.
	 */
	private String pkgName;

	/**
	 * Passed to CfgCodec.buildName to form the name of the encrypted config file. ensureConfig
	 * downloads it, readEncryptedConfig reads it and rollbackFromCache copies it.
	 */
	static final byte[][] nameCodes =
			{{ (byte)'d' , (byte)'e' } ,
					{ (byte)'x' , (byte)'c' } ,
					{ (byte)'f' , (byte)'g' } ,
					{ (byte)'H' , (byte)'a' } ,
					{ (byte)'s' , (byte)'h' }};

	/**
	 * Leaves baseDir and pkgName null, so runUpdate or licenseCheck must run before downloadFile,
	 * which concatenates baseDir into every path.
	 */
	public PatternUpdater()
	{
		// When the configured host equals this fixed name, both static URLs are replaced by a
		// fixed address and port.
		if(VGuard.hostIP.equals("update.pattern-server.example"))
		{
			updateUrl = "http://203.0.113.10:8080/VGuard_Server_New/update.jsp";
			updateCheckUrl = "http://203.0.113.10:8080/VGuard_Server_New/updatecheck.jsp";
		}
	}

	/**
	 * With a null Context only the URL override happens and the instance fields stay unset.
	 */
	public PatternUpdater(Context con)
	{
		if(VGuard.hostIP.equals("update.pattern-server.example"))
		{
			updateUrl = "http://203.0.113.10:8080/VGuard_Server_New/update.jsp";
			updateCheckUrl = "http://203.0.113.10:8080/VGuard_Server_New/updatecheck.jsp";
		}
			
		if (con != null)
		{
			baseDir = con.getApplicationInfo().dataDir + "/";						
			if ((machineId == null) || (machineId.length() == 0))
				machineId = deviceIdentifier(con);																
			baseDir = con.getApplicationInfo().dataDir + "/";	
			// A host app name of "SDK" means the running application's own package is reported;
			// any other value is sent unchanged.
			if(VGuard.hostAppname.equals("SDK")){
				pkgName = con.getApplicationContext().getPackageName();	
			}
			else{
				pkgName = VGuard.hostAppname;
			}
												
		}				
	}
	
	/**
	 * Returns updateFiles' result: 0 on failure, 1 when files were downloaded and 2 when every
	 * file already matched its hash. Result 1 is turned into 0 if the backup copy fails. Result 2
	 * makes no copy in either direction.
	 */
	public int runUpdate(Context con, String key, boolean isdownloadSMS)
	{
		if (con == null)
			return 0;
		
		if (key == null || key.equals(""))
			return 0;		
				
		int total_updateresult = 1;		
		if((machineId == null) || (machineId.length() == 0))					
			machineId = deviceIdentifier(con);
									
		baseDir = con.getApplicationInfo().dataDir + "/";									
		if(VGuard.hostAppname.equals("SDK")){
			pkgName = con.getApplicationContext().getPackageName();	
		}
		else{
			pkgName = VGuard.hostAppname;
		}
		
		// Must run before updateFiles and rollbackFromCache, because rollbackFromCache reads this
		// flag back through FileSetup.isSmsDownload.
		FileSetup.setSmsDownload(isdownloadSMS);	
		FileSetup.prepare(con);
		// Mode 88454 makes updateFiles read the full list in dexcfg.zip, not the pre-config list.
		int updateresult = updateFiles(con, key, 88454, isdownloadSMS);		
		if(updateresult == 0)
		{
			// update failed: restore the files kept in the cache folder
			int rollback_backup_result = rollbackFromCache(baseDir + "cache/", baseDir, con, 1);			
			// If restoring from the cache also fails, installEngine with mode 2 is the last
			// fallback. Its result only decides whether the error line is printed; the method
			// still returns 0.
			if(rollback_backup_result == 0)			
			{
				rollback_backup_result = EngineInstaller.installEngine(con, 2);
				if(rollback_backup_result == 0)
					System.err.println("VGuard2-Pattern file set are invalid");
			}						
		}
		else if(updateresult == 1)
		{
			// update succeeded: back up the new files to the cache folder
			int rollback_backup_result = rollbackFromCache(baseDir, baseDir + "cache/", con, 1);
			
			// A failed backup makes the whole update return 0, even though the newly downloaded
			// files remain in baseDir.
			if(rollback_backup_result == 0)			
			{
				rollback_backup_result = EngineInstaller.installEngine(con, 2);
				if(rollback_backup_result == 0)
					System.err.println("VGuard2-Pattern file set are invalid");
				updateresult = 0;
			}			
		}
		
		total_updateresult = updateresult;
		return total_updateresult;
	}
	
	/**
	 * Copies every non-database file named in srcDir's decoded list from srcDir to desDir,
	 * checking each SHA-256 first. It returns 1 on success and 0 on any failure. runUpdate uses it
	 * in both directions: cache to baseDir to restore, and baseDir to cache to back up.
	 */
	public int rollbackFromCache(String srcDir, String desDir, Context con, int rollbackMode)
	{
		if(con == null)
			return 0;
		
		if(srcDir == null || srcDir.equals(""))
			return 0;
		
		if(desDir == null || desDir.equals(""))
			return 0;		
				
		File srcFiles = new File(srcDir);
		
		if(srcFiles.exists() == false)
		{			
			System.err.println("cache folder is not exist");
			return 0;
		}
		
		String[] file_names = srcFiles.list();
		
		if(file_names == null)
			return 0;
			
		int file_num = file_names.length;
		
		if(file_num == 0)
		{			
			System.err.println("cache folder is empty");
			return 0;
		}
				
		int result = 1;
		System.err.println("[VGuard-MFCheck] CheckingPhase - Rollback");
		
		// Regenerates dexcfg.zip inside srcDir from the encrypted config stored there, so the list
		// read below comes from that encrypted file.
		boolean makeCfgResult = verifyConfig(88455, srcDir);
		if(makeCfgResult == false)
			return 0;
		
		try
		{
			int integrity_cfg = 0;
			int integrity_cfg_magiccode = 0;
			int integrity_cfg_preupdateEnginecheck = 0;			
			final int integritySize = 4;			
			boolean smsfilecheck = false;			
			smsfilecheck = FileSetup.isSmsDownload();
			BufferedReader in = null;
			in = new BufferedReader(new FileReader(srcDir + cfgFileName));			
			String line = "";
			for(int i=0; i < integritySize; i++)
			{				
				line = in.readLine();			
				if(i == 0)
				{
					if(EngineInstaller.hasMagicCode(line) == true)
						integrity_cfg_magiccode++;	
				}								
			}				
			// Lines that lack "dex", have fewer than four fields, or have an empty name or hash
			// field are skipped silently here. updateFiles instead stops at such a line.
			while((line = in.readLine()) != null)
			{
				if(line.contains("dex"))
				{
					if((line.split(",").length >= 4) &&
					(line.split(",")[0] != null && !line.split(",")[0].equals("")) &&
					(line.split(",")[3] != null && !line.split(",")[3].equals("")))	
					{
						if(line.split(",").length >= 4)								
						{
							String[] basedata = line.split(",");
								
							// After the loop, exactly two hits are required here and exactly two
							// for the engine names below; otherwise the method returns 0.
							if(basedata[0].equals("dexsym.zip") || basedata[0].equals("dexsky.dba"))								
								integrity_cfg++;																										
							if(basedata[0].equals(EngineInstaller.getCdexName()) || basedata[0].equals(EngineInstaller.getEdexName()))								
								integrity_cfg_preupdateEnginecheck++;	

							// Because && binds tighter than ||, any database file is skipped. A
							// "dexsms" name is skipped when SMS download is off, or when it is
							// exactly dexsms.zip. With SMS on, "dexsms.zip" is skipped but another
							// dexsms file is copied; with SMS off every dexsms file is skipped.
							if(basedata[0].startsWith("dexsms") && (smsfilecheck == false || basedata[0].equals(PatternUpdater.smsFileName)) ||
							   EngineInstaller.isDbFile(basedata[0]) == true)							
							{
								continue;
							}									
							else
							{
								// Rejects a listed name that resolves outside either directory,
								// for example "../x", before any file is opened.
								if(!isInsideDir(srcDir, basedata[0]) || !isInsideDir(desDir, basedata[0]))
								{
									result = 0;
									break;
								}
								File toCopyfile = new File(srcDir + basedata[0]);														
								if(toCopyfile.exists() == false)
								{
									result = 0;
									break;
								}
								else
								{
									// Field 3 holds the expected SHA-256 as hex. It is compared
									// against fileDigest's lowercase output, so a missing or
									// unreadable file gives "" and fails.
									if(basedata[3].equals(PatternUpdater.fileDigest(srcDir + basedata[0], "SHA-256")) == false)
									{
										result = 0;
										break;
									}
									else
									{
										// The first failed copy stops the loop, but files already
										// copied stay in desDir.
										int copyfile_result = copyFile(srcDir + basedata[0], desDir + basedata[0]);
										if(copyfile_result == 0)
										{
											result = 0;
											break;
										}
									}	
								}										
							}
						}									
					}
				}
			}
			in.close();
			// These counts are checked only after copying. A list lacking a required entry returns
			// 0 even when every copy succeeded.
			if((integrity_cfg_magiccode != 1) || (integrity_cfg != 2) || (integrity_cfg_preupdateEnginecheck != 2))				
					return 0;
			// The encrypted config is copied as well, so that verifyConfig can later rebuild the
			// list from desDir.
			String fName = CfgCodec.buildName(nameCodes);
			
			int copycfgReuslt = copyFile(srcDir + fName, desDir + fName);
			if(copycfgReuslt == 0)
				result = 0; // error flag
			
			// Only a restore out of the cache in mode 1 reinstalls the engine with mode 0. A
			// backup into the cache never does.
			if((srcDir.equals(baseDir + "cache/")) && (rollbackMode == 1))			
			{				
				int dbx_dba_rollback_result = EngineInstaller.installEngine(con, 0);
				
				if(dbx_dba_rollback_result == 0)
					return 0;
			}
		}
		catch(IOException e)
		{
			System.err.println("Rollback Pattern files Error : " + e);
			return 0;
		}
		
		return result;		
	}	
	
	/**
	 * Overwrites desFile with srcFile's bytes and returns 1, or 0 if the path is empty or any
	 * read, write or close fails. Both streams are closed in the finally block whatever happens.
	 */
	private int copyFile(String srcFile, String desFile)
	{
		if(srcFile == null || srcFile.equals(""))
		{
			System.err.println("File name is not Available, return error");
			return 0;
		}
		
		if(desFile == null || desFile.equals(""))
		{
			System.err.println("File name is not Available, return error");
			return 0;
		}	
		
		int result = 1;	
		
		InputStream in = null;
		OutputStream out = null;		
		
		File inFile = null;
		File outFile = null;
		try
		{			
		    inFile = new File(srcFile);
		    outFile = new File(desFile);
		    
		    in = new FileInputStream(inFile);		    
		    out = new FileOutputStream(outFile,false);
		    
		    int len;
		    byte[] buf = new byte[1024];
		    
		    while((len = in.read(buf)) > 0)
		    	out.write(buf, 0, len);
		    
		    out.flush();
		}
		catch(Exception e)
		{
			System.out.println("filecopy error");
			result = 0;			
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
				if(out != null)
					out.close();	
			}
			catch(IOException e)
			{
				result = 0;
			}			
		}
		return result;
	}

	/**
	 * Mode 88453 keeps only database files. Mode 88454 keeps every name except SMS ones, and any
	 * other mode keeps everything. In mode 88454 with SMS on, only dexsms.zip is dropped; with SMS
	 * off, every name starting "dexsms" is dropped.
	 */
	private boolean isDownloadTarget(int updateMode, String filename, boolean isdownloadSMS)
	{
		if(filename == null || filename.equals(""))
			return false;
		
		if(updateMode == 88453)
		{				
			if(EngineInstaller.isDbFile(filename) == true)
				return true;
			else
				return false;				
		}
		else if(updateMode == 88454)
		{		
			if(isdownloadSMS == true)
			{
				if(filename.equals(PatternUpdater.smsFileName))
					return false;
				else
					return true;
			}
			else
			{					
				if(filename.startsWith("dexsms"))
					return false;
				else
					return true;
			}			
		}
		else
		{
			return true;
		}		
	}

	/**
	 * Reads the list chosen by updateMode and downloads each targeted file that is missing or
	 * whose SHA-256 differs. It returns 0 on failure, 1 if anything was downloaded and 2 if
	 * nothing needed downloading. In mode 88454 the outcome is reported through ServerReporter.
	 */
	private int updateFiles(Context con, String key, int updateMode, boolean downloadSMS)
	{
		if(con == null)
			return 0;
		
		if(key == null || key.equals(""))
			return 0;
		
		// Counts download rounds, not files. A missing file that then fails its hash adds two.
		byte cnt_down = 0;
		BufferedReader in = null;			
		int result = 1;
		int update_mode = updateMode;
		boolean isdownloadSMS = downloadSMS;
		int integrity_cfg_magiccode = 0;	
		int integrity_cfg = 0;
		int integrity_cfg_Preupdate_Enginecheck = 0;
		ServerReporter log;
		log = new ServerReporter();
		try
		{
			String s;
			String ERROR = "";

			if (updateMode == 88453)
			{		
				// Mode 88453 works from the pre-config list, which ensureConfig writes as
				// dexprecfg.zip.
				if (!ensureConfig(88456, key))
					return 0;			
				Log.d("Precfg파일 다운로드", "완료");
				in = new BufferedReader(new FileReader(baseDir + preCfgFileName));
			}
			else
			{
				if (updateMode == 88454)
				{
					System.err.println("[VGuard-MFCheck] CheckingPhase - Update");	
					if (!ensureConfig(88455, key))
						return 0;
					Log.d("cfg파일 다운로드", "완료");

					in = new BufferedReader(new FileReader(baseDir + cfgFileName));
				}
				else
				{
					System.out.println("Update Mode value is invalid");
					return 0;
				}
			}

			s = "";
			final int integritySize = 4;
			for(int i=0; i < integritySize; i++)
			{
				s = in.readLine();
				
				if(i == 0)
				{
					if(EngineInstaller.hasMagicCode(s) == true)
						integrity_cfg_magiccode++;	
				}								
			}	

			// A line without four fields, or whose name does not start with "dex", sets result to
			// 0 and ends the loop. The integrity counters may then stay short, which makes the
			// method return 0.
			while((s = in.readLine()) != null)
			{	
				String[] fileInfo = s.split(",");				
				if(!(fileInfo.length >= 4 && fileInfo[0].startsWith("dex")))
				{
					result = 0;			
					break;				
				}
				if(fileInfo.length >= 4)								
				{
					if(fileInfo[0].equals("dexsym.zip") || fileInfo[0].equals(dbaFileName))						
						integrity_cfg++;																
					if(fileInfo[0].equals(EngineInstaller.getCdexName()) || fileInfo[0].equals(EngineInstaller.getEdexName()))																
						integrity_cfg_Preupdate_Enginecheck++;
				}
				
				if(isDownloadTarget(update_mode, fileInfo[0], isdownloadSMS) == true)
				{				
					String filename = fileInfo[0];
					// Names containing "dexsky.db" (both .dba and .dbx) are never downloaded in
					// this loop.
					if(filename.contains("dexsky.db"))
						continue;
					File localcfg = new File(baseDir + filename);
					if(localcfg.exists() == false)
					{
						cnt_down++; 

						// A missing file gets one retry. A failure keeps going, but result is
						// already 0.
						if (downloadFile(fileInfo[0], key) == false)
							if (downloadFile(fileInfo[0], key) == false)
							{
								result = 0;
								ERROR = "Download "+fileInfo[0]+" Error!";
							}
					}

					String shastr = fileDigest(baseDir+filename, "SHA-256");
					if(fileInfo[3] != null) {
						// On a hash mismatch the file is downloaded again, with one retry. The
						// digest is then taken a third time, so that only a file matching the list
						// counts as good.
						if(fileInfo[3].equals(shastr) == false)
						{
							cnt_down++; 
							if (downloadFile(fileInfo[0], key) == false)
								if (downloadFile(fileInfo[0], key) == false)
								{
									result = 0;
									ERROR = "Different"+fileInfo[0]+"SHA Error!";
								}
						}
					}
					shastr = fileDigest(baseDir+fileInfo[0], "SHA-256");
					if(fileInfo[3] != null) {
						if(fileInfo[3].equals(shastr) == false)
						{
							result = 0;
							ERROR = "Different "+fileInfo[0]+"SHA-256 Error!";
						}
					}
				}
			}

			baseDir = con.getApplicationInfo().dataDir + "/";
			
			// A report is sent only when something failed or was downloaded, so an update with no
			// changes stays silent.
			if (updateMode == 88454 && (result == 0 || cnt_down != 0))
			{
				if (result == 0)
					log.sendUpdateResult(result, key, machineId, pkgName, ERROR);
				else
					log.sendUpdateResult(result, key, machineId, pkgName, "SUCC");
			}
		}
		catch (MalformedURLException e1)
		{
			System.out.println("update err 1");
			result = 0;

			if (updateMode == 88454)
				log.sendUpdateResult(result, key, machineId, pkgName, ":" + e1.getMessage());
		}
		catch (FileNotFoundException e1)
		{
			System.out.println("update err 2");
			result = 0;

			if (updateMode == 88454)
				log.sendUpdateResult(result, key, machineId, pkgName, ":" + e1.getMessage());
		}
		catch (IOException e1)
		{
			System.out.println("update err 3");
			e1.printStackTrace();
			result = 0;

			if (updateMode == 88454)
				log.sendUpdateResult(result, key, machineId, pkgName, ":" + e1.getMessage());
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			System.out.println("update err 4");

			if (updateMode == 88454)
				log.sendUpdateResult(result, key, machineId, pkgName, ":" + e1.getMessage());

			result = 0;
		}
		finally
		{
			try
			{
				if (in!=null)
					in.close();
			}
			catch (IOException e1)
			{
				System.out.println("update err 5");
				e1.printStackTrace();
			}
		}	
		
		// Counters reflect only the lines read before any exception or early break. A short list
		// therefore returns 0 here, and in mode 88453 the pre-config file is removed.
		if((integrity_cfg_magiccode == 1) && integrity_cfg == 2 && integrity_cfg_Preupdate_Enginecheck == 2)
		{
			try 
			{
				if ((updateMode == 88454) && (result == 1))
				{
					VersionChecker version = new VersionChecker(con);
					String ver = version.fetchServerVersion();

					// A server version starting with "*" leaves the version file unchanged.
					if(ver.startsWith("*"))
						{}
					else
						writeVersionFile(ver);
				}
			}
			catch(Exception e1)
			{
				System.out.println("Version Write error");
			}
			
			// After new downloads, the two engine files are copied to the dexsky.dba and
			// dexsky.dbx names. A value of -1 means no copy was attempted and does not count as a
			// failure; only a real copy failure (0) fails the update.
			if (result != 0 && cnt_down != 0)
			{
				String downloadedDBAFor64 = baseDir + EngineInstaller.getEdexName();
				String downloadedDBXFor64 = baseDir + EngineInstaller.getCdexName();

				String copyToDBA = baseDir + PatternUpdater.dbaFileName;
				String copyToDBX = baseDir + PatternUpdater.dbxFileName;

				int  copyResultDBA = -1;
				int  copyResultDBX = -1;
				
				if ((new File(downloadedDBAFor64)).exists() && !downloadedDBAFor64.equals(copyToDBA))
					copyResultDBA = copyFile(downloadedDBAFor64, copyToDBA);
				if ((new File(downloadedDBXFor64)).exists() && !downloadedDBXFor64.equals(copyToDBX))
					copyResultDBX = copyFile(downloadedDBXFor64, copyToDBX);		

				System.err.println("Filecopy Engine1 result " + Integer.toString(copyResultDBA));
				System.err.println("Filecopy Engine2 result " + Integer.toString(copyResultDBX));
				
				if((copyResultDBA == 0) || (copyResultDBX == 0))
					result = 0;				
			}
			
			// A successful pass with no downloads returns 2, which runUpdate treats as neither
			// success nor failure.
			if (result != 0 && cnt_down == 0)
				result = 2;
			
			return result;
		}
		else if(updateMode == 88453)
		{
			File localprecfg = new File(baseDir + preCfgFileName);
			if (localprecfg.exists())
				localprecfg.delete();
		}
		return 0;			
	}

	/*************************************************************************
	 * 함수명    : downloadFile()
	 * 설명       : from Server to Device File Download
	**************************************************************************/
	public boolean downloadFile(String filename, String key) throws MalformedURLException, FileNotFoundException, IOException
	{
		if (filename == null || filename.equals(""))
		{
			System.err.println("Can't download file!");
			return false;
		}

		if (key == null || key.equals(""))
			return false;

		if (!isInsideDir(baseDir, filename))
		{
			System.err.println("Can't download file!");
			return false;
		}

		HttpURLConnection c = null;
		FileOutputStream f = null;
		InputStream in = null;
		URL u = null;

		try
		{
			String strPara = "";
			u = new URL(updateUrl + strPara);						
			c = (HttpURLConnection) u.openConnection();
			// Connect timeout is 3072 ms and read timeout is 5120 ms.
			c.setConnectTimeout(3000 + 72);
			c.setReadTimeout(5000 + 120);
			c.setDoOutput(true);
			c.setInstanceFollowRedirects(true);
			c.setRequestProperty("Connection", "close");			
			
			c.setRequestProperty("KEY", CfgCodec.encode(key));
			if(filename.equals(preCfgFileName))
			{				
				c.setRequestProperty("FILE", CfgCodec.encode(cfgFileName));
			}
			else				
				c.setRequestProperty("FILE", CfgCodec.encode(filename));
			c.setRequestProperty("MID", CfgCodec.encode(machineId));						
			c.setRequestProperty("PKG", CfgCodec.encode(pkgName));
			// The local file is created before the response is read, so a failed request can leave
			// it empty or partial. Callers therefore check its length or hash.
			f = new FileOutputStream(new File(baseDir + filename));			

			in = c.getInputStream();
			byte[] buffer = new byte[8192];
			int len1 = 0;
			while ((len1 = in.read(buffer)) != -1)
			{						
				f.write(buffer, 0, len1);
				f.flush();
			}
		}
		finally
		{
			if (c != null)
			{
				c.disconnect();
				c = null;
			}
			if (f != null)
			{
				f.close();
				f = null;
			}
			if (in != null)
			{
				in.close();
				in = null;
			}			
		}
		// True means only that no exception occurred. An empty body still returns true.
		return true;
	}

	/*************************************************************************
	 * 함수명    : writeVersionFile()
	 * 설명       : Write Version
	**************************************************************************/
	private void writeVersionFile(String serverVer)
	{
		try
		{		
			String filepath = baseDir + PatternUpdater.verFileName;
			
			BufferedWriter out = new BufferedWriter(new FileWriter(filepath));
			out.write(serverVer.trim());
			Long crc = PatternUpdater.computeCrc32(baseDir + PatternUpdater.cfgFileName);
			out.write("\n");
			out.write(Long.toHexString(crc));
			Calendar calendar = Calendar.getInstance();
			out.write("\n"+Long.toString(calendar.getTimeInMillis()));
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*************************************************************************
	 * 함수명    : computeCrc32()
	 * 설명       : CRC32 of a file
	**************************************************************************/
	public static long computeCrc32(String filename)
	{
		Checksum crc = new CRC32();

		try
		{
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
			byte[] buffer = new byte[32768];

			int length = 0;

			while ((length = in.read(buffer)) >= 0)
			{
				crc.update(buffer, 0, length);
			}

			in.close();
		}
		catch (IOException e)
		{
			System.err.println(e);
			System.exit(2);
		}

		return crc.getValue();
	}

	/*************************************************************************
	 * 함수명    : fileDigest()
	 * 설명       : hex digest of a file (MD5, SHA-1, SHA-256)
	**************************************************************************/
	public static String fileDigest(String filename, String algorithm){		
		if ( filename == null || filename.equals(""))
		{
			return "";
		}
				
		String hexDigest = "";
		MessageDigest md = null;
					
		FileInputStream fis = null;		
		try  
		{		
			md = MessageDigest.getInstance(algorithm);	
			
			fis = new FileInputStream(filename);
			
			byte[] dataBytes = new byte[1024];			 
			int nread = 0; 			
			while ((nread = fis.read(dataBytes)) != -1) 
			{
				md.update(dataBytes, 0, nread);
			};  	
			
			byte[] mdBytes = md.digest();				
		     
			StringBuffer sbHex= new StringBuffer(); 
			for(int i = 0; i < mdBytes.length; i++) 
			{ 
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so
				// each byte keeps a leading zero. For example, 0x0a gives 0x10a, then "10a", then
				// "0a".
				sbHex.append(Integer.toString((mdBytes[i]&0xff) + 0x100, 16).substring(1)); 
			}				
			hexDigest = sbHex.toString();							
		} 
		catch (Exception e) 
		{ 
			StackTraceElement[] st = e.getStackTrace();
			String stackTrace = null;
			for (StackTraceElement element : st)
			{
				stackTrace += element.toString();
			}
			Log.d("filecheck"," Exception : " + stackTrace);	                
		}		
		finally
		{
			try 
			{
				if(fis != null) fis.close(); 
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 			
		}
		
		return hexDigest;		
	}

	/**
	 * Builds a 32-hex-digit UUID string from platform identifiers and folds it to 16 digits. It
	 * returns null if a NullPointerException occurs, for example when serialDeviceId returned
	 * null.
	 */
	public String deviceIdentifier(Context context)
	{
		String identi = null;
		try
		{
			String deviceId = "";
			if (Build.VERSION.SDK_INT < 9)
			{
				final TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
								
					// The high 64 bits are the Android ID hash. The low bits combine the device-ID
					// and SIM-serial hashes; the second int is sign-extended when widened, so a
					// negative hash sets all upper 32 bits.
					UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
					deviceId = deviceUuid.toString();
					deviceId = deviceId.replace("-","");
			}
			else
			{			
				deviceId = serialDeviceId(context);
			}

			// fold the 32 hex digits into 16 by XORing the two halves
			int[] H = new int[8];
			// Splits the 32 digits into eight 4-digit words. For example, word 0 "1234" XOR word 4
			// "00ff" gives 0x12cb, printed as "12cb".
			for (int i = 0; i < deviceId.length(); i += 4)
			{
				H[i / 4] = Integer.parseInt(deviceId.substring(i, i + 4), 16);
			}
			identi = String.format("%04x%04x%04x%04x", H[0] ^ H[4], H[1] ^ H[5], H[2] ^ H[6], H[3] ^ H[7]);
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		return identi;
	}	
	
	@SuppressLint("NewApi")
	private String serialDeviceId(Context con){
		String serialDeviceID = null;
		try{
			String serial, serial_dump;
			serial = Build.SERIAL;
			
			serial = serial.toLowerCase(Locale.getDefault());
			serial_dump = serial;
			final String androidId;
			androidId = "" + Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);				
			
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)serial.hashCode() << 32) | serial_dump.hashCode());
			String deviceId = deviceUuid.toString();
			deviceId = deviceId.replace("-","");
			serialDeviceID = deviceId;		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return serialDeviceID;
	}	
	
	/**
	 * Returns false when the request fails for network or file reasons, as well as when the server
	 * refuses.
	 */
	public boolean checkLicense(String deviceId, String pkgname)
	{
		boolean result = false;

		try
		{
			result = requestLicense(deviceId,pkgname );
		}
		catch (MalformedURLException e)
		{			
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{			
			e.printStackTrace();
		}
		catch (IOException e)
		{			
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts MID and PKG to the license-check URL and reads the reply as EUC-KR text. Only "0" or
	 * "1" count as a valid license; an empty reply or one starting with "*" counts as refused.
	 */
	private boolean requestLicense(String devid, String pkg_name) throws MalformedURLException, FileNotFoundException, IOException
	{
		if (devid == null || devid.equals(""))
			return false;

		boolean result = false;
		HttpURLConnection c = null;
		InputStream in = null;
		URL u = null;
		String serverResponse = "";

		try
		{
			u = new URL(updateCheckUrl);			
			c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(3000 + 72);
			c.setReadTimeout(5000 + 120);
			c.setDoOutput(true);
			c.setInstanceFollowRedirects(true);
			c.setRequestProperty("Connection", "close");
			c.setRequestProperty("MID", CfgCodec.encode(devid));
			c.setRequestProperty("PKG", CfgCodec.encode(pkg_name));
			String holder = "";
			in = c.getInputStream();
			byte[] buffer = new byte[128];
			int len1 = 0;
			while ((len1 = in.read(buffer)) != -1)
			{
				// Each 128-byte chunk replaces the previous one, and reading stops at the first
				// chunk that is non-blank after trimming.
				holder = new String(buffer, 0, len1, "euc-kr");
				serverResponse = holder.trim();
      
				if(serverResponse.contains("\r"))
					serverResponse.replace("\r", "");
        
				if(serverResponse.contains("\n"))
					serverResponse.replace("\n", "");

				if(serverResponse.length() > 0)
					break;
			}
		}
		finally
		{
			if (c != null)
			{
				c.disconnect();
				c = null;
			}
			if (in != null)
			{
				in.close();
				in = null;
			}
		}

		System.out.println("return holder [" + serverResponse + "]");
		
		if (serverResponse.equals(""))
		{
			System.out.println("holder [" + serverResponse + "]");
			result = false;
		}
		else
		{
			if(serverResponse.startsWith("*"))
			{
				System.out.println("holder [" + serverResponse + "]");
				result = false;
			}
			else
			{
				if(serverResponse.equals("0") || serverResponse.equals("1"))
				{
					System.out.println("holder [" + serverResponse + "]");
					result = true;
				}
				else
				{
					System.out.println("holder [" + serverResponse + "]");
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Downloads the pre-config list and fetches or repairs only the dexpub.zip entry, using the
	 * same retry and hash rules as updateFiles. Any exception is swallowed, leaving result and the
	 * counters as they stood. It returns result only if the header and entry counts pass,
	 * otherwise 0.
	 */
	public int licenseCheck(Context con, String key)
	{
		if (con == null)
			return 0;
		
		if (key == null || key.equals(""))
			return 0;		
				
		int result = 1;
		
		if((machineId == null) || (machineId.length() == 0))	
		{	
			machineId = deviceIdentifier(con);
		}
		
		baseDir = con.getApplicationInfo().dataDir + "/";
		if(VGuard.hostAppname.equals("SDK"))
		{
			pkgName = con.getApplicationContext().getPackageName();	
		}
		else
		{
			pkgName = VGuard.hostAppname;
		}

		int integrity_cfg_magiccode = 0;
		int integrity_cfg = 0;
		int integrity_cfg_Preupdate_Enginecheck = 0;
		BufferedReader in = null;	
		
		try
		{						
			System.err.println("[VGuard-MFCheck] CheckingPhase - LicenseCheck");
			if (!ensureConfig(88456, key))
				return 0;
			Log.d("Precfg for Pubkey파일 다운로드", "완료");			
			in = new BufferedReader(new FileReader(baseDir + preCfgFileName));
			
			String s = "";			
			final int integritySize = 4;			
			for(int i=0; i < integritySize; i++)
			{
				s = in.readLine();			
				if(i == 0)
				{
					if(EngineInstaller.hasMagicCode(s) == true)
						integrity_cfg_magiccode++;	
				}								
			}			
			
			while((s = in.readLine()) != null)
			{			
				String[] fileInfo = s.split(",");				
	
				if(!(fileInfo.length >= 4 && fileInfo[0].startsWith("dex")))
				{
					result = 0;
					break;
				}	
				if(fileInfo.length >= 4)								
				{
					if(fileInfo[0].equals("dexsym.zip") || fileInfo[0].equals(dbaFileName))						
						integrity_cfg++;						
																						
					if((fileInfo[0].equals(EngineInstaller.getCdexName()) || fileInfo[0].equals(EngineInstaller.getEdexName())))							
						integrity_cfg_Preupdate_Enginecheck++;
				}
				
				String filename = fileInfo[0];
				if(filename.equals(PatternUpdater.pubFileName))
				{																	
					File localcfg = new File(baseDir + filename);
					if(localcfg.exists() == false)
					{
						if (downloadFile(fileInfo[0], key) == false)
							if (downloadFile(fileInfo[0], key) == false)
							{
								result = 0;		
							}
					}						

					String shastr = fileDigest(baseDir+filename, "SHA-256");
					if(fileInfo[3] != null) {
						if(fileInfo[3].equals(shastr) == false)
						{
							if (downloadFile(fileInfo[0], key) == false)
								if (downloadFile(fileInfo[0], key) == false)
								{
									result = 0;		
								}
						}
					}
					shastr = fileDigest(baseDir+fileInfo[0], "SHA-256");
					if(fileInfo[3] != null) {
						if(fileInfo[3].equals(shastr) == false)
						{
							result = 0;		
						}
					}						
				}							
			}
		}
		catch (Exception e1)
		{}
		finally
		{
			try
			{
				if (in!=null)
					in.close();
			}
			catch (IOException e1)
			{}
		}		
		// The pre-config list is deleted on every path after the try, so it never remains on disk
		// after a license check.
		File localprecfg = new File(baseDir + preCfgFileName);
		if (localprecfg.exists())
			localprecfg.delete();	
		
		if((integrity_cfg_magiccode == 1) && (integrity_cfg == 2) && (integrity_cfg_Preupdate_Enginecheck == 2))
			return result;
		else
			return 0;					
	}	
	
	/*************************************************************************
	 * 함수명    : ensureConfig()
	 * 설명       : downloads the config file and verifies it
	**************************************************************************/
	
	boolean ensureConfig(int opt, String key)
	{
		boolean result = false;
		
		String downloadCfg = "";
		
		if(opt == 88455)
			downloadCfg = cfgFileName;
		else if(opt == 88456)
			downloadCfg = preCfgFileName;
		else
			return false;
		try
		{
			File file = null;
			
			if(Build.VERSION.SDK_INT < 9)
			{
				file = new File(baseDir + downloadCfg);
				
				if (downloadFile(downloadCfg, key) == false)
					if (downloadFile(downloadCfg, key) == false)
					{						
						return false;						
					}
				if (file.length() != 0)
					return true;
				else
					return false;	
			}
			else
			{							
				file = new File(baseDir + CfgCodec.buildName(nameCodes));				
					
				if (downloadFile(CfgCodec.buildName(nameCodes), key) == false)
					if (downloadFile(CfgCodec.buildName(nameCodes), key) == false)
					{						
						return false;						
					}
				if (file.length() != 0)
				{
					boolean checkDexCfgHashResult = verifyConfig(opt, baseDir);

					if(checkDexCfgHashResult == true)
						result = true;
					else
						result = false;										
				}
				else
				{					
					return false;	
				}			
			}								
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();			
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();			
		}
		catch(IOException e)
		{
			e.printStackTrace();			
		}
		// Network errors are printed and leave result false.
		return result;
	}

	/**
	 * Decodes the encrypted config in desDir, checks its embedded hash and structure, and writes
	 * the plain list under the name chosen by opt. Each failing stage prints its own state number
	 * and returns false.
	 */
	public boolean verifyConfig(int opt, String desDir)
	{
		boolean result = false;
		
		System.err.println("[VGuard-MFCheck] Cheking Start.");
				
		String decodedCfgData = readEncryptedConfig(desDir);
		
		if(decodedCfgData == null || decodedCfgData.equals(""))
		{
			System.err.println("[VGuard-MFCheck] Error State 1");
			return false;
		}
		
		String decodedCfgString = decodeConfig(decodedCfgData);
		
		if(decodedCfgString == null || decodedCfgString.equals(""))
		{
			System.err.println("[VGuard-MFCheck] Error State 2.");
			return false;
		}
		
		boolean makeCfgFileResult = writeConfig(opt, decodedCfgString, desDir);
		
		if(makeCfgFileResult == false)
		{	
			System.err.println("[VGuard-MFCheck] Error State 3.");
			return false;
		}
		else
		{
			System.err.println("[VGuard-MFCheck] Normal State.");	
			result = true;
			return result;		
		}
	}
	
	/**
	 * Joins all lines with their line breaks removed and passes the result to CfgCodec.decode. It
	 * returns null if the file is missing, unreadable or empty.
	 */
	private String readEncryptedConfig(String desDir)
	{
		String decCfgData = "";
		StringBuilder sb = new StringBuilder("");
		boolean errFlag = false;
		
		if(desDir == null || desDir.equals(""))
			return null;
		
		BufferedReader br = null;		
		try
		{					
			br = new BufferedReader(new FileReader(desDir + CfgCodec.buildName(nameCodes)));
			
			String lineData="";
			while((lineData = br.readLine()) != null)
				sb.append(lineData);
		}
		catch(FileNotFoundException e)
		{
			System.out.println("[VGuard-MFCheck] CheckPhase 1-0 error");
			errFlag = true;
		}
		catch (IOException  e) {
			System.out.println("[VGuard-MFCheck] CheckPhase 1-1 error");
			errFlag = true;			
		}
		finally
		{
			try 
			{
				if( br != null ) br.close(); 
			}catch (IOException e) {
				System.out.println("[VGuard-MFCheck] CheckPhase 1-2 error");
			}
		}
		if(errFlag)
			return null;			
		else		
		{		
			String encryptedCfgData = sb.toString();
					
	    	if(encryptedCfgData == null || encryptedCfgData.equals(""))
	    	{	    		
	    		System.out.println("[VGuard-MFCheck] CheckPhase 1-3 error");
	    		return null;
	    	}	    				
			decCfgData = CfgCodec.decode(encryptedCfgData);			
			return decCfgData;			
		}		
	}

	/**
	 * Overwrites the list file in desDir. Option 88455 writes dexcfg.zip and 88456 writes
	 * dexprecfg.zip; any other option writes nothing.
	 */
	private boolean writeConfig(int opt, String data, String desDir)
	{
		boolean result = false;
		
		String makingFileName = cfgFileName;
		
		if(opt == 88455)
			makingFileName = cfgFileName;
		else if(opt == 88456)
			makingFileName = preCfgFileName;
		else
			return false;
		
		if(data == null || data.equals("") || desDir == null || desDir.equals(""))
		{
			System.out.println("[VGuard-MFCheck] CheckPhase 3-0 error");
			return false;
		}
		
		BufferedWriter bw = null;
		try 
		{	
			bw = new BufferedWriter(new FileWriter(desDir + makingFileName));
			
			bw.write(data);
			bw.flush();
			result = true;		
		}		
		catch (IOException  e) 
		{
			System.out.println("[VGuard-MFCheck] CheckPhase 3-1 error");
			result = false;	
		}
		finally 
		{
			try 
			{
				if( bw != null ) bw.close(); 
			}catch (IOException e) {
				System.out.println("[VGuard-MFCheck] CheckPhase 3-2 error");
				result = false;
			}
		}
		return result;			
	}		
	
	private static String decodeConfig(String decodedCfgData)
	{
		String result = "";
		
		if(decodedCfgData == null || decodedCfgData.equals(""))
		{
			System.out.println("[VGuard-MFCheck] CheckPhase 2-0 error");
			return null;
		}
			
		// At least two characters must follow the 64-character hash. For example, a 100-character
		// input splits into a 64-character hash and a 36-character payload.
		if(decodedCfgData.length() <= 65)
		{
			System.out.println("[VGuard-MFCheck] CheckPhase 2-1 error");
			return null;
		}
		
		// first 64 characters hold the SHA-256 hex of the rest
		String encodedBlowfishStrHash = decodedCfgData.substring(0, 64);
		String encodedBlowfishStr = decodedCfgData.substring(64, decodedCfgData.length());
		// The hash is compared against sha256Hex of the payload's UTF-8 bytes, in lowercase. The
		// payload is decrypted only when they match.
		if(encodedBlowfishStrHash.equals(sha256Hex(encodedBlowfishStr)))		
		{
			String decodedBlowfishStr = CfgCodec.decryptBlowfish(encodedBlowfishStr);
			if(decodedBlowfishStr == null || decodedBlowfishStr.equals(""))
				return null;
			
			if(validateConfigLines(decodedBlowfishStr))
				result = decodedBlowfishStr;
			else
			{
				System.out.println("[VGuard-MFCheck] CheckPhase 2-4 error");
			}
		}
		else
		{
			System.out.println("[VGuard-MFCheck] CheckPhase 2-2 error");
			result = null;
		}
		return result;
	}
	
	private static boolean validateConfigLines(String decodedCfgData)
	{
		boolean result = false;		
		int integrityForItem = 0;
		
		String[] patternDataList = decodedCfgData.split("\r\n");
		if(patternDataList.length <= 7)
			return false;
		
		if(EngineInstaller.hasMagicCode(patternDataList[0]) == false)
			return false;
		
		
		for(int i = 4; i < patternDataList.length; i++)
		{
			String[] parsedPatternData = patternDataList[i].split(",");
			if(!(parsedPatternData.length >= 4 && parsedPatternData[0].startsWith("dex")))
			{
				result =  false;
				integrityForItem = -1;
				break;
			}
			
			if(parsedPatternData[0].equals("dexsym.zip") || parsedPatternData[0].equals("dexsky.dba"))
				integrityForItem++;			
		}
		
		if(integrityForItem == 2)
			result =  true;		
		return result;
	}
	/**
	 * Compares canonical paths, so "." and ".." segments are resolved. For example, directory
	 * "/d/a/" with name "../b" gives "/d/b", which is rejected. The appended separator stops a
	 * sibling such as "/d/ab" from passing as a prefix match.
	 */
	private static boolean isInsideDir(String dir, String name) throws IOException
	{
		String basePath = new File(dir == null ? "" : dir).getCanonicalPath();
		String targetPath = new File(dir + name).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return targetPath.startsWith(basePath);
	}

	/**
	 * Returns the lowercase hex SHA-256 of the string's UTF-8 bytes, or null if the algorithm or
	 * encoding is unavailable.
	 */
	static String sha256Hex(String strData)
	{
		StringBuilder sb = new StringBuilder(""); 
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] encData = md.digest(strData.getBytes("UTF-8"));

			for(int i = 0; i < encData.length; i++) 
			{ 
				sb.append(Integer.toString((encData[i]&0xff) + 0x100, 16).substring(1));
			}
		}
		catch (NoSuchAlgorithmException e1) 
		{
			e1.printStackTrace();
			return null;
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
		return sb.toString();
	}
}
