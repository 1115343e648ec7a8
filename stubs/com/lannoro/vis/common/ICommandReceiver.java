/*
 * Stand-in for the client library of the Eagvis communication service (another program on the
 * head unit, not available here): receives the commands that the linked phones send.
 */
package com.lannoro.vis.common;

public interface ICommandReceiver {

    void getCommandText(String commandText);
}
