/*
 * Checked exception; when a message is given, it is prefixed with "AVException:".
 */
package com.media.mediasdk.common;

public class AVException extends Exception
{
	public AVException()
	{
		super();
	}
	public AVException(String pMsg)
	{
		super("AVException:" + pMsg);
	}
	public AVException(String pMsg, Throwable pThrowable)
	{
		super("AVException:" + pMsg, pThrowable);
	}
}
