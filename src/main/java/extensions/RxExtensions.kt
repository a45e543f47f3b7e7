package extensions

import android.view.View
import com.jakewharton.rxbinding3.view.clicks as viewClicks
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/** The view's clicks, on the main thread. */
fun View.clicks(): Observable<Unit> = viewClicks()

/** The view's clicks, less those that follow another within [CLICK_THROTTLE_MS], so a double tap acts once. */
fun View.throttledClicks(): Observable<Unit> = clicks().throttleFirst(CLICK_THROTTLE_MS, TimeUnit.MILLISECONDS)

fun View.throttleClicks(): Observable<Unit> = throttledClicks()

fun View.firstClicks(): Observable<Unit> = throttledClicks()

/** Adds [disposable] to the container; a null one (a view that was not there) is skipped. */
fun CompositeDisposable.addDisposable(disposable: Disposable?) {
    if (disposable != null) add(disposable)
}

@JvmName("addDisposableTo")
fun addDisposable(container: CompositeDisposable, disposable: Disposable?) = container.addDisposable(disposable)

fun CompositeDisposable.addSafely(disposable: Disposable?) = addDisposable(disposable)

fun CompositeDisposable.addSubscription(disposable: Disposable?) = addDisposable(disposable)

fun subscribeTo(container: CompositeDisposable, disposable: Disposable?) = container.addDisposable(disposable)

operator fun CompositeDisposable.plusAssign(disposable: Disposable?) = addDisposable(disposable)

private const val CLICK_THROTTLE_MS = 500L
