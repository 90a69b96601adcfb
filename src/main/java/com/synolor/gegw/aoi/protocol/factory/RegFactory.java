/*
 * Builds REG messages, giving each a fresh id from BaseFactory's shared counter, so REG ids
 * interleave with ids taken by any other BaseFactory user.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.PhoneNumberType;
import com.synolor.gegw.aoi.protocol.REG;

public class RegFactory extends BaseFactory {

	public static REG createReg(String cid, String imsi) {
		return new REG(cid,BaseFactory.nextId(),imsi);
	}

	/**
	 * Unlike createReg, prefixes the client id with "LID=" and marks the message as needing no
	 * phone number when imsi is null.
	 */
	public static REG createRegWithAgent(String clientId, String imsi, UserAgent agent) {
		REG reg = new REG("LID="+clientId,BaseFactory.nextId(),imsi,agent);
		if(imsi==null){
			reg.setNumberType(PhoneNumberType.NoneNumber);
		}
		return reg;
	}

}
