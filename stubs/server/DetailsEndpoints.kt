// Part of the stand-in for the parking service's REST server (see ParkingServer.kt): the account's parking
// details. Every account has premium access (the map tab; a test may switch it off) and no account label.
package stubs.server

import okhttp3.mockwebserver.MockResponse

class DetailsEndpoints(private val server: ParkingServer) : Endpoints {
    var premium = true

    override fun handle(request: ServerRequest): MockResponse? {
        if (request.method != "GET" || request.path != "details") return null
        if (request.userId == null) return server.error(401, "Unauthorized")
        return server.json(mapOf("premium" to premium, "accountLabel" to null))
    }
}
