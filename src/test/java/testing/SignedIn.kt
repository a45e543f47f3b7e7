package testing

import android.content.Context
import io.parking.core.data.auth.Token
import io.parking.core.data.auth.TokenRepository
import stubs.server.Account
import stubs.server.StandIn

/** A new account on the stand-in, signed in on the device: its tokens are stored as sign-in stores them. */
fun StandIn.signedInAccount(context: Context): Account {
    val account = accounts.create(null, "+12015550123", "2580")
    val token = Token(server.issueAccessToken(account.id.toString()), System.currentTimeMillis() + 3_600_000)
    TokenRepository(context).apply { save("access_token", token); save("id_token", token) }
    return account
}
