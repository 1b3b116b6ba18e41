/*
 * Checked exception whose message is "Duplicate: " followed by the given name.
 */
package zws.exception;

public class Duplicate
extends Exception {

	public
	Duplicate(String name) {
		super("Duplicate: "+name);
	}
}
