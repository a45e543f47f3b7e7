/*
 * Gives subclasses a subject to emit items into, exposed to outsiders only as the items
 * Observable.
 */
package app.payment.ui

import androidx.recyclerview.widget.RecyclerView

abstract class SubjectListAdapter<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val itemsSubject: io.reactivex.subjects.PublishSubject<T> = io.reactivex.subjects.PublishSubject.create()
    val items: io.reactivex.Observable<T> = itemsSubject
}
