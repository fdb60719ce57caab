/*
 * Holds either a result or a set of info messages. isDone checks only whether the result is
 * non-null, so done(null) produces an object that reports not done and has null messages.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.coremodel.InfoMessage;

public class MaybeDone<T> {
	public InfoMessage.InfoMessages messages;
	public T result;
	
	/** true if result is present, false if messages are present */
	public boolean isDone() {
		return result != null;
	}

	public static <T> MaybeDone<T> done(T result) {
		MaybeDone<T> ret = new MaybeDone<>();
		ret.result = result;
		return ret ;
	}

	public static <T> MaybeDone<T> notDone(InfoMessage.InfoMessages messages) {
		MaybeDone<T> ret = new MaybeDone<>();
		ret.messages = messages;
		return ret ;
	}

}
