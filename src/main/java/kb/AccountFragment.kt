package kb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.ui.ToolbarFragment
import com.passportparking.mobile.parkomaha.R

/** The account page of the main screen: its entries come with the account screens. */
class AccountFragment : ToolbarFragment() {
    override fun getControllerName() = "account"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account, container, false)
}
