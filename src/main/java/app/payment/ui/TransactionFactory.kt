/*
 * Wraps a Conductor controller in a router transaction, pairing the same kind of change handler
 * for push and pop so that leaving a screen animates like entering it.
 */
package app.payment.ui

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction

abstract class TransactionFactory {
    /**
     * Each call creates separate handler instances for push and for pop.
     */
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
