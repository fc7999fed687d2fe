/* Stand-in for the process-engine client API (filenet.vw.api): outcome of a transfer-and-launch. */
package filenet.vw.api;

public class VWDynamicLaunchResult {
	private final VWTransferResult transfer;
	private final VWCreateLiveWOResult work;

	VWDynamicLaunchResult(VWTransferResult transfer, VWCreateLiveWOResult work) { this.transfer = transfer; this.work = work; }

	public VWTransferResult getTransferResult() { return transfer; }
	public VWCreateLiveWOResult getWorkObjectResults() { return work; }
}
