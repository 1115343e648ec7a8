/*
 * Stand-in for the client library of the Eagvis communication service (another program on the
 * head unit, not available here): receives a phone's answer to a request, piece by piece.
 */
package com.lannoro.vis.common;

public interface IResponseCallback {

    String getResponseResult(String jsonResult);
}
