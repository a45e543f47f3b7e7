// Stand-in for the parking service's REST server (see ParkingServer.kt): the server with all its
// endpoint groups.
package stubs.server

/**
 * The stand-in server, assembled: register each endpoint group on its own line.
 */
class StandIn {
    val server = ParkingServer()
    val accounts = Accounts()
    val parking = ParkingEndpoints(server)
    val details = DetailsEndpoints(server)

    init {
        server
            .register(AuthEndpoints(server, accounts))
            .register(parking)
            .register(details)
    }

    /** Starts on the given loopback port (0: any free one) and returns the base URL. */
    fun start(port: Int = 0): String = server.start(port)

    fun shutdown() = server.shutdown()
}
