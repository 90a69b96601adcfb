/*
 * Keeps a fixed reference to the ReportSender given at construction.
 */
package cn.domob.data;

public class ReportSenderRef {
	final ReportSender owner;
	
	public ReportSenderRef(ReportSender reportSender) {
		this.owner = reportSender;
	}
}
