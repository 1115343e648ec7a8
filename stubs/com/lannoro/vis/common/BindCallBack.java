/*
 * Stand-in for the client library of the Eagvis communication service (another program on the
 * head unit, not available here): tells a Communication when its service is bound.
 */
package com.lannoro.vis.common;

public interface BindCallBack {

    void onServiceConnected();

    void onServiceDisconnected();
}
