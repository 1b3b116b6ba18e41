/*
 * Checked exception that passes the caller's message to Exception unchanged.
 */
package zws.exception;

public class InitializationError
extends Exception {

	public
	InitializationError(String message) {
		super(message);
	}
}
