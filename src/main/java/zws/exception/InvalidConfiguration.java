/*
 * Checked exception that passes the caller's message to Exception unchanged.
 */
package zws.exception;

public class InvalidConfiguration
extends Exception {

	public
	InvalidConfiguration(String message) {
		super(message);
	}
}
