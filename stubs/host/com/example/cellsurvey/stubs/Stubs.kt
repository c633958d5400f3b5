// Starts the stand-ins of stubs/ on 127.0.0.1 and routes the app's hosts to them.
package com.example.cellsurvey.stubs

class Stubs(seed: Boolean = true) {
    val firestore = FirestoreStub(seed)
    val web = TowerWebStub()
    val beacon = BeaconDbStub()

    init {
        HostRouting.install()
        HostRouting.route("firestore.googleapis.com", firestore.port)
        HostRouting.route("towerlookup.example", web.port)
        HostRouting.route("api.beacondb.net", beacon.port)
    }

    fun stop() { firestore.stop(); web.stop(); beacon.stop() }
}
