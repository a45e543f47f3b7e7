package app.payment.ui

import androidx.recyclerview.widget.RecyclerView

abstract class SubjectListAdapter<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val itemsSubject: af.b_2<T> = af.b_2.W()
    val items: zd.q_2<T> = itemsSubject
}
