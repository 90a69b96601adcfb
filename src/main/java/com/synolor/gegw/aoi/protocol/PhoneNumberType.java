/*
 * Whether a request carries a mobile number; RegFactory picks NoneNumber when no IMSI is given.
 */
package com.synolor.gegw.aoi.protocol;

public enum PhoneNumberType {
	
	/**
	 * 不需要手机号码
	 */
	NoneNumber,
	
	/**
	 * 提供手机号码
	 */
	Mobile;
}
