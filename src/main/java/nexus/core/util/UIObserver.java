/*
 * Lets subclasses handle only onNext and onError by making completion a no-op.
 */
package nexus.core.util;

import io.reactivex.rxjava3.observers.DisposableObserver;

public abstract class UIObserver<T> extends DisposableObserver<T> {

    @Override
    public void onComplete() {

    }

}
