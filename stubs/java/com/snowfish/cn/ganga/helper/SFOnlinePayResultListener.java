/*
 * Stand-in for the channel SDK's payment listener (billing service, not to be had here).
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {

	void onFailed(String extra);

	void onOderNo(String order);

	void onSuccess(String extra);
}
