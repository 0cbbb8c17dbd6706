/*
 * Contract for a subject that registers observers and broadcasts values to them.
 */
package com.media.mediasdk.core;

public interface IObservable<Type> {
	
	boolean AddObserver(IObserver<Type> observer);

	boolean RemoveObserver(IObserver<Type> observer);
	
	void Clear();
	
	void Notify(Type obj);

}
