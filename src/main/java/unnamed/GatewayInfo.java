package unnamed;

/**
 * DNS 查询得到的网关地址；address1/address2 都有时表示 DNS 已完成
 */
public final class GatewayInfo {
	public String ip;
	public String port;
	public String sslPort;
	public String imsi;
	public String address1;
	public String address2;
}
