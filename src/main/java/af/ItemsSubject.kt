package af

import io.reactivex.subjects.PublishSubject

/** A subject that passes on the items given to it to its subscribers of the moment. */
object ItemsSubject {
    fun <T> create(): PublishSubject<T> = PublishSubject.create()
}
