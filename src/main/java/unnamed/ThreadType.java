/*
 * Labels that WatchDogThread uses to choose how to react when a tracked thread fails.
 */
package unnamed;

/**
 * 此枚举类用于区分线程类型
 * 
 */

public enum ThreadType {
	ETimeOutChecker, EStatusMachineChecker, EAoeUpMsgSender, EAoiGwInfoGetter, EAoiGwPasskeyGetter, EAoiGwConnection, EHeartBeater;

}
