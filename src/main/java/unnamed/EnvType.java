package unnamed;

/**
 * 服务器环境；current 选择 AoeService 在未设置 DnsIp/DnsPort 时用的地址
 */
public enum EnvType {
	CMCC_ENV, SYNOLOR_DEV_ENV, SYNOLOR_ONLINE_ENV, SYNOLOR_TEST_ENV, SYNOLOR_TEST_NEW_ENV;

	public static EnvType current = SYNOLOR_ONLINE_ENV;
}
