// Stand-in van org.webrtc (io.github.webrtc-sdk:android, alleen op een telefoon): wat de app aanroept, zonder media.
// zetStand en stopDoorAndroid spelen het netwerk en Android na.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import org.webrtc.PeerConnection.PeerConnectionState.*

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription); fun onSetSuccess(); fun onCreateFailure(fout: String); fun onSetFailure(fout: String)
}

class SessionDescription(val type: Type, val description: String) { enum class Type { OFFER, ANSWER } }
class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)
class MediaConstraints
class MediaStream
class DataChannel
open class MediaStreamTrack
class VideoTrack : MediaStreamTrack()
class RtpSender
interface CapturerObserver
interface EglBase { interface Context }
class VideoSource { val capturerObserver = object : CapturerObserver {} }
class SurfaceTextureHelper { companion object { fun create(naam: String, gedeeld: EglBase.Context?) = SurfaceTextureHelper() } }

class ScreenCapturerAndroid(recht: Intent?, private val terugroep: MediaProjection.Callback) {
    var neemtOp = false
    val isScreencast = true
    init { laatste = this }
    fun initialize(helper: SurfaceTextureHelper, context: Context, waarnemer: CapturerObserver) {}
    fun startCapture(breedte: Int, hoogte: Int, fps: Int) { neemtOp = true }
    fun stopCapture() { neemtOp = false }
    fun dispose() {}
    fun stopDoorAndroid() { stopCapture(); terugroep.onStop() }
    companion object { var laatste: ScreenCapturerAndroid? = null }
}

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { fun builder(context: Context) = Builder() }
    }
    class Builder { fun createPeerConnectionFactory() = PeerConnectionFactory() }
    fun createPeerConnection(ijs: List<PeerConnection.IceServer>, w: PeerConnection.Observer) = PeerConnection(w)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, bron: VideoSource) = VideoTrack()
    fun dispose() {}
    companion object {
        fun initialize(opties: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class PeerConnection(private val w: Observer) {
    enum class SignalingState
    enum class IceConnectionState
    enum class IceGatheringState
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onSignalingChange(s: SignalingState); fun onIceConnectionChange(s: IceConnectionState)
        fun onConnectionChange(s: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(b: Boolean); fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(k: IceCandidate); fun onIceCandidatesRemoved(k: Array<out IceCandidate>)
        fun onAddStream(m: MediaStream); fun onRemoveStream(m: MediaStream); fun onDataChannel(d: DataChannel); fun onRenegotiationNeeded()
    }

    class IceServer(val urls: List<String>) {
        class Builder(private val urls: List<String>) { fun setUsername(u: String) = this; fun setPassword(p: String) = this; fun createIceServer() = IceServer(urls) }
        companion object { fun builder(urls: List<String>) = Builder(urls) }
    }

    private var antwoord = false
    private var stand = NEW
    init { laatste = this }

    fun addTrack(spoor: MediaStreamTrack, stromen: List<String>) = RtpSender()
    fun createOffer(o: SdpObserver, c: MediaConstraints) =
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- ${System.nanoTime()}\r\n"))

    // Elk aanbod begint opnieuw; verbonden na antwoord en kandidaat van de andere kant.
    fun setLocalDescription(o: SdpObserver, sdp: SessionDescription) {
        antwoord = false
        o.onSetSuccess()
        zetStand(CONNECTING)
        w.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
    }

    fun setRemoteDescription(o: SdpObserver, sdp: SessionDescription) = o.onSetSuccess().also { antwoord = true }

    fun addIceCandidate(k: IceCandidate) = antwoord.also { if (it) zetStand(CONNECTED) }
    fun connectionState() = stand
    fun close() = zetStand(CLOSED)
    fun zetStand(nieuw: PeerConnectionState) { if (stand != nieuw && stand != CLOSED) w.onConnectionChange(nieuw.also { stand = it }) }

    companion object { var laatste: PeerConnection? = null }
}
