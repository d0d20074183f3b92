/*
 * Exposes a media playback service to binder clients by forwarding each interface call to it
 * through a weak reference. Every method resolves the reference at call time. If the service has
 * been collected, commands do nothing and queries return fallback values: -1 for numeric results,
 * false for isPlaying, an empty string for text and an empty array for the queue. The binder keeps
 * no state besides the reference, and no call order is required.
 */
package com.pelrevex.audioplayer.service

import com.pelrevex.audioplayer.IMediaPlaybackService
import java.lang.ref.WeakReference

// Holds the service weakly so the binder does not keep it alive.
class WeakPlaybackBinder(service: MediaPlaybackService) : IMediaPlaybackService.Stub() {
    /**
     * Read afresh on every call, so the service can be cleared between two calls; the second call
     * then takes the fallback path.
     */
    private val serviceRef: WeakReference<MediaPlaybackService> = WeakReference(service)

    override fun openFile(path: String) {
        serviceRef.get()?.openFile(path)
    }

    override fun openQueue(list: LongArray, position: Int) {
        serviceRef.get()?.openQueue(list, position)
    }

    override fun getQueuePosition(): Int {
        // A -1 position can come either from the service or from the service being gone.
        return serviceRef.get()?.getQueuePosition() ?: -1
    }

    override fun removeTrack(index: Int) {
        serviceRef.get()?.removeTrack(index)
    }

    override fun isPlaying(): Boolean {
        return serviceRef.get()?.isPlaying() ?: false
    }

    override fun play() {
        serviceRef.get()?.play()
    }

    override fun pause() {
        serviceRef.get()?.pause()
    }

    override fun stop() {
        serviceRef.get()?.stop()
    }

    override fun skipToPrevious() {
        serviceRef.get()?.skipToPrevious()
    }

    override fun skipToNext() {
        // The no-argument interface skip forwards with a fixed true argument, while skipToPrevious
        // forwards none.
        serviceRef.get()?.skipToNext(true)
    }

    override fun getTrackName(): String {
        return serviceRef.get()?.getTrackName() ?: ""
    }

    override fun getAlbumName(): String {
        return serviceRef.get()?.getAlbumName() ?: ""
    }

    override fun getAlbumId(): Long {
        return serviceRef.get()?.getAlbumId() ?: -1L
    }

    override fun getArtistName(): String {
        return serviceRef.get()?.getArtistName() ?: ""
    }

    override fun getAudioId(): Long {
        return serviceRef.get()?.getAudioId() ?: -1L
    }

    override fun enqueue(list: LongArray, position: Int) {
        serviceRef.get()?.enqueue(list, position)
    }

    override fun getQueue(): LongArray {
        // A new empty array rather than null, so callers can iterate the result without a null
        // check.
        return serviceRef.get()?.getQueue() ?: LongArray(0)
    }

    override fun moveTrack(from: Int, to: Int) {
        serviceRef.get()?.moveTrack(from, to)
    }

    override fun getPath(): String {
        return serviceRef.get()?.getPath() ?: ""
    }

    override fun getNextAudioId(): Long {
        return serviceRef.get()?.getNextAudioId() ?: -1L
    }

    override fun getDuration(): Long {
        return serviceRef.get()?.getDuration() ?: -1L
    }

    override fun getPosition(): Long {
        return serviceRef.get()?.getPosition() ?: -1L
    }

    override fun seekTo(position: Long): Long {
        // Returns whatever the service reports for the seek, or -1 when the service is gone.
        return serviceRef.get()?.seekTo(position) ?: -1L
    }

    override fun getShuffleMode(): Int {
        return serviceRef.get()?.getShuffleMode() ?: -1
    }

    override fun setShuffleMode(mode: Int) {
        serviceRef.get()?.setShuffleMode(mode)
    }

    override fun getTrackIndexAt(type: Int, index: Int): Int {
        return serviceRef.get()?.getTrackIndexAt(type, index) ?: -1
    }

    override fun removeTrackById(id: Long): Int {
        return serviceRef.get()?.removeTrackById(id) ?: -1
    }

    override fun getRepeatMode(): Int {
        return serviceRef.get()?.getRepeatMode() ?: -1
    }

    override fun setRepeatMode(mode: Int) {
        serviceRef.get()?.setRepeatMode(mode)
    }

    override fun getQueueSize(): Int {
        // -1 rather than 0 when the service is gone, so a missing service does not read as an
        // empty queue.
        return serviceRef.get()?.getQueueSize() ?: -1
    }

    override fun getCurrentMediaCount(): Int {
        return serviceRef.get()?.getCurrentMediaCount() ?: -1
    }
}
