/*
 * Declares a single no-argument callback that an implementer runs on notification.
 */
package com.bellenix.tsir;

public interface CallBackInterface {
	void callBack();
}
