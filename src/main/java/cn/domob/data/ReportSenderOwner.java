/*
 * Keeps a fixed reference to the ReportSender given at construction.
 */
package cn.domob.data;

public class ReportSenderOwner {
	final ReportSender owner;
	
	public ReportSenderOwner(ReportSender reportSender) {
		this.owner = reportSender;
	}
}
