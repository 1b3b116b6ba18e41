/*
 * Builds a remote package from the attributes of parsed XML elements: every element that carries
 * both "primary-name" and "url" creates a new package, so the last such element wins. Elements
 * missing either attribute leave the earlier result untouched. Call getResult only after parsing
 * finishes.
 */
package zws.service.file.depot;

import java.net.URL;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a remote package from the attributes
 * of an element.
 *
 */
@SuppressWarnings("deprecation")
class RemotePackageXMLHandler
extends DefaultHandler {

	public void
	startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		String url = null;
		String location = null;
		String primaryName = null;
		
		int length = atts.getLength();
        String name = null;
        String value = null;
        String fileList = null;
        for ( int i=0; i<length; i++ ) {
        	name = atts.getQName(i);
        	value = atts.getValue(i);
        	if ( "primary-name".equals(name) ) {
        		primaryName = value;
        	}
        	if ( "location".equals(name) ) {
        		location = value;
        	}
        	if ( "url".equals(name) ) {
        		url = value;
        	}
        	if ( "file-list".equals(name) ) {
        		fileList = value;
        	}
        }
        if ( null != primaryName
        		&& null != url ) {
        	// A malformed url makes the URL constructor throw; the catch then sets the result to
        	// null, discarding any package built from an earlier element.
        	try {
        		URL u = new URL(url);
        		remotePackage = new RemotePackageBase(primaryName);
        		remotePackage.setUrl(u);
        		// A location may have been passed in.
        		if ( null == location ) {
        			location = FileDepotClient.extractRemoteLocation(url);
        		}
        		remotePackage.setLocation(location);
        		// With no file-list attribute the package has no files.
        		StringTokenizer tokens = new StringTokenizer(null == fileList ? "" : fileList, ",");
        		String fileName = null;
        		// A file-list of "a,,b" adds "a" and "b", because StringTokenizer skips empty
        		// tokens.
        		while ( tokens.hasMoreTokens() ) {
        			fileName = tokens.nextToken();
        			remotePackage.addFile(fileName);
        		}
        	}
        	catch ( Exception e ) {
        		e.printStackTrace();
        		remotePackage = null;
        	}
        }
	}
	
	public RemotePackageBase
	getResult() {
		return remotePackage;
	}
	
	/**
	 * Stays null if no element qualifies.
	 */
	private RemotePackageBase remotePackage = null;
}
