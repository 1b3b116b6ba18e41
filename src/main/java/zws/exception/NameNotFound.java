/*
 * Checked exception whose message is "Name not found: " followed by the name.
 */
package zws.exception;

public class NameNotFound
extends Exception {

	public
	NameNotFound(String name) {
		super("Name not found: "+name);
	}
}
