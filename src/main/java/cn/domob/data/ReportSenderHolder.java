/*
 * Keeps a fixed reference to the ReportSender given at construction.
 */
package cn.domob.data;

public class ReportSenderHolder {
	final ReportSender owner;
	
	public ReportSenderHolder(ReportSender reportSender) {
		this.owner = reportSender;
	}
}
