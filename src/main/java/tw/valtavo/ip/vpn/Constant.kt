/*
 * Process-wide mutable flags and timestamps for VPN connection and timer state.
 */
package tw.valtavo.ip.vpn

object Constant{
    var reportedError = false
    var isVpnConnected = false
    var mConnectionTimerRunning = false
    var mConnectionStartTimeinMillis:Long = 0
    var mConnectionEndTime: Long = 0
    var mConnectionTimeLeftInMillis:Long = 0
}
