/*
 * Callback that receives each value an observable broadcasts through Notify.
 */
package com.media.mediasdk.core;

public interface IObserver<Type> {
	
	void onCall(Type obj);

}
