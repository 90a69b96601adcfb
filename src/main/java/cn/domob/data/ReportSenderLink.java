/*
 * Keeps a fixed reference to the ReportSender given at construction.
 */
package cn.domob.data;

public class ReportSenderLink {
	final ReportSender owner;
	
	public ReportSenderLink(ReportSender reportSender) {
		this.owner = reportSender;
	}
}
