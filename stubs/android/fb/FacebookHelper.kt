// Stand-in for the app's Facebook sign-in helper (the Facebook SDK is not part of this build):
// the plainest form, since nothing calls a member of it.
package fb

import javax.inject.Inject

class FacebookHelper @Inject constructor()
