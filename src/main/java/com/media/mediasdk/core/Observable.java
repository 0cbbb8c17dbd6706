/*
 * Keeps observers in a lazily created list and, on Notify, calls each one's onCall in the order
 * they were added.
 */
package com.media.mediasdk.core;

import java.util.ArrayList;

public class Observable<Type> implements IObservable<Type> {
	
	/**
	 * Null until the first AddObserver and set back to null by Clear. Duplicates are allowed, so
	 * an observer added twice is called twice.
	 */
	private ArrayList<IObserver<Type>> _observerList;

	@Override
	public boolean AddObserver(IObserver<Type> observer) {
		boolean ret = false;
		if (null != observer) {
			if (null == _observerList) {
				_observerList = new ArrayList<IObserver<Type>>();
			}
			ret = _observerList.add(observer);
		}
		return ret;
	}

	@Override
	public boolean RemoveObserver(IObserver<Type> observer) {
		boolean ret = false;
		if (null != _observerList && null != observer) {
			// ArrayList.remove drops only the first matching entry.
			if (_observerList.contains(observer)) {
				ret = _observerList.remove(observer);
			}
		}
		return ret;
	}

	@Override
	public void Clear() {
		if (null != _observerList) {
			_observerList.clear();
			_observerList = null;
		}
	}

	@Override
	public void Notify(Type obj) {
		if (null != _observerList) {
			// Observers must not add or remove observers from inside onCall, because this loop
			// walks the live list and ArrayList's iterator throws on change.
			for (IObserver<Type> observer : _observerList) {
				observer.onCall(obj);
			}
		}
	}

}
