/*
 * Connects an Android client to a WebDAV server over HTTP or HTTPS and performs folder and file
 * operations on it: create, delete, move, copy, rename, list, upload and download. login() must
 * run first, because it builds rootURL and opens rootResource, which most other methods use to
 * resolve paths or send requests. Most requests go through WebdavResource objects built by
 * getResource(). mkdir() and one branch of list() instead send their own MKCOL or PROPFIND through
 * a fresh HttpClient from getNewHttpClient(). Uploads and downloads report progress through the
 * inherited fireStarted/fireCompleted/fireManipulateError calls, and a stop can be requested from
 * another thread through the inputStream field or StreamCopy's break flag.
 */
package com.cyvato.android.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvato.android.ResourceList;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.event.TransferEvent;
import com.cyvato.android.event.TransferEventHandler;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToHttpException;
import com.cyvato.android.service.exception.CyvaToIOException;
import com.cyvato.android.service.exception.CyvaToInterruptException;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.IOUtils;
import com.cyvato.android.util.PathUtils;
import com.cyvato.android.util.UnitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;

public class WebDavManipulate extends AbstractManipulate
{
	/**
	 * Portal URI with a trailing slash; it is public and is not read anywhere in this class.
	 */
	public static final String	SERVERNAME				= CyvaToEnv.PORTAL_URI + "/";
	/**
	 * Root WebDAV URL as given to, or built by, a constructor; login() parses it into rootURL, and
	 * list() takes its head URI to turn server paths into local relative paths.
	 */
	private String				rootURLString			= "";
	/**
	 * Parsed form of rootURLString. It is null until login() succeeds in parsing, and
	 * PathUtils.fullURLPath joins relative paths onto it.
	 */
	private HttpURL				rootURL					= null;
	/**
	 * Open resource at the root, set by login(). Delete, move, copy and rename requests all go
	 * through it, so those methods need a prior login().
	 */
	private WebdavResource		rootResource			= null;
	/**
	 * Credentials built once in the constructor; getUrlResource and getResource copy them into
	 * each URL's user info.
	 */
	private UsernamePasswordCredentials	cred				= null;
	/**
	 * Set by removeDownloadingFile and cleared by handlePostDownload. Because a catch block runs
	 * before its finally block, it tells the cleanup step whether the transfer was aborted.
	 */
	private boolean m_DownloadCanceled = false;
	
	/**
	 * WebDAV property local names; list() compares against the literal strings rather than these
	 * constants, and only DISPLAYNAME is used to build the PROPFIND request.
	 */
	public static final String DISPLAYNAME             = "displayname"; //名稱
	public static final String ISCOLLECTION            = "iscollection"; //是否為資料夾
	public static final String ISHIDDEN                = "ishidden"; //是否為隱藏檔案
	public static final String GETCONTENTLANGUAGE      = "getcontentlanguage"; //內容的語言
	public static final String GETCONTENTLENGTH        = "getcontentlength"; //內容的長度
	public static final String CREATIONDATE            = "creationdate"; //建立日期
	public static final String GETLASTMODIFIED         = "getlastmodified";//最後修改日期
	public static final String RESOURCETYPE            = "resourcetype";
	public static final String SOURCE                  = "source";
	public static final String GETCONTENTTYPE          = "getcontenttype";//內容的類型
	public static final String SUPPORTEDLOCK           = "supportedlock";
	public static final String GETETAG                 = "getetag";
	public static final String LOCKDISCOVERY           = "lockdiscovery";
	/**
	 * Stream of the current or most recent upload. It is kept in a field so that stopUpload(),
	 * called from elsewhere, can reach it, and it is not reset to null after the upload ends.
	 */
	private PutInputStream		inputStream				= null;
	/**
	 * Plain copies of the credentials, used to build fresh UsernamePasswordCredentials for the
	 * HttpClient requests in mkdir() and list().
	 */
	public String userName = null;
	public String password = null;
	
	/**
	 * Scratch state rewritten for each response entry in the PROPFIND branch of list(); between
	 * calls it holds the values of the last entry processed.
	 */
	public String dirOrFileName = null;
	public boolean isDir;
	public FileInfo.FileTypeEnum aType;
	public long fileLength = 0;
	public long fileLastModified = 0;
	public HttpURL dirFileURL = null;
	public String localFilePath = null;
	public boolean exists = false;
	
	/**
	 * Uses a full root URL as given; nothing connects until login().
	 */
	public WebDavManipulate(String aUrl, String aUser, String aPass)
	{
		this(aUser, aPass);
		this.userName = aUser;
		this.password = aPass;
		this.rootURLString = aUrl;
	}
	
    public WebDavManipulate(String aHost, int aPort, String aPath, String aUser, String aPass) 
    {
		this(aUser, aPass);
		this.userName = aUser;
		this.password = aPass;
		this.rootURLString = "http://" + aHost + ":" + aPort +  "/" + aPath;
	}

	/**
	 * Base constructor used by the other two. It builds the credentials and the event handler but
	 * leaves the root URL unset.
	 */
	public WebDavManipulate(String aUser, String aPass)
	{
		super();
		cred = new UsernamePasswordCredentials(aUser, aPass);		
		eventHandler = new TransferEventHandler();	
		this.userName = aUser;
		this.password = aPass;
	}
	/**
	 * Succeeds only if the URL parses, is server-based, and the root resource both exists and
	 * answered with status 200. Otherwise it returns false and logs the reason, and whatever
	 * resource was opened stays in rootResource.
	 */
	@Override
	public boolean login()
	{
		boolean rtn = false;
		rootURL = getUrlResource(rootURLString);
		if(rootURL != null)
		{
			if (rootURL.isServer())
			{
				rootResource = getResource(rootURLString);
				if (rootResource != null && rootResource.exists() && rootResource.getStatusCode() == HttpStatus.SC_OK)
				{
					rtn = true;
				}
				else
				{
					// This log line calls getResource a second time, so it opens another
					// connection only for its message.
					Log.i("here", "rootResource:" + getResource(rootURLString));
					if(rootResource != null){
						Log.i("here", "rootResource exists? " + rootResource.exists());
						Log.i("here", "rootResource.getStatusCode() == HttpStatus.SC_OK? " + (rootResource.getStatusCode() == HttpStatus.SC_OK ? true : false));
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Closes the root resource. The reference is dropped only when closing succeeds, so after a
	 * failed close the old resource stays in place.
	 */
	@Override
	public boolean logout()
	{
		boolean rtn = false;
		if(close(rootResource))
		{
			rootResource = null;
			rtn = true;
		}
		return rtn;
	}
                     /***mkdir***/               
	@Override
	public synchronized boolean mkdir(String dirName) throws CyvaToHttpException, CyvaToIOException, ErrorURLException
	{
		Log.d("debug_tag", "dirName = " + dirName);	
		String dirPath = dirName;
		boolean successFlag = false;
		WebDAVResponse objResponse;
		//抓到"webdav.php"出現的位置
		int dirStart = dirPath.indexOf("webdav.php");
		//設定路徑
		String ServerPath = rootURL.toString() + "/";
		Log.d("debug_tag", "ServerPath = " + ServerPath);
		String newFoldersName = "";
		// Requires index > 0, so a name that begins with "webdav.php" is used unchanged. Adding 11
		// skips the 10 characters of "webdav.php" and the slash after them: "/dav/webdav.php/A/B"
		// has dirStart 5 and gives "A/B".
		if (dirStart > 0)
		{
			//從"webdav.php/"後面開始是真正要建立的資料夾(與檔案)名字
			newFoldersName = dirPath.substring(dirStart + 11, dirPath.length());
		}
		else
		{
			newFoldersName = dirPath;
		}
		// 避免傳入之路徑名稱有問題, 在此進行修復
		int index = newFoldersName.lastIndexOf("/");
		if (index != -1)
		{
			String dirn = newFoldersName.substring(index + 1, newFoldersName.length());
			Log.d("debug_tag", "dirn = " + dirn);
			newFoldersName = newFoldersName.substring(0, index) + "/" + dirn;
			newFoldersName = newFoldersName.replace("//", "/");
		}
		Log.d("debug_tag", "newFoldersName = " + newFoldersName);
		
	    HttpClient mkdirClient = getNewHttpClient();
	    MkColMethod mkcolMethod = null;
	    // Each call gets its own client and connection manager, so the credentials set here apply
	    // only to this request.
	    Credentials creds = new UsernamePasswordCredentials(userName, password);
	    mkdirClient.getState().setCredentials(AuthScope.ANY, creds);
	    
	    try
        {	    	
			String mkdirPath = ServerPath + URIUtil.encodePathQuery(newFoldersName, "UTF-8");
			Log.v("mkdirPath", mkdirPath);
	    	Log.d("debug_tag", "mkdirPath= " + mkdirPath);
			mkcolMethod = new MkColMethod(ServerPath + URIUtil.encodePathQuery(newFoldersName, "UTF-8"));
			Log.v("debug_tag", "final = " + ServerPath + URIUtil.encodePathQuery(newFoldersName, "UTF-8"));
			//群組資料夾創建時多打一次mkcol
	    	if (mkdirPath.lastIndexOf("/dav/webdav.php/GroupShared/") != -1){
	    		mkdirClient.executeMethod(mkcolMethod);
	    		mkdirClient.executeMethod(mkcolMethod);
	    	}
	    	else{
	    		mkdirClient.executeMethod(mkcolMethod);
	    	}
	    	
	    	if (mkcolMethod.succeeded()){
	    		successFlag = true;
	    	}
	    	else{
	    		successFlag = false;
	    	}

    		// The body is read only for the debug log; the WebDAV response object is not used for
    		// the result.
    		objResponse = this.processResponse(mkcolMethod, true);
    		String temp = objResponse.getResponse();
			Log.d("debug_tag", "response = " + temp);
	    	
			//release or the same connection cannot be used again.
			mkcolMethod.releaseConnection();

			// Overrides the MKCOL outcome: the call reports true only when a resource at dirName
			// is found afterwards. An exception before this point leaves successFlag false.
			boolean mkResult = isFileExists(dirName); 
			Log.v("debug_tag", "exist?= " + mkResult);
			if (mkResult){
				successFlag = true;
			}
			else{
				successFlag = false;
			}
        }
		catch (HttpException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The connection is released here as well, so it is also freed when executeMethod
			// throws.
			if (mkcolMethod != null)
			{
				mkcolMethod.releaseConnection();
			}
		}
        
	    return successFlag;
	}

	/**
	 * Adds the "/dav/webdav.php" prefix when the path lacks it, e.g. "/Work/a" becomes
	 * "/dav/webdav.php/Work/a", then sends DELETE through the root resource.
	 */
	@Override
	public boolean delDir(String dirName) throws CyvaToHttpException, CyvaToIOException, ErrorURLException
	{
		Log.w("debug_tag", "delDir=" + dirName);
		String dirPath = dirName;
		if(dirName.lastIndexOf("/dav/webdav.php") == -1)
		{
			dirPath = ("/dav/webdav.php" + dirName);
		}
		
		Log.i("here", "delDir dirPath:" + dirPath);
		try
		{
			return rootResource.deleteMethod(dirPath);
		}
		catch (HttpException e)
		{
			throw new CyvaToHttpException(e);
		} catch (IOException ioe)
		{
			throw new CyvaToIOException(ioe);
		}
	}

	/**
	 * Paths are passed to the server unchanged; the result is what WebdavResource.moveMethod
	 * returns. Transport errors are wrapped in the module's exception types.
	 */
	@Override
	public boolean moveDir(String sourceName, String destinationName) throws CyvaToHttpException, CyvaToIOException, ErrorURLException
	{
		String sourcePath = sourceName;
		String destinationPath = destinationName;
		try
		{
			return rootResource.moveMethod(sourcePath, destinationPath);
		}
		catch (HttpException e)
		{
			throw new CyvaToHttpException(e);
		} catch (IOException ioe)
		{
			throw new CyvaToIOException(ioe);
		}
	}

	/**
	 * Same pattern as moveDir but with a WebDAV COPY, so the source is kept.
	 */
	@Override
	public boolean copyDir(String sourceName, String destinationName) throws CyvaToHttpException, CyvaToIOException, ErrorURLException
	{
		String sourcePath = sourceName;
		String destinationPath = destinationName;
		try
		{
			return rootResource.copyMethod(sourcePath, destinationPath);
		}
		catch (HttpException e)
		{
			throw new CyvaToHttpException(e);
		} catch (IOException ioe)
		{
			throw new CyvaToIOException(ioe);
		}
	}
	/**
	 * Sends DELETE for a path with no prefixing. upload() uses it to remove an older file before
	 * renaming, and to remove the temporary file after a stop.
	 */
	public boolean delFile(String path) throws CyvaToHttpException, CyvaToIOException, ErrorURLException
	{
		String delfilePath = path;
		try
		{
			return rootResource.deleteMethod(delfilePath);
		}
		catch (HttpException e)
		{
			throw new CyvaToHttpException(e);
		} catch (IOException ioe)
		{
			throw new CyvaToIOException(ioe);
		}
	}
	
	/***upload***/
	@Override
	public boolean upload(String folderURLPath, String localFilePath) throws ErrorURLException, CyvaToHttpException, CyvaToFileNotFoundException, CyvaToIOException, SocketException
	{
		String fullDirURLPath = PathUtils.fullURLPath(rootURL, folderURLPath);
		//判斷上傳是否成功
		boolean isSucceed = false;
		//取得遠端資料夾資源位置
		WebdavResource dirResource = null;
		String fileName;
		String fileURLPath;
		String tempFileURLPath;
		try
		{
			// First phase: open the remote folder and work out the final and temporary paths. For
			// example, folder path "/dav/webdav.php/Work" and local "a.txt" give
			// "/dav/webdav.php/Work/a.txt", with CyvaToEnv.TEMP_EXTENSION_NAME appended for the
			// temporary path.
			dirResource = getResource(fullDirURLPath);
			if (dirResource == null)
				throw new IOException("Unable to open resource");
			String dirPath = dirResource.getPath();
			if (!dirPath.endsWith("/"))
			{
				dirPath += "/";
			}
			//取得遠端檔案URL位置
			fileName = PathUtils.filename(localFilePath).trim();
			fileURLPath = dirPath + fileName;
			Log.v("debug_tag", "fix fileURLPath = " + fileURLPath);
			//加上暫存檔名
			tempFileURLPath = fileURLPath + CyvaToEnv.TEMP_EXTENSION_NAME;
			// Pointing the folder resource at the temporary path makes the lock check below look
			// at that file; the upload goes ahead only when it is not locked.
			dirResource.setPath(tempFileURLPath);
			if (!dirResource.isLocked())
			{
				isSucceed = true;
			}
		}
		catch (HttpException e)
		{
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		}
		catch (IOException e)
		{
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		}
		finally
		{
			// The folder resource is closed here only on failure, because on success the second
			// phase still uses it and closes it in its own finally block.
			if (!isSucceed)
			{
				close(dirResource);
			}
		}
		if (!isSucceed)
		{
			return false;
		}
		WebdavResource fileResource = null;
		try
		{
			File localFile = new File(localFilePath);
			// 0: upload event
			TransferEvent event = new TransferEvent(TransferEvent.UPLOAD_TRANSFER, localFile);
			fireStarted(event);
			
			// PutInputStream carries the event for progress reporting and the stop flag that
			// stopUpload() sets.
			inputStream = new PutInputStream(localFile, event);
            isSucceed = dirResource.putMethod(tempFileURLPath, inputStream);
            dirResource.unlockMethod();
            //檢查是否停止上傳
            if (!inputStream.isStopUpload())
            {
            	//刪除原遠端檔案(同名的)
            	delFile(fileURLPath);
            	//將暫存檔名改為正式檔名
            	rename(fileName, tempFileURLPath);
            	//取最新檔案一般狀態之URL路徑
            	String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);
            	//取得資源
            	fileResource = getResource(fullFileURLPath);
            	
            	//單向同步：同步之檔案上傳後，將本地檔案之最後修改時間設為最新，且同伺服器上一樣
            	if (ResourceList.ma != null && localFilePath.substring(7, 8).equals("s"))
            	{
            		// The first four characters of the local root path are removed to get
            		// domain_lo. oldPath maps the local file path, minus that prefix and one more
            		// character, onto the server root. The local timestamp is copied from the
            		// server only when the parent folder is not under domain_lo or oldPath matches
            		// the uploaded file's URL.
            		String oldPath = PathUtils.fullURLPath(rootURL, localFilePath.substring(DomainController.getLocalRootPath().substring(4, DomainController.getLocalRootPath().length()).length() + 1, localFilePath.length()));
            		String location = localFile.getParent().substring(0, DomainController.getLocalRootPath().substring(4, DomainController.getLocalRootPath().length()).length());
            		String domain_lo = DomainController.getLocalRootPath().substring(4, DomainController.getLocalRootPath().length());
            		if (!location.equals(domain_lo) || oldPath.equals(fullFileURLPath))
            		{
                		localFile.setLastModified(fileResource.getGetLastModified());
            		}
            	}
            	
            } else {
            	//刪除遠端暫存資料
            	delFile(tempFileURLPath);
            }
            // Fired for both a finished and a stopped upload.
            fireCompleted(event);
		}
		catch (FileNotFoundException e)
		{
			fireManipulateError(null);
			throw new CyvaToFileNotFoundException(e);
		} catch (HttpException e)
		{
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (SocketException e)
		{
			fireManipulateError(null);
			throw e;
		}catch (IOException e)
		{
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally
		{
			// Cleanup for every outcome: closes the upload stream and both remote resources.
			// close() accepts null for a resource that was never opened.
			IOUtils.close(inputStream);
			close(dirResource);
			close(fileResource);
		}
		return isSucceed;
	}

	/**
	 * Same two-phase upload as the two-argument version, except that the remote file is named
	 * newFileName instead of the local file's name. This variant does not copy the server
	 * timestamp back to the local file.
	 */
	public boolean upload(String folderURLPath, String localFilePath, String newFileName) throws ErrorURLException, CyvaToHttpException, CyvaToFileNotFoundException, CyvaToIOException, SocketException
	{
		String fullDirURLPath = PathUtils.fullURLPath(rootURL, folderURLPath);
		//判斷上傳是否成功
		boolean isSucceed = false;
		//取得遠端資料夾資源位置
		WebdavResource dirResource = null;
		String fileName;
		String fileURLPath;
		String tempFileURLPath;
		try
		{
			dirResource = getResource(fullDirURLPath);
			if (dirResource == null)
				throw new IOException("Unable to open resource");
			String dirPath = dirResource.getPath();
			if (!dirPath.endsWith("/"))
			{
				dirPath += "/";
			}
			//取得遠端檔案URL位置
			fileName = PathUtils.filename(localFilePath).trim();
			// Overwrites the name just derived from the local path, so only newFileName decides
			// the remote name.
			fileName = newFileName;
			fileURLPath = dirPath + fileName;
			//加上暫存檔名
			tempFileURLPath = fileURLPath + CyvaToEnv.TEMP_EXTENSION_NAME;
			dirResource.setPath(tempFileURLPath);
			if (!dirResource.isLocked())
			{
				isSucceed = true;
			}
		}
		catch (HttpException e)
		{
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		}
		catch (IOException e)
		{
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		}
		finally
		{
			if (!isSucceed)
			{
				close(dirResource);
			}
		}
		if (!isSucceed)
		{
			return false;
		}
		WebdavResource fileResource = null;
		try
		{
			File localFile = new File(localFilePath);
			// 0: upload event
			TransferEvent event = new TransferEvent(TransferEvent.UPLOAD_TRANSFER, localFile);
			fireStarted(event);
			
			inputStream = new PutInputStream(localFile, event);
            isSucceed = dirResource.putMethod(tempFileURLPath, inputStream);
            dirResource.unlockMethod();
            //檢查是否停止上傳
            if (!inputStream.isStopUpload())
            {
            	//刪除原遠端檔案(同名的)
            	delFile(fileURLPath);
            	//將暫存檔名改為正式檔名
            	rename(fileName, tempFileURLPath);
            	//取最新檔案一般狀態之URL路徑
            	String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);
            	//取得資源
            	fileResource = getResource(fullFileURLPath);
            	
            } else {
            	//刪除遠端暫存資料
            	delFile(tempFileURLPath);
            }
            fireCompleted(event);
		}
		catch (FileNotFoundException e)
		{
			fireManipulateError(null);
			throw new CyvaToFileNotFoundException(e);
		} catch (HttpException e)
		{
			fireManipulateError(null);
			throw new CyvaToHttpException(e);
		} catch (SocketException e)
		{
			fireManipulateError(null);
			throw e;
		}catch (IOException e)
		{
			fireManipulateError(null);
			throw new CyvaToIOException(e);
		} finally
		{
			IOUtils.close(inputStream);
			close(dirResource);
			close(fileResource);
		}
		return isSucceed;
	}
	
	/***stop***/
	@Override
	public boolean stopUpload()
	{
		boolean rtn = false;
		if (inputStream != null)
		{
			inputStream.stopUpload();
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Downloads one file into a local folder and returns its file name. If a file with that name
	 * already exists locally, nothing is fetched and the name is still returned. Progress goes
	 * through the StreamCopy overload that takes the expected length, the Context and the file
	 * name, rather than through transfer events.
	 */
	public String download_no_msg(String fileURLPath, String localFolderPath, boolean isOpenFile, Context context, long leng) throws ErrorURLException, CyvaToFileNotFoundException, CyvaToIOException, SocketException
	{
		String fullFileURLPath = fileURLPath;
		File localFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		// Clears the stop flag that stopDownload() may have set, so a stop requested before this
		// call does not cancel this transfer.
		StreamCopy.setBreakTransfer(false);
		String name = "";
		
		String localDirPath = localFolderPath;
		
		// Turns "%20" into spaces so the local folder gets a real space in its name before it is
		// created.
		if (localFolderPath.lastIndexOf("%20") != -1)
			localDirPath = localFolderPath.replace("%20", " ");
		
		File localDir = new File(localDirPath);
		
		if (!localDir.exists())
			localDir.mkdirs();
		WebdavResource cloneRootResource = null;
		try
		{
			String fileName = PathUtils.filename(fullFileURLPath);
			int last_index = fileName.lastIndexOf(".");
			String tail_name = last_index >= 0 ? fileName.substring(last_index) : "";
			localFile = new File(localDir, fileName);
			name = fileName;
			if (!localFile.exists()){
				output = new FileOutputStream(localFile);
				// Data is always fetched through a resource on the webdav.php endpoint, even when
				// the root was opened on thumbdav.php; the requested file path goes to
				// getMethodData.
				cloneRootResource = getResource(rootURL.getURI().replace("/dav/thumbdav.php", "/dav/webdav.php"));
				if (cloneRootResource == null)
					throw new IOException("Unable to open resource");
				input = cloneRootResource.getMethodData(fullFileURLPath);
				String url_path = cloneRootResource.getHttpURL().toString();
				long total_size = cloneRootResource.getGetContentLength();
				long sourcefileSize = cloneRootResource.getGetContentLength();
				Log.v("debug_tag", "leng = " + leng);
				StreamCopy.transfer(input, output, leng, context, fileName);
				output.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch does not delete the local file. The other failures below remove the
			// partly written file before rethrowing.
			throw new CyvaToFileNotFoundException(e);
		} catch (CyvaToInterruptException e)
		{
			removeDownloadingFile(localFile);
			throw new CyvaToIOException(e);
		} catch (SocketException e)
		{
			removeDownloadingFile(localFile);
			throw e;
		}catch (IOException e)
		{
			removeDownloadingFile(localFile);
			// The server's "Couldn't get file" message is mapped to the not-found exception; any
			// other I/O failure becomes CyvaToIOException.
			if(e.getMessage() != null && e.getMessage().contains("Couldn't get file"))
				throw new CyvaToFileNotFoundException(e);
			throw new CyvaToIOException(e);
		}
		finally
		{
			IOUtils.close(input);
			IOUtils.close(output);
			close(cloneRootResource);
		}
		return name;
	}
	
	/**
	 * Same flow as download_no_msg, but the copy uses the length-only StreamCopy overload with the
	 * content length reported by the cloned root resource.
	 */
	public String download_thumb(String fileURLPath, String localFolderPath, boolean isOpenFile) throws ErrorURLException, CyvaToFileNotFoundException, CyvaToIOException, SocketException
	{
	
		String fullFileURLPath = fileURLPath;
		File localFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		StreamCopy.setBreakTransfer(false);
		String name = "";
		String[] special_char = {":","/","?","#","[","]","@","!","$","&", "'", "(", ")", "*", "+", ",", ";", "=", " ", "{", "}"};
		String[] convert_char = {"%3A","%2F","%3F","%23","%5B","%5D","%40","%21","%24","%26", "%27", "%28", "%29", "%2A", "%2B", "%2C", "%3B", "%3D", "%20", "%7B", "%7D"};
		int[] ascii_list = {58, 47, 63, 35, 91, 93, 64, 33, 36, 38, 39, 40, 41, 42, 43, 44, 59, 61, 32, 123, 125};
		
		String localDirPath = localFolderPath;
		
		if (localFolderPath.lastIndexOf("%20") != -1)
			localDirPath = localFolderPath.replace("%20", " ");
		
		File localDir = new File(localDirPath);
		
		if (!localDir.exists())
			localDir.mkdirs();
		WebdavResource cloneRootResource = null;
		try
		{
			String fileName = PathUtils.filename(fullFileURLPath);
			int last_index = fileName.lastIndexOf(".");
			String tail_name = last_index >= 0 ? fileName.substring(last_index) : "";
			localFile = new File(localDir, fileName);
			name = fileName;
			if (!localFile.exists()){
				output = new FileOutputStream(localFile);
				cloneRootResource = getResource(rootURL.getURI().replace("/dav/thumbdav.php", "/dav/webdav.php"));
				if (cloneRootResource == null)
					throw new IOException("Unable to open resource");
				input = cloneRootResource.getMethodData(fullFileURLPath);
				String url_path = cloneRootResource.getHttpURL().toString();
				long total_size = cloneRootResource.getGetContentLength();
				long sourcefileSize = cloneRootResource.getGetContentLength();
				StreamCopy.transfer(input, output, sourcefileSize);
				output.close();
			}
		}
		catch (FileNotFoundException e)
		{
			throw new CyvaToFileNotFoundException(e);
		} catch (CyvaToInterruptException e)
		{
			removeDownloadingFile(localFile);
			throw new CyvaToIOException(e);
		} catch (SocketException e)
		{
			removeDownloadingFile(localFile);
			throw e;
		}catch (IOException e)
		{
			removeDownloadingFile(localFile);
			if(e.getMessage() != null && e.getMessage().contains("Couldn't get file"))
				throw new CyvaToFileNotFoundException(e);
			throw new CyvaToIOException(e);
		}
		finally
		{
			IOUtils.close(input);
			IOUtils.close(output);
			close(cloneRootResource);
		}
		return name;
	}
	
	/**
	 * Adds up the server-reported sizes of the listed items and returns true when the total
	 * reaches CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE. An item whose URL cannot be built is
	 * skipped, and an item whose size cannot be read counts as 0. An empty list totals 0.
	 */
	public boolean check_download_limit(ArrayList<HashMap<String, Object>> check_list) {
		long total_size = 0;
		boolean status = false;
		String fullFileURLPath = "";
		
		for (HashMap<String, Object> map : check_list) {
			String path = map.get("Path").toString();
			// Each map's "Path" entry is turned from the portal URL form into a server path under
			// "/dav/webdav.php".
			path = path.replace(CyvaToEnv.CYVATO_URL, "/dav/webdav.php");
			try {
				fullFileURLPath = PathUtils.fullURLPath(rootURL, path);
			} catch (Exception e) {
				Log.w("debug_tag", "grab full file url path failed, error: " + e.getMessage());
				continue;
			}
			long length = getLength(fullFileURLPath); 
			total_size += length;
		}
		Log.w("debug_tag", "total_size = " + total_size);
		if (total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE)
			status = true;
		else
			status = false;

		return status;
	}
	
	/**
	 * Returns the server-reported content length, or 0 if the resource cannot be opened or read. A
	 * null resource raises an exception that the catch logs.
	 */
	private long getLength(String fileURLPath) {
		String fullFileURLPath = fileURLPath;
		long length = 0;

		// Only the lowercase "%2b" form triggers a full URL decode. That decode also turns any
		// other percent escapes back into characters and any literal '+' into a space.
		if (fileURLPath.indexOf("%2b") >= 0)
			fullFileURLPath = URLDecoder.decode(fileURLPath);
		WebdavResource fileResource = null;
		try {
			fileResource = getResource(fullFileURLPath);
			length = fileResource.getGetContentLength();
			Log.w("debug_tag", "length = " + length);
		} catch (Exception e) {
			Log.w("debug_tag", "checking total size failed, error: " + e.getMessage());
		}
		return length;
	}
	
	/**
	 * Downloads one file into a local folder with transfer events. It sets the local file's
	 * modification time to the server's, records the download in the history database, and returns
	 * whether setting the time worked.
	 */
	@Override
	public boolean download(String fileURLPath, String localFolderPath, boolean isOpenFile) throws ErrorURLException, CyvaToFileNotFoundException, CyvaToIOException, SocketException
	{
		if(fileURLPath.indexOf("%2b") >= 0) {
			fileURLPath = URLDecoder.decode(fileURLPath);
		}
		String fullFileURLPath = PathUtils.fullURLPath(rootURL, fileURLPath);
		
		boolean isSucceed = false;
		File localFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		WebdavResource fileResource = null;
		WebdavResource cloneRootResource = null;
		StreamCopy.setBreakTransfer(false);
		try
		{
			File localDir = new File(localFolderPath);
			String fileName = PathUtils.filename(fileURLPath);
			localFile = new File(localDir, fileName);
			// The local file is opened, and so created or emptied, before any network request is
			// made; a failure later is handled by removing it.
			output = new FileOutputStream(localFile);
			
			// Two resources are used: fileResource supplies the metadata and the event subject,
			// while cloneRootResource performs the GET of the file path.
			fileResource = getResource(fullFileURLPath);
			cloneRootResource = getResource(rootURL.getURI());
			if (fileResource == null || cloneRootResource == null)
				throw new IOException("Unable to open resource");
			input = cloneRootResource.getMethodData(fullFileURLPath);
			
			// Removes the portal URI from the resource's URL and escapes '+' as "%2B", then
			// installs the result as the raw path. If that fails, it is only logged and the
			// original URL stays.
			String temp = fileResource.getHttpURL().toString();
			HttpURL url_fix = fileResource.getHttpURL();
			String host_alternate = CyvaToEnv.PORTAL_URI;
			temp = temp.replace(host_alternate, "");
			
			char[] temp_fix;
			temp_fix = temp.replace("+", "%2B").toCharArray();
			
			try {
				url_fix.setRawPath(temp_fix);
				fileResource.setHttpURL(url_fix);
				Log.i("debug_tag", "after fix= " + url_fix.toString());
			} catch (Exception e) {
				Log.w("debug_tag", "error= " + e.getMessage());
				Log.i("debug_tag", "error, after fix= " + url_fix.toString());
			}
			// 2: download for open, 1: download
			TransferEvent event;
			if(isOpenFile)
				event = new TransferEvent(TransferEvent.OPEN_DOWNLOAD_TRANSFER, fileResource);
			else
				event = new TransferEvent(TransferEvent.DOWNLOAD_TRANSFER, fileResource);					
			fireStarted(event);
			// Blocks until the copy ends. A stop through StreamCopy's break flag surfaces as
			// CyvaToInterruptException.
			StreamCopy.transfer(input, output, event);
			
			isSucceed = setLocalFileServerModificationDate(localFile, fileResource);
			
			try
			{
				//新增下載紀錄
				String localFileLocation = DomainController.getLocalRootPath();
				// Adding 10 skips only "webdav.php" and keeps the slash after it:
				// "/dav/webdav.php/Work/a.txt" yields "/Work/a.txt", which is appended to the
				// local root to name the history entry.
				int webdavIndex = fileURLPath.indexOf("webdav.php");
				String itemName;
				if (webdavIndex >= 0)
				{
					itemName = localFileLocation + fileURLPath.substring(webdavIndex + 10, fileURLPath.length());
				}
				else
				{
					itemName = localFileLocation + fileURLPath;
				}
				String modifyDate = UnitUtils.convertTime(System.currentTimeMillis());
				long preciseDate = System.currentTimeMillis();
				String size = UnitUtils.convertUnit(localFile.length());
				long preciseSize = localFile.length();
				String tail_name = FileUtils.getExtension(localFile.getName());
				tail_name = tail_name.toLowerCase();
				int picture = IconParser.file_Icon(tail_name);
				String fix_location = localFileLocation.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
				String fix_name = itemName.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
				File tempfile = new File(fix_location);
				// When the cache counterpart of the local root exists, the history row is stored
				// with cache paths; otherwise it uses the download paths. Any failure here is only
				// logged and does not fail the download.
				if (tempfile.exists())
				{
					DataBaseHelper.getInstance().newHistory(fix_location, fix_name, modifyDate, preciseDate, size, preciseSize, picture);
				}
				else
				{
					DataBaseHelper.getInstance().newHistory(localFileLocation, itemName, modifyDate, preciseDate, size, preciseSize, picture);
				}
			}
			catch (Exception e)
			{
				Log.w("debug_tag", "download record insert failed, " + e.getMessage());
			}
			fireCompleted(event);
		}
		catch (FileNotFoundException e)
		{
			fireManipulateError(null);
			throw new CyvaToFileNotFoundException(e);
		} catch (CyvaToInterruptException e)
		{
			// A user stop deletes the partial file and sets the cancel flag, but it does not fire
			// the error event that the other failures fire.
			removeDownloadingFile(localFile);
			throw new CyvaToIOException(e);
		} catch (SocketException e)
		{
			fireManipulateError(null);
			removeDownloadingFile(localFile);
			throw e;
		}catch (IOException e)
		{
			removeDownloadingFile(localFile);
			fireManipulateError(null);
			if(e.getMessage() != null && e.getMessage().contains("Couldn't get file"))
				throw new CyvaToFileNotFoundException(e);
			throw new CyvaToIOException(e);
		} finally
		{
			// Runs after any catch block, so it sees the cancel flag set by removeDownloadingFile
			// and skips closing the input stream in that case.
			handlePostDownload(input, output, fileResource);
			close(cloneRootResource);
		}
		return isSucceed;
	}
	
	/**
	 * 刪除下載到本地端尚未下載完成的檔案
	 * 
	 * @param localFile
	 */
	private void removeDownloadingFile(File localFile)
	{
		// Deletes the partial local file, or schedules it for deletion on exit if deleting fails.
		// It always sets the cancel flag, even when there is no file.
		if(localFile != null && localFile.exists())
		{
			//刪除一半或尚傳送前的本地端檔案
			boolean isDeleted = localFile.delete();
			//若無法刪除，則於程式結束時刪除
			if(!isDeleted)
			{
				localFile.deleteOnExit();
			}
			
		}
		m_DownloadCanceled = true;
	}
	
	/**
	 * 停止後收尾的動作
	 * 
	 * @param input
	 * @param output
	 * @param fileResource
	 */
	private void handlePostDownload(InputStream input, FileOutputStream output, WebdavResource fileResource)
	{
		//釋放資源時
		if(!this.m_DownloadCanceled)
		{
			//若不是取消下載時
			IOUtils.close(input);
		}
		
		// The flag is cleared here so that the next download starts without it; output and the
		// file resource are closed in every case.
		m_DownloadCanceled = false;
		
		close(fileResource);
		IOUtils.close(output);
	}
	
	/**
	 * 將本地端下載下來的檔案最後修改時間，設定為伺服器上的最後修改時間
	 * 
	 * @param localFile
	 * @param fileResource
	 * @return
	 */
	private boolean setLocalFileServerModificationDate(File localFile, WebdavResource fileResource)
	{
		boolean isSucceed = false;
		// Returns false without touching anything when the local file is missing or there is no
		// resource; otherwise returns what File.setLastModified reports.
		if(localFile != null && localFile.exists() && fileResource != null)
		{
			isSucceed = localFile.setLastModified(fileResource.getGetLastModified());
		}
		return isSucceed;
	}

	/**
	 * Ignores its argument and only sets StreamCopy's break flag, which the running copy loop is
	 * expected to check. Each new download clears the flag again at its start.
	 */
	@Override
	public void stopDownload(File tmpDownloadFile)
	{
		StreamCopy.setBreakTransfer(true);
	}

	/**
	 * For a file that is already local, fires start and completion back to back so that listeners
	 * react as they would after a real download.
	 */
	@Override
	public void callForCompleteDownlaod(File localDownloadFile, boolean isOpenFile) throws ErrorURLException
	{
		Log.i("debug_tag", "call for complete download");
		// 2: download for open, 1: download
		TransferEvent event;
		if(isOpenFile)
			event = new TransferEvent(TransferEvent.OPEN_DOWNLOAD_TRANSFER, localDownloadFile);
		else
			event = new TransferEvent(TransferEvent.DOWNLOAD_TRANSFER, localDownloadFile);
		fireStarted(event);
		fireCompleted(event);	
	}
	
	/**
	 * Lists the direct children of a remote folder as FileInfo entries, each with a flag saying
	 * whether a local copy exists under localDownloadPath. A folder path containing both '+' and
	 * lowercase "%2b" goes through a hand-built PROPFIND; any other path uses
	 * WebdavResource.listWebdavResources.
	 */
	@Override
	public FileInfoList list(String folderPath, String localDownloadPath) throws ErrorURLException, CyvaToHttpException, CyvaToIOException
	{
		String parentURL = PathUtils.fullURLPath(rootURL, folderPath);		
		String parentPathURL = PathUtils.fullURLPath(rootURL, folderPath);
		int plus_index = folderPath.indexOf("+");
		int ascii_index = folderPath.indexOf("%2b");
		FileInfoList fileList;
		if (plus_index >= 0 && ascii_index >= 0)
		{
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp = DataBaseHelper.getInstance().GetDomainInfo();
			String servername = temp.get("PORTAL_URI") + "/";
            String dirPathItself = parentPathURL.substring(servername.lastIndexOf("/"), parentPathURL.length()) + "/";
            //去除多餘的斜線
            dirPathItself = dirPathItself.replace("//", "/");
	    	HttpClient listClient = getNewHttpClient();
	    	Credentials creds = new UsernamePasswordCredentials(userName, password);
	    	listClient.getState().setCredentials(AuthScope.ANY, creds);
	    	 		 
	    	DavPropertyNameSet nameSet = new DavPropertyNameSet();
		    nameSet.add(DavPropertyName.create(DISPLAYNAME));
		    // Only the part after "webdav.php/" is encoded, so the fixed prefix keeps its own
		    // form; on an encoding error the unencoded URL is used.
		    int dir_start = parentPathURL.indexOf("webdav.php");
		    String dir_path = parentPathURL.substring(0, dir_start + 11);
		    String file_path = parentPathURL.substring(dir_start + 11, parentPathURL.length());
		    try
			{
		    	parentPathURL = dir_path + URIUtil.encodePathQuery(file_path, "UTF-8");
			}
			catch (URIException e)
			{
				e.printStackTrace();
			}
		    Log.w("debug_tag", "folderPath = " + parentPathURL);
	        // Depth 1 asks for the folder itself and its immediate children in one reply.
	        PropFindMethod method = new PropFindMethod(parentPathURL, PropFindMethod.DEPTH_1);
	        try
			{
	        	listClient.executeMethod(method);
			}
			catch (HttpException e)
			{
				e.printStackTrace();
				throw new CyvaToHttpException(e);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new CyvaToIOException(e);
			}
			finally
			{
				method.releaseConnection();
			}
			Enumeration objEnum = method.getResponses();
			Enumeration<String> absolutePathURIs = method.getAllResponseURLs() ;
			fileList = new FileInfoList();
			while(objEnum.hasMoreElements()) { 
				// The public scratch fields are reset for each entry so that values from the
				// previous entry do not carry over.
				exists = false;
				isDir = false;
				fileLength = 0L;
				fileLastModified = 0L;
				ResponseEntity objResponse = (ResponseEntity)objEnum.nextElement();
	        	String entry_href = objResponse.getHref();
	        	Log.w("debug_tag", "entryURL= " + entry_href);
	        	dirOrFileName = null;
	        	boolean self_Dir = false;
	        	dirOrFileName = PathUtils.filename(URLDecoder.decode(entry_href));
	        	Log.v("entryUrl", URLDecoder.decode(entry_href));
	        	try
				{
	        		dirFileURL = new HttpURL(entry_href);
				}
				catch (URIException e1)
				{
					e1.printStackTrace();
				}
	        	// Hrefs ending in "/" are collections; their name comes from the last segment
	        	// before the slash. The folder that was queried is recognized by its decoded href
	        	// matching dirPathItself and is left out of the result.
	        	if(entry_href.endsWith("/")) {
					isDir = true;
					dirOrFileName = null;
					dirOrFileName =PathUtils.filename(PathUtils.dirname(URLDecoder.decode(entry_href)));
					if (dirPathItself.compareTo(URLDecoder.decode(entry_href)) == 0){
						self_Dir = true;
					} else {
						self_Dir = false;
					}
					Log.v("dirName", dirOrFileName);
				}
	            Enumeration aEnum = objResponse.getProperties();
	            Date date_for_lastmodified = null;
	            while (aEnum.hasMoreElements())
	            {
		            Property property = (Property)aEnum.nextElement();
		            DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); 
		            if(property.getLocalName().equals("getlastmodified"))
		            {
		            	String lastModyfyTime = property.getPropertyAsString();
		            	// The server date string is parsed with the Date(String) constructor and
		            	// stored as epoch milliseconds for FileInfo.
		            	date_for_lastmodified = new Date(lastModyfyTime);
		            	Log.v("lastModifyDate", sdf.format(date_for_lastmodified));
		            	fileLastModified = 0L;
		            	fileLastModified = date_for_lastmodified.getTime();
		            	Log.v("displayName", lastModyfyTime);
		            	Log.v("displayName", lastModyfyTime);
		            }
		            if(property.getLocalName().equals("getcontentlength"))
		            {
		            	String fileLengthStr = property.getPropertyAsString();
		            	fileLengthStr = fileLengthStr.trim();
		            	long contentlength = Long.parseLong(fileLengthStr);
		            	fileLength = 0L;
		            	fileLength = contentlength;
		            }
		            String dir_head_uri = PathUtils.headUri(rootURLString);
		            localFilePath = null;
		            try
					{
		            	// The local relative path and its existence are worked out inside the
		            	// property loop, so they are recomputed for each property of the entry; an
		            	// entry with no properties keeps the reset values.
		            	localFilePath = PathUtils.noHeadURI(dir_head_uri, dirFileURL.getPath());
		            	localFilePath = URIUtil.decode(localFilePath, "UTF-8");
					}
					catch (URIException e)
					{
						e.printStackTrace();
					}
					exists = FileUtils.getFileExists(localDownloadPath + localFilePath); 
	            }
				String absolutePathOrUri = null;
				String canonicalPath;
				String parent;
				String name;
				// parentPathURL is modified here and keeps the change for later entries: '+'
				// becomes "%2b" before the URL is decoded for display. Other parent URLs are
				// joined with the file name as they are.
				if (parentPathURL.indexOf("%2b") > 0 || parentPathURL.indexOf("+") > 0){
					try
					{
						parentPathURL = parentPathURL.replace("+", "%2b");
						absolutePathOrUri = URIUtil.decode(parentPathURL, "UTF-8") + File.separatorChar + dirOrFileName;
					}
					catch (URIException e)
					{
						e.printStackTrace();
					}
					canonicalPath = localFilePath;
					parent = localDownloadPath.substring(localDownloadPath.lastIndexOf(File.separator) + 1, localDownloadPath.length());
					name = localFilePath;
				}
				else {
					absolutePathOrUri = parentPathURL + File.separatorChar + dirOrFileName;
					canonicalPath = localFilePath;
					parent = localDownloadPath.substring(localDownloadPath.lastIndexOf(File.separator) + 1, localDownloadPath.length());
					name = localFilePath;
				}
				if (!isDir){
					fileList.add(new FileInfo(
							dirOrFileName ,
							FileInfo.FileTypeEnum.File,
							absolutePathOrUri,
							canonicalPath,
							parent,
							name,
							localDownloadPath,
							exists, fileLength, fileLastModified));
				} else {
					if (!self_Dir){
					fileList.add(new FileInfo(
							dirOrFileName,
							FileInfo.FileTypeEnum.Directory,
							absolutePathOrUri,
							canonicalPath,
							parent,
							name,
							localDownloadPath,
							exists, fileLength, fileLastModified));
					}
				}
	        }
			
	        FileInfoList fileList_temp = new FileInfoList();
			return fileList;
		}
       else {
		WebdavResource parentResource = null;
		try
		{
			String tag = "webdav";
			Log.d(tag, "parentURL = " + parentURL);
			parentResource = getResource(parentURL);
			
			Log.d(tag, "getsource...");
			fileList = new FileInfoList();
			// Each child resource is closed right after its FileInfo is built, and the parent is
			// closed in the finally block.
			WebdavResource[] subResources = parentResource.listWebdavResources();
			
			Log.d(tag, "rootURL = " + rootURLString);
			String dir_head_uri = PathUtils.headUri(rootURLString);
			Log.d(tag, "headURI = " + dir_head_uri);
			for (int i = 0; i < subResources.length; i++)
			{
				// Removing the root URL's head from the child path gives the relative path that is
				// appended to localDownloadPath to test for a local copy.
				String localFilePath = PathUtils.noHeadURI(dir_head_uri, subResources[i].getPath());
				boolean exists = FileUtils.getFileExists(localDownloadPath + localFilePath); 
				Log.v("subResources[i]",subResources[i].toString());
				Log.v("folderPath",folderPath.toString());
				Log.v("localFilePath",localFilePath.toString());
				Log.v("localDownloadPath",localDownloadPath.toString());
				fileList.add(new FileInfo(subResources[i], folderPath, localFilePath, localDownloadPath, exists));
				close(subResources[i]);
			}
		}
		catch (HttpException e)
		{
			throw new CyvaToHttpException(e);
		} catch (IOException e)
		{
			throw new CyvaToIOException(e);
		} finally
		{
			close(parentResource);
		}
		return fileList;
       	}
	}

	/**
	 * Renames within the same folder by sending MOVE from absPath to its folder plus newName. A
	 * name containing / * : ? < > | \ or a double quote is rejected with false and no request is
	 * sent.
	 */
	@Override
	public boolean rename(String newName, String absPath) throws CyvaToHttpException, CyvaToIOException, ErrorURLException
	{
		String source = absPath;// /Work/readme.txt
	    String _abs_without_fileName = PathUtils.dirname(absPath);// /Work/
	    String destination = _abs_without_fileName + "/" + newName;// /Work/new.txt
	    try
		{
		    if (!(newName.contains("/") || newName.contains("*") || newName.contains(":") || newName.contains("?") || newName.contains("<") || newName.contains(">") || newName.contains("|") || newName.contains("\\") || newName.contains("\"")))
		    	return rootResource.moveMethod(source, destination);
		    else
		    	return false;
			
		}
		catch (HttpException e)
		{
			throw new CyvaToHttpException(e);
		} catch (IOException ioe)
		{
			throw new CyvaToIOException(ioe);
		}
	}

	/**
	 * Logs in first if there is no root resource. The result is whether the root still exists; a
	 * failing check is logged and returns false.
	 */
	@Override
	public boolean isConnect()
	{
		boolean rtn = false;
		if(rootResource == null)
		{
			login();
		}
		if(rootResource != null)
		{
			try
			{
				rtn = rootResource.exists();
			}
			catch (Exception e)
			{
				Log.w("debug_tag", "isConnect check failed, " + e.getMessage());
			}
		}
		return rtn;
	}
	
	/**
	 * 判斷指定的檔案URL是否存在
	 * 
	 * @param fileURL
	 * @return
	 */
	public boolean isFileExists(String fileURL)
	{
		boolean isExist = false;
		WebdavResource fileResource = null;
		try
		{
			// A path that cannot be joined onto rootURL, or a resource that cannot be opened,
			// counts as not existing; the resource is closed in every case.
			String fullFileURL = PathUtils.fullURLPath(rootURL, fileURL);
			fileResource = getResource(fullFileURL);
			isExist = fileResource != null && fileResource.exists();
		}
		catch (ErrorURLException e)
		{
			//檔案路徑可能有轉換問題，視為不存在
		}
		finally
		{
			close(fileResource);
		}
		
		return isExist;
	}
	
	/**
	 * 取得與WebDAV連線之URL資源
	 * 
	 * @param httpURL
	 * @return null or HttpURL
	 */
	private HttpURL getUrlResource(String httpURL)
	{
		HttpURL url = null;
		String temp_url = "";
		try
		{
			if(httpURL.toLowerCase().startsWith("https"))
			{
				url = new HttpsURL(httpURL);
			}
			else
			{
				url = new HttpURL(httpURL);
			}
			// '+' is escaped to "%2B" before decoding so that URLDecoder keeps it as a plus
			// instead of turning it into a space.
			temp_url = URLDecoder.decode(url.toString().replace("+", "%2B").replace(" ", "%20"));
			HttpURL httpsUrl = new HttpsURL(temp_url);
			url.setUserinfo(this.cred.getUserName(), this.cred.getPassword());
			httpsUrl.setUserinfo(this.cred.getUserName(), this.cred.getPassword());
			temp_url = httpsUrl.toString().replace("+", "%2B");
			String test = temp_url;
			// 只保留路徑部分（去除含帳密的主機前綴）
			if (test.lastIndexOf("/dav/webdav.php") != -1){
				int test_index = test.indexOf("/dav/webdav.php");
				test = test.substring(0, test_index);
				temp_url = temp_url.replace(test, "");
			} else if (test.lastIndexOf("/dav/thumbdav.php") != -1){
				int test_index = test.indexOf("/dav/thumbdav.php");
				test = test.substring(0, test_index);
				temp_url = temp_url.replace(test, "");
			}
			Log.d("debug_tag", "temp_url =" + temp_url);
			char[] final_path = temp_url.toCharArray();
			httpsUrl.setRawPath(final_path);
			url = httpsUrl;
		}
		catch (Exception e)
		{
			System.out.println("exception: " + e.getMessage());
			url = null;
		}
		
		return url;
	}
	
	/**
	 * Sets a process-wide security property and registers the custom socket factory globally for
	 * this scheme and port, so it affects every later commons-httpclient connection using that
	 * scheme. It is called again on each https getResource.
	 */
	private Protocol registerProtocol(String schema, int port)
	{
		Security.setProperty("ssl.SocketFactory.provider", "com.cyvato.android.service.CustomSSLSocketFactory");
	    ProtocolSocketFactory factory = new CustomSSLSocketFactory();
	    Protocol authProtocol = new Protocol(schema, factory, port);
	    Protocol.registerProtocol(schema, authProtocol);
	    return authProtocol;
	}
	
	/**
	 * 取得與指定之URL WebDAV資源
	 * 
	 * @param httpURL
	 * @return null or WebdavResource
	 */
	private WebdavResource getResource(String httpURL)
	{
		WebdavResource resource = null;
		try
		{
			String temp_url;
			if(httpURL.toLowerCase().startsWith("https"))
			{
				// Before decoding, each literal '%' and '#' is swapped for a placeholder character
				// so the decoder leaves them alone. After the URL is rebuilt, the percent-encoded
				// placeholders are turned into "%25" and "%23", so those characters reach the
				// server escaped.
				temp_url = URLDecoder.decode(httpURL.toString().replace("%", "Á").replace("+", "%2B").replace(" ", "%20").replace("#", "ê"));			
				Log.d("debug_tag", "decode temp_url = " + temp_url);
			    HttpURL url = new HttpsURL(temp_url);
			    url.setUserinfo(this.cred.getUserName(), this.cred.getPassword());
			    temp_url = url.toString().replace("+", "%2B").replace("%C3%AA", "%23").replace("%C3%81", "%25");
			    // Removing CyvaToEnv.host_alternative leaves only the path, which is set as the
			    // raw path on the URL that already holds host, port and credentials.
			    char[] final_path = temp_url.replace(CyvaToEnv.host_alternative, "").toCharArray();
				url.setRawPath(final_path);
				//main part fix to get resource by https URL 
				resource = new HttpsWebdavResource(url, registerProtocol("https", url.getPort()));
			}
			else
			{
				// Plain http goes through the library constructor with the shared credentials and
				// no URL rewriting.
				resource = new WebdavResource(httpURL, this.cred);
			}
			
		}
		catch (HttpException e)
		{
			Log.e("U-Sync", "HttpException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e("U-Sync", "IOException: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.e("U-Sync", "Exception: " + e.getMessage());
		}
		
		return resource;
	}
	
	/**
	 * 與指定的WebDAV資源關閉連線
	 * 
	 * @param resource
	 * @return
	 */
	private boolean close(WebdavResource resource)
	{
		boolean rtn = true;
		if(resource != null)
		{
			try
			{
				resource.close();
			}
			catch (IOException e)
			{
				rtn = false;
				Log.e("U-Sync", "無法關閉: " + e.getMessage());
			}
		}
		return rtn;
	}

    /**
     * Builds a client with its own single-connection manager, HTTP/1.1 and UTF-8 content charset,
     * so separate callers do not share connections. If setup throws, a default HttpClient is
     * returned instead.
     */
    public static HttpClient getNewHttpClient() 
    {
    	HttpClient client = null;
        try 
        {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      
            HttpConnectionManager ccm = new SimpleHttpConnectionManager();
            HttpClientParams hcparams = new HttpClientParams();
            hcparams.setVersion(org.apache.commons.httpclient.HttpVersion.HTTP_1_1);
            hcparams.setContentCharset("UTF-8");
            client = new HttpClient(hcparams, ccm);
        } 
        catch (Exception e) 
        {
        	client = new HttpClient();
        }
        return client;
    }

    /**
     * Packs a finished method's status code, status text and, if asked, its body into a
     * WebDAVResponse. A status code of 0 or less is reported as "-1", and a missing or unreadable
     * body as "".
     */
    private WebDAVResponse processResponse(HttpMethod aMethod, boolean inIncludeResponse)
    {
    	String sStatusCode = "-1"; 
    	if ( aMethod.getStatusCode() > 0 )
    	{
    		sStatusCode = String.valueOf( aMethod.getStatusCode() );
    	}   

    	String sStatusText = aMethod.getStatusText();

    	String sResponse = ""; 
    	if ( inIncludeResponse )
    	{
	    	try
	    	{
	    		sResponse = aMethod.getResponseBodyAsString();
	    		if (sResponse == null) sResponse = "";
	    	} 
	    	catch (IOException e)
	    	{
				e.printStackTrace();
			}
    	}

    	WebDAVResponse objWebDAVResponse = new WebDAVResponse(sStatusCode, sStatusText, sResponse);

    	return objWebDAVResponse;
    }
    
    /**
     * URL-encodes in UTF-8, then restores ( ) ' ! ~ and writes spaces as "%20": "a b(1)" becomes
     * "a+b%281%29" and then "a%20b(1)". If UTF-8 is reported unsupported, the input is returned
     * unchanged.
     */
    public static String encodeURIComponent(String s)
    {
        String result = null;

        try
        {
            result = URLEncoder.encode(s, "UTF-8")
                               .replaceAll("\\%28", "(")
                               .replaceAll("\\%29", ")")
                               .replaceAll("\\+", "%20")
                               .replaceAll("\\%27", "'")
                               .replaceAll("\\%21", "!")
                               .replaceAll("\\%7E", "~");
        }
        catch (UnsupportedEncodingException e)
        {
            result = s;
        }

        return result;
    }
    
    /**
     * Background task that polls a transfer event's progress.
     */
    class abc extends AsyncTask<TransferEvent, String , String> {

		@Override
		protected String doInBackground(TransferEvent... arg) {
			TransferEvent get_arg = arg[0];
			int file_size = get_arg.getFileSize();
			int download_size = get_arg.getReadedSize();
			Log.d("debug_tag", "file_size = " + file_size); 
			boolean status = false;
			time_counter:
			for (int t = 0 ; download_size < file_size && t < 200 ; t++) {
				download_size = get_arg.getReadedSize();
				status = get_arg.getStatus();
				try {
					Log.d("debug_tag", "download_size = " + download_size);
					Thread.sleep(100);
				} catch (Exception e) {
					Log.w("debug_tag", "sleep failed, " + e.getMessage());
				}
			if (status == true){
				break time_counter;
			}
			
			}
			
			if (status == true){
				download_size = file_size;
				Log.d("debug_tag", "download_size = " + download_size);
			}
		return null;
			
		}
    	
    }
}
