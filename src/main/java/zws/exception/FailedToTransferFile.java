/*
 * Checked exception naming a transfer's source and target, with an optional reason appended after
 * a colon.
 */
package zws.exception;

public class FailedToTransferFile
extends Exception {

	public
	FailedToTransferFile(String from, String to) {
		super("Failed to transfer "+from+" to "+to);
	}

	public
	FailedToTransferFile(String from, String to, String reason) {
		super("Failed to transfer "+from+" to "+to+": "+reason);
	}
}
