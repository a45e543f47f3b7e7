package lc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.ui.ToolbarFragment
import com.passportparking.mobile.parkomaha.R

/** The active-session page of the main screen: its session views come with the session screens. */
class ActiveSessionFragment : ToolbarFragment() {
    override fun getControllerName() = "active_session"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_active_session, container, false)
}
