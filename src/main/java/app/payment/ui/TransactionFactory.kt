package app.payment.ui

import c2.FadeChangeHandler
import c2.HorizontalChangeHandler
import c2.VerticalChangeHandler
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction

abstract class TransactionFactory {
    fun fadeTransaction(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller)
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())
    }

    fun horizontalTransaction(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())
    }

    fun verticalTransaction(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller)
            .pushChangeHandler(VerticalChangeHandler())
            .popChangeHandler(VerticalChangeHandler())
    }

}
