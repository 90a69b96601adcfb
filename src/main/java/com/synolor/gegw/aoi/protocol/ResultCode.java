/*
 * Status codes with fixed message text, grouped by hundreds: 1xx and 19x for protocol and header
 * errors, 2xx success, 3xx redirection, 4xx client and routing errors, 5xx server errors, 6xx
 * provider and batch-send limits, and 999 for unknown. Several constants share one number with
 * different messages, for example _406, _406_1 and _406_2. fromCode scans values() in declaration
 * order and returns the first match. A shared number therefore always maps to the earliest
 * declared constant.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * AOI定义的状态码
 */
public enum ResultCode {
	_100(100, "Continue"),

	_101(101, "Switching Protocols"),

	// AOIMessage header format error
	_190(190, "AOPHeaderFormatError"),

	_191(191, "AOPMustValueIsNull"),

	_192(192, "AOPPropertyValueIllegal"),

	_193(193, "AOPTypeError"),

	// SP IP Address Illegal
	_194(194, "SpIPAdressIllegal"),

	// Encrypt Key Error
	_195(195, "EncryptKeyError"),

	/* successful 2xx */

	_201(201, "Created"),

	_202(202, "Accepted"),

	_203(203, "Non-Authoritative Information"),

	_204(204, "No Content"),

	_205(205, "Reset Content"),

	_206(206, "Partial Content"),


	/* redirection 3xx */

	_300(300, "Multiple Choices"),

	_301(301, "Moved Permanently"),

	_302(302, "Found"),

	_303(303, "See Other"),

	_304(304, "Not Modified"),

	_305(305, "Use Proxy"),

	_307(307, "Temporary Redirect"),

	// UnsupportedMethod
	_399(399, "UnsupportedMethod"),

	/* client error 4xx */

	_400(400, "Bad Request"),

	_408(408, "Request Time-out UserNotBindApp/UserSetAppStop/UserSetAppNotAccept"),

	 // UserNotExist,TokenError,IMSIError
	_409(409, "Conflict UserNotExist/TokenError/IMSIError"),


	_410(410, "AppSp Time-out"),

	_411(411, "Length Required"),

	_412(412, "IllegalTimestamp"),

	// IOException
	_418_1(418, "IOException"),

	/**
	 * Declared after the 4xx block; this position does not matter for fromCode(200), since no
	 * other constant uses 200.
	 */
	_200(200, "OK"),

	// AOIMessage header format error
	_401(401, "AOPHeaderFormatError"),

	_402(402, "AOPMessageLengthError"),

	_403(403, "AOPVersionError"),

	_404(404, "AOPMSEQ Repeat"),

	_405(405, "AOPKeywordError"),

	_406(406, "AuthenticationFailed"),
	/**
	 * Shares 406 with _406 and _406_2, so fromCode(406) returns _406, not this constant.
	 */
	_406_1(406, "Invalidation Id OR Invalidation Imsi"),

	_407(407, "TimeNotSynchronized"),

	/**
	 * One of five constants using 408 (_408, _408_1, _408_2, _408_4, _408_5); fromCode(408)
	 * returns _408, the earliest declared.
	 */
	_408_1(408, "UserReg AppFormat Error"),

	_409_1(409, "UserReg AppListSeparator Error"),

	/**
	 * Shares 410 with _410 and _410_2; fromCode(410) returns _410.
	 */
	_410_1(410, "UserReg UAInfoValue Error"),

	_406_2(406, "Message Param Format Error"),

	_407_2(407, "Message Content-Length excess limit"), // Message超过限制

	// invalidation Time Format
	_407_3(407, "invalidation Time Format "), // 无效的时间格式

	_407_4(407, "User AppClient NotFind"), // 未找到User，APP和Client

	// Authorized failed
	_408_2(408, "Authorized failed"), // 鉴权失败

	_408_4(408, "InValid batch Noti Number or Token"),

	/* An unknown exception */
	_408_5(408, "An unknown exception"),

	// invalidation ip Adress
	_409_2(409, "Invalidation Ip Adress"),// 无效的IP地址

	// Router failed
	_409_4(409, "Router failed"),// 路由处理失败

	_409_5(409, "App Respone Time-out"), // 应用应答超时

	_410_2(410, "Respone Time-out"), // 应答超时

	/**
	 * Shares 412 with _412, declared earlier, which fromCode(412) returns.
	 */
	_412_1(412, "MobileInSmsSendCircle"),

	_413(413, "IllegalAOIID"), // 非法的AOI-ID

	_414(414, "NotFoundPhoneNumber"), // 没有查询到该手机号码

	_415(415, "IllegalParameterFormat"), // 非法的参数格式

	_416(416, "TheMessageIsTooLong"),

	_417(417, "IllegalIMSI"),

	/**
	 * fromCode(418) never reaches this constant, because _418_1 ("IOException") uses 418 and is
	 * declared earlier; reference this constant directly instead.
	 */
	_418(418, "RoutingFailure,NotFoundTheCorrespondingTerminal"),

	_419(419, "TerminalResponseTimeout"),

	_420(420, "TheAppDoesNotBelongToTheSP"),

	_421(421, "RoutingFailure,NotFoundTheCorrespondingAPP"),

	_422(422, "SpResponseTimeout"), // SP应答超时

	_423(423, "TerminalIsOffline"),

	_424(424, "TerminalDoesNotSupportTheAPP"), // 终端不支持该应用

	_425(425, "ImsiDoesNotExist"), // 没有找到该IMSI对应的终端

	_426(426, "TerminalIsUnreachable"), // 终端不可达

	_427(427, "RoutingFailure,SPIsOffline"),

	_428(428, "RoutingFailure,NotFoundTheCorrespondingSP"),

	_429(429, "TerminalIsNotRegistered"), // 没有找到该IMSI对应的已注册终端

	_430(430, "IllegalPhoneNumber"), // 非法的手机号码

	_431(431, "IllegalToken"), // 非法的TOKEN

	_432(432, "SPIsNotRegistered"), // SP没有注册

	_433(433, "AOGIsNotRegistered"), // AOG没有注册

	_434(434, "TooManyUsers"), // 用户登录过多

	_435(435, "WaitingForDefine"),

	_436(436, "WaitingForDefine"),

	/* server error 5xx */

	_500(500, "Internal Server Error"),

	_501(501, "Not Implemented"),

	_502(502, "Bad Gateway"),

	_503(503, "Service Unavailable"),

	_504(504, "Gateway Time-out"),

	_505(505, "HTTP Version not supported"),

	_601(601, "ProviderConnIsGreatThanMax"), // Provider连接超过最大并发

	_602(602, "SyncMessageTimeout"), // 同步消息超时失败

	_603(603, "SyncMessageRSPErrorCode"),

	_604(604, "ProviderNotOnline"), // Provider没有上线

	_605(605, "ContentIllegal"), // 非法内容

	_606(606, "ToDailyMaxMessage"), // 超过每日最大消息数

	_607(607, "SPIsStop"), // SP停止服务

	_608(608, "SpNotExist"),		//SP不存在

	_609(609, "NoEffectiveMessage"),  //没有可发送的有效消息

	_610(610, "BatchNumberTooMuch"),		//批量数目过多

	_611(611, "GroupNotExist"),

	_612(612, "TimingValueError"),		//定时值错误

	_613(613, "LidPasswordNotExist"),	//帐号密码不存在

	_614(614, "BatchSendParamIllegal"),	//批量发送参数非法

	// Unknown Error
	_999(999, "unknown error");

	/**
	 * Aliases point at the same instances, so AUTHENTICATION_FAILED == _406 holds.
	 */
	public static final ResultCode AOP_HEADER_FORMAT_ERROR_401 = _401;
	public static final ResultCode AOP_MESSAGE_LENGTH_ERROR = _402;
	public static final ResultCode AUTHENTICATION_FAILED = _406;
	public static final ResultCode AOP_KEYWORD_ERROR = _405;
	public static final ResultCode INVALIDATION_ID_OR_IMSI = _406_1;

	/**
	 * Assigned only in the constructor, so each constant's code and message stay fixed.
	 */
	private int code;
	private String message;

	private ResultCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final String getMessage() {
		return message;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * Linear scan over all constants. A number with no entry, such as 700, throws
	 * IllegalArgumentException carrying that number as its message, rather than returning _999.
	 */
	public static ResultCode fromCode(int code) {
		for (ResultCode rc : ResultCode.values()) {
			if (rc.code == code) {
				return rc;
			}
		}
		throw new IllegalArgumentException(Integer.toString(code));
	}
}
