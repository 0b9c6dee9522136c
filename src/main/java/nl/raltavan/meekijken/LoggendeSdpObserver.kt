package nl.raltavan.meekijken

import android.util.Log

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** WebRTC heeft bij elke afspraak (offer/answer) een waarnemer nodig. Deze logt alleen wat er misgaat. */
open class LoggendeSdpObserver(private val waar: String) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(fout: String) { Log.e("Meekijken", "$waar mislukt: $fout") }
    override fun onSetFailure(fout: String) { Log.e("Meekijken", "$waar mislukt: $fout") }
}
