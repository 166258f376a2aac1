/*
 * Stand-in for the channel SDK's login listener (sign-in service, not to be had here).
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {

	void onLoginSuccess(SFOnlineUser user, Object extra);

	void onLoginFailed(String reason, Object extra);

	void onLogout(Object extra);
}
