package zws.service.file.depot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import zws.application.Names;
import zws.application.Properties;
import zws.exception.Duplicate;
import zws.exception.FailedToTransferFile;
import zws.exception.InitializationError;
import zws.exception.InvalidConfiguration;
import zws.exception.NameNotFound;
import zws.exception.NotADirectory;
import zws.exception.NotAFile;
import zws.util.RemotePackage;
import zws.util.ZipFileUtility;

/**
 * File depot client, Does store and retrieval of files to and from file depot
 * 
 */
public class FileDepotClient {

	/**
	 * Get a client for the specified file depot that provides the means to store
	 * a file and retrieve a file that has been transmitted to and from the specified
	 * file depot.
	 * @param localTempDirectory Local directory to be used for saving
	 * downloaded files.
	 * @return A file depot client object
	 * @throws Exception Failed to materialize a client for the specified file depot
	 */
	public static FileDepotClient
	materializeClient(String localTempDirectory)
	throws Exception {
		// Only a missing property is rejected here; an empty host name still builds a client whose
		// URLs have no host.
		String fileDepotHostName = Properties.get(Names.FILE_DEPOT_HOSTNAME);
		if ( null == fileDepotHostName ) {
			throw new InvalidConfiguration(Names.FILE_DEPOT_HOSTNAME + " property has not been set!");
		}
		// The constructor creates the temp directory if it is absent, so this call can change the
		// local file system.
		return new FileDepotClient(fileDepotHostName, localTempDirectory);
	}

	/**
	 * Get a client for the specified file depot that provides the means to store
	 * a file and retrieve a file that has been transmitted to and from the specified
	 * file depot.
	 * @param fileDepotHostname Host:Port numbder of a file depot that the client is to be built for
	 * @param localTempDirectory Local directory to be used for saving
	 * downloaded files.
	 * @return A file depot client object
	 * @throws Exception Failed to materialize a client for the specified file depot
	 */
	public static FileDepotClient
	materializeClient(String fileDepotHostname, String localTempDirectory)
	throws Exception {
		return new FileDepotClient(fileDepotHostname, localTempDirectory);
	}

	public static RemotePackage
	materializeRemotePackage(URL url, String primaryName) {
		RemotePackageBase r = new RemotePackageBase(primaryName);
		r.setUrl(url);
		r.setLocation(FileDepotClient.extractRemoteLocation(url.toString()));
		
		return r;
	}
	
	public static RemotePackage
	materializeRemotePackage(URL url, String primaryName, String location) {
		RemotePackageBase r = new RemotePackageBase(primaryName);
		r.setUrl(url);
		r.setLocation(location);
		return r;
	}
	
	/**
	 * Returns null if the XML cannot be parsed or has no element with both primary-name and url.
	 */
	public static RemotePackage
	materializeRemotePackage(String xml) {
		return loadFromXML(xml);
	}
	
	public RemotePackageBase
	materializeremotePackage(String primaryFileName, File[] localFiles, URL url, String location) {
		RemotePackageBase rf;
		rf = new RemotePackageBase(primaryFileName);
		
		// Only bare file names are recorded, not paths.
		for ( int i=0; i<localFiles.length; i++ ) {
			rf.addFile(localFiles[i].getName());
		}
		
		rf.setLocation(location);
		rf.setUrl(url);
		return rf;
	}

	private FileDepotClient(String fileDepotHost, String localTempDirectory)
	throws Exception {
		// fileDepotHost may carry a port, as host:port, because it is placed directly after the
		// scheme.
		uploadServiceUrl = "http://"+fileDepotHost+"/FileDepot/servlet/FileDepot";
		downloadSrcDirUrl = "http://"+fileDepotHost+"/FileDepot/Repository/";
		deleteDirUrl = "http://"+fileDepotHost+"/FileDepot/Repository/";
		tempDirectory = new File(localTempDirectory);

		File f = new File(localTempDirectory);
		// The result of mkdirs is not checked, so existence is tested again below to detect a
		// failed create.
		if ( ! f.exists() ) {
			f.mkdirs();
		}
		// Determine if file depot client has Privilege to write into local temp directory
		if ( ! f.exists()  ) {
			throw new InitializationError("Do not have privilege to create temp directory: "+localTempDirectory);
		}
		
		// An existing plain file at this path passes the exists checks, so it is rejected here.
		if ( ! f.isDirectory() ) {
			throw new NotADirectory(f);
		}
	}

	/**
	 * Given a RemotePackage, this method will download the distributed content to a local holding area
	 * and return a File Object of the downloaded file/directory, which is a duplicated copy of the
	 * distributed content.
	 * @param remotePackage Description of remote package.
	 * @return Downloaded file
	 * @throws Exception Failed to download the specified package
	 */
	public File
	retrieve(RemotePackage remotePackage, File toDir)
	throws Exception {
		// Same create-then-recheck order as the constructor: mkdirs may fail silently.
		if ( ! toDir.exists() ) {
			toDir.mkdirs();
		}
		
		// Determine if file depot client has Privilege to write into local pheripheral cache directory
		if ( ! toDir.exists()  ) {
			throw new InitializationError("Do not have privilege to create temp directory: "+toDir);
		}
		
		if ( ! toDir.isDirectory() ) {
			throw new NotADirectory(toDir);
		}

		// Prepare source and destination
		@SuppressWarnings("deprecation")
		String url = remotePackage.getUrl().toString();
		// The archive is always downloaded into the client's temp directory, never into toDir.
		File zip = retrieveFile(url, tempDirectory);
		if ( ! zip.exists() ) {
			throw new FailedToTransferFile(remotePackage.getName(), tempDirectory.getCanonicalPath());
		}
		// If unzip throws, the downloaded zip is left in the temp directory because the delete
		// below is skipped.
		new ZipFileUtility().unzip(zip,toDir.getAbsolutePath());

		// The returned File is not checked for existence; it is present only if the archive held
		// an entry with the package name.
		File target = new File(toDir, remotePackage.getName());
		zip.delete();
		return target;
	}
	
	/**
	 * Distribute a file from the local file system to the repository located on a file depot.
	 * @param localFile A reference to the file object to be distributed.
	 * @return Remote package object
	 * @throws Exception Failed to distribute the specified local file to the specified remote
	 *         location on the file depot.
	 */
	public RemotePackage
	storeFile(File localFile)
	throws Exception {
		RemotePackageBase rf;
		
		if ( ! localFile.exists() ) {
			throw new NameNotFound(localFile.getAbsolutePath());
		}
		
		if ( ! localFile.isFile() ) {
			throw new NotAFile(localFile);
		}
		
		// A single file is sent through the same zip-and-upload path as a directory.
		File[] files = new File[1];
		files[0] = localFile;
		
		rf = store(files, localFile.getName());
		return rf;
	}
	
	public RemotePackage
	storeFile(File localFile, String location)
	throws Exception {
		RemotePackageBase rf;
		
		if ( ! localFile.exists() ) {
			throw new NameNotFound(localFile.getAbsolutePath());
		}
		
		if ( ! localFile.isFile() ) {
			throw new NotAFile(localFile);
		}
		
		File[] files = new File[1];
		files[0] = localFile;
		
		rf = store(files, localFile.getName(), location);
		return rf;
	}
	
	/**
	 * Distribute all files in local directory to the repository located on a file depot.
	 */
	public RemotePackage
	storeDirectory(File localDirectory, String primaryFileName)
	throws Exception {
		RemotePackageBase rf;
		
		if ( ! localDirectory.exists() ) {
			throw new NameNotFound(localDirectory.getAbsolutePath());
		}
		
		if ( ! localDirectory.isDirectory() ) {
			throw new NotADirectory(localDirectory);
		}

		// listFiles returns only the direct entries, in no guaranteed order.
		rf = store(localDirectory.listFiles(), primaryFileName);
		return rf;
	}

	public RemotePackage
	storeDirectory(File localDirectory, String primaryFileName, String remoteLocation)
	throws Exception {
		RemotePackageBase rf;
		
		if ( ! localDirectory.exists() ) {
			throw new NameNotFound(localDirectory.getAbsolutePath());
		}
		
		if ( ! localDirectory.isDirectory() ) {
			throw new NotADirectory(localDirectory);
		}

		rf = store(localDirectory.listFiles(), primaryFileName, remoteLocation);
		return rf;
	}

	/**
	 * Distribute the specified local files to the repository located on a file depot.
	 */
	public RemotePackage
	storeFiles(File[] files, String primaryFileName)
	throws Exception {
		RemotePackageBase rf;
		
		// Every entry is checked before any zipping or upload, so one bad entry stops the call
		// before anything is sent.
		for (int i=0; i<files.length; i++ ) {
			if ( ! files[i].exists() ) {
				throw new NameNotFound(files[i].getAbsolutePath());
			}
			
			if ( ! files[i].isFile() ) {
				throw new NotAFile(files[i]);
			}
		}

		rf = store(files, primaryFileName);
		return rf;
	}

	public RemotePackage
	storeFiles(File[] files, String primaryFileName, String remoteLocation)
	throws Exception {
		RemotePackageBase rf;
		
		for (int i=0; i<files.length; i++ ) {
			if ( ! files[i].exists() ) {
				throw new NameNotFound(files[i].getAbsolutePath());
			}
			
			if ( ! files[i].isFile() ) {
				throw new NotAFile(files[i]);
			}
		}

		rf = store(files, primaryFileName, remoteLocation);
		return rf;
	}

	private RemotePackageBase
	store(File[] localFiles, String primaryFileName)
	throws Exception {
		// Zip then upload zip file to file depot
		RemotePackageBase rf;
		File zippedFiles;
		// The zip is named after primaryFileName, so two stores with the same primary name reuse
		// the same temp file.
		zippedFiles = zipFiles(localFiles, primaryFileName);
		URL url = storeZIPFile(zippedFiles);

		// Wrap file name and url in a remote package object
        String location = extractRemoteLocation(url.toString());
		rf = materializeremotePackage(primaryFileName, localFiles, url, location);
		return rf;
	}
	
	private RemotePackageBase
	store(File[] localFiles, String primaryFileName, String remoteLocation)
	throws Exception {
		// Zip then upload zip file to file depot
		RemotePackageBase rf;
		File zippedFiles;
		zippedFiles = zipFiles(localFiles, primaryFileName);
		URL url = storeZIPFile(zippedFiles, remoteLocation);

		// Wrap file name and url in a remote package object
		rf = materializeremotePackage(primaryFileName, localFiles, url, remoteLocation);
		return rf;
	}

	/**
	 * Given a list of File objects, this method will create a ZIP archive with
	 * a file name computed from specified zipName.
	 * @param localFiles List of local files to be zipped up.
	 * @param zipName Names of the ZIPped archive of the distributed files.
	 * @return A File object that represents a ZIP file has been mounted on a local folder.
	 * @throws Exception Failed to ZIP the list of local files.
	 */
	private File
	zipFiles(File[] localFiles, String zipName)
	throws Exception {
		// Create a temporary zip file
		File zip = createZipFile(zipName);
		new ZipFileUtility().zipFlat(zip.getPath(), localFiles);
		return zip;
	}

	/**
	 * Create a ZIP file with specifed name in the local temp directory
	 */
	private File
	createZipFile(String zipName)
	throws InitializationError, Duplicate {
		String zipFileName = zipName+".zip";
		File zip = new File(tempDirectory, zipFileName);
		// A leftover archive from an earlier store with the same name is replaced.
		if ( zip.exists() ) {
			// Delete any existing file with the same name
			zip.delete();
		}

		// If the delete failed, the file is still there and is reported as a Duplicate rather than
		// appended to.
		if ( zip.exists() ) {
			throw new Duplicate(zip.getAbsolutePath());
		}
		else {
			try {
				zip.createNewFile();
			}
			catch ( IOException e ) {
				throw new InitializationError("Can not create file["+zipFileName+"] in "+tempDirectory.getAbsolutePath());
			}
		}
		return zip;
	}

	/**
	 * POST a ZIP file to be distributed to the Important Service.
	 * @param zip Reference to the ZIPped byte array
	 * @return Remote location in the file depot.
	 * @throws Exception Failed to transmit the ZIP file to the Important Service.
	 */
	private URL
	storeZIPFile(File zip)
	throws Exception {
		URL url=null;

		HttpClient client = new HttpClient();
        // This limits only connection setup, not the transfer.
        client.getHttpConnectionManager().
            getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
        
        
		PostMethod method = new PostMethod(uploadServiceUrl);
		// Set the retry mechanism for the transmission of the post request to the file depot server
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
				new DefaultHttpMethodRetryHandler(3, false));
		Part[] parts = new Part[1];

		try {
			// Composite parameter 1
			parts[0] = new FilePart(zip.getName(), zip);
			// Set the multipart method to the post body request
			method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
			// Execute the post request to the MWS upload service
            int statusCode = client.executeMethod(method);
            // A non-200 status fails the store.
            if (statusCode != HttpStatus.SC_OK) {
                throw new FailedToTransferFile(zip.getAbsolutePath(), uploadServiceUrl, "Method failed: " + method.getStatusLine());
            }

            // Read the response body as a stream
            InputStream in = method.getResponseBodyAsStream();
            
            // Read the response stream into a string buffer
            byte[] buffer = new byte[10000];
            int len;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ( (len = in.read(buffer)) > 0 ) {
            	out.write(buffer, 0, len);
            }
            in.close();
            out.close();

            // Compute a new URL that has been created by the IS loading a distributed object
            String responseBodyStr = new String(out.toByteArray());
            // Only these exact bodies count as "no URL"; any other text, including one with a
            // trailing newline, goes to new URL.
            if ( null != responseBodyStr
            		&& ! "\n".equals(responseBodyStr)
            		&& ! " ".equals(responseBodyStr) ) {
            	// A malformed body throws MalformedURLException, an IOException, so it is caught
            	// below and the store fails.
            	url = new URL(responseBodyStr);
            }
            
        } catch (HttpException e) {
            System.err.println("Fatal protocol violation: " + e.getMessage());
            e.printStackTrace();
            throw new FailedToTransferFile(zip.getAbsolutePath(), uploadServiceUrl, e.getMessage());
        } catch (IOException e) {
            System.err.println("Fatal transport error: " + e.getMessage());
            e.printStackTrace();
            throw new FailedToTransferFile(zip.getAbsolutePath(), uploadServiceUrl, e.getMessage());
        } finally {
            // Release the connection.
            method.releaseConnection();
        }
        // Return a URL that points to a location in the File Depot where a copy of the
        // of the local file has been saved to.
        return url;
	}
	
	/**
	 * Add a file to the File Depot repository
	 */
	private URL
	storeZIPFile(File zip, String toLocation)
	throws Exception {
		URL url=null;

		HttpClient client = new HttpClient();
        client.getHttpConnectionManager().
            getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
		PostMethod method = new PostMethod(uploadServiceUrl);
		// Set the retry mechanism for the transmission of the post request to the file depot server
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
				new DefaultHttpMethodRetryHandler(3, false));
		Part[] parts = new Part[1];

		// The target location goes in the query string, under the uniqueId parameter, not in the
		// multipart body.
		NameValuePair[] data = {
			      new NameValuePair(DOCUMENT_LOCATION_PARAM_NAME, toLocation)
			    };
		method.setQueryString(data);

		try {
			// Composite parameter 1
			parts[0] = new FilePart(zip.getName(), zip);
			// Set the multipart method to the post body request
			method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
			// Execute the post request to the MWS upload service
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                throw new FailedToTransferFile(zip.getAbsolutePath(), uploadServiceUrl, "Method failed: " + method.getStatusLine());
            }

            // Read the response body as a stream
            InputStream in = method.getResponseBodyAsStream();
            
            // Read the response stream into a string buffer
            byte[] buffer = new byte[10000];
            int len;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ( (len = in.read(buffer)) > 0 ) {
            	out.write(buffer, 0, len);
            }
            in.close();
            out.close();

            // Compute a new URL that has been created by the IS loading a distributed object
            String responseBodyStr = new String(out.toByteArray());
            if ( null != responseBodyStr
            		&& ! "\n".equals(responseBodyStr)
            		&& ! " ".equals(responseBodyStr) ) {
            	url = new URL(responseBodyStr);
            }
            
        } catch (HttpException e) {
            System.err.println("Fatal protocol violation: " + e.getMessage());
            e.printStackTrace();
            throw new FailedToTransferFile(zip.getAbsolutePath(), uploadServiceUrl, e.getMessage());
        } catch (IOException e) {
            System.err.println("Fatal transport error: " + e.getMessage());
            e.printStackTrace();
            throw new FailedToTransferFile(zip.getAbsolutePath(), uploadServiceUrl, e.getMessage());
        } finally {
            // Release the connection.
            method.releaseConnection();
        }
        // Return a URL that points to a location in the File Depot where a copy of the
        // of the local file has been saved to.
        return url;
	}

	/**
	 * Download a file from the specified URL to the target directory
	 * @param url Reference to the file to be downloaded
	 * @param toDir Directory to save the file
	 * @return Downloaded file
	 * @throws Exception Failed to download the referenced file
	 */
	private File
	retrieveFile(String url, File toDir)
	throws Exception {
		File dstFile = null;

		HttpClient client = new HttpClient();
        client.getHttpConnectionManager().
            getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
		GetMethod method = new GetMethod(url);
		// Set the retry mechanism for the transmission of the get request to the file depot server
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
				new DefaultHttpMethodRetryHandler(3, false));

		InputStream in = null;
		FileOutputStream out = null;
		try {
			// Execute the get request to the MWS
			int statusCode = client.executeMethod(method);
            // A non-200 status fails the download before the destination file is created.
            if (statusCode != HttpStatus.SC_OK) {
                throw new HttpException("Method failed: " + method.getStatusLine());
            }
            
        	// The destination name is the last URL segment without a fragment, e.g.
        	// .../abc/pkg.zip#x gives pkg.zip.
        	String destFileName = extractPrimaryName(url);

			dstFile = new File(toDir.getPath()+File.separator+destFileName);

			// Create a stream to the destination file
			out = new FileOutputStream(dstFile);
			
        	in = method.getResponseBodyAsStream();

        	byte[] buffer = new byte[10000];
            int len;
            while ( (len = in.read(buffer)) > 0 ) {
            	out.write(buffer, 0, len);
            }
            
		}
		catch ( Exception e ) {
			e.printStackTrace();
			String dstPath = (null == dstFile) ? toDir.getAbsolutePath() : dstFile.getAbsolutePath();
			throw new FailedToTransferFile(url, dstPath, e.getMessage());
		}
		finally {
			// Release the connection.
			try { if (null != in) in.close();} catch ( Exception ignore ) { ignore.printStackTrace(); }
			try { if (null != out) out.close(); } catch ( Exception ignore ) { ignore.printStackTrace(); }
	        method.releaseConnection();
		}		
		if ( null == dstFile ) {
			throw new FailedToTransferFile(url, dstFile.getAbsolutePath());
		}
		return dstFile;
	}
	
    /**
     * Given a URL of the remote package, this method computes file depot location
     * of the remote package repository.
     */
    public static String
    extractRemoteLocation(String url) {
    	String remoteLocation = url.substring(0, url.lastIndexOf("/"));
    	int startIdx = remoteLocation.lastIndexOf("/");
    	remoteLocation = remoteLocation.substring(startIdx+1);
        return remoteLocation;
    }
    
    /**
     * Get the primary name from the file pointed to by the specified
     * URL. A URL may have a location appended to the primary file name/
     * This method will parse out the location from the URL.
     * @param url Reference to the location where the primary file resides.
     * @return File name of the primary file.
     */
    public String
    extractPrimaryName(String url) {
    	// With no slash, lastIndexOf gives -1 and the whole string is kept.
    	String fileName = url.substring(url.lastIndexOf("/")+1, url.length());
    	int refIdx = fileName.indexOf("#");
    	// A fragment is cut only when "#" is not the first character; a name that begins with "#"
    	// is returned whole.
    	if ( refIdx > 0 ) {
    		fileName = fileName.substring(0, refIdx);
    	}
    	return fileName;
    }

    /**
     * Materialize a distributed content object from XML
     * @param xml Reference to the XML object that describes a package of content
     * @return An object that references distributed content
     */
    private static RemotePackageBase
    loadFromXML(String xml) {
    	RemotePackageXMLHandler xmlHandler = new RemotePackageXMLHandler();
    	try {
    		// Use the default (non-validating) parser
    		XMLReader xr = XMLReaderFactory.createXMLReader();
    		// Do not resolve external entities
    		try {
    			// External entities are turned off so that parsing the string cannot make the
    			// parser fetch outside resources.
    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		}
    		catch (SAXException ignore) {
    			// Parser does not support these features
    		}
    		xr.setContentHandler(xmlHandler);
    		StringReader reader = new StringReader(xml);
    		InputSource source = new InputSource(reader);
    		xr.parse(source);
    	} 
    	catch (Exception ex) {
    		// Does not print an error message at this time
    	}
    	return xmlHandler.getResult();
    }

	private static int nextCount() {
		// Post-increment: the first call returns 1, then 2, 3, and so on.
		return nextCounter++;
	}
	
	// Location of the important service that provides upload service
	private String uploadServiceUrl = null;
	
	// Location of the important service that provides download service
	private String downloadSrcDirUrl = null;

	private String deleteDirUrl = null;
	
	// Local temporary directory
	private File tempDirectory = null;

	// Connection time out set to 5 mins
	private static final int CONNECTION_TIMEOUT = 1000*60*5;
	
	// MWS post request document location URL parameter
	private static final String DOCUMENT_LOCATION_PARAM_NAME = "uniqueId";

	private static int nextCounter = 1;
}
