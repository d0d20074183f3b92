package com.pelrevex.audioplayer;

// The playback service's remote interface, as WeakPlaybackBinder implements it.
interface IMediaPlaybackService {
    void openFile(String path);
    void openQueue(in long[] list, int position);
    int getQueuePosition();
    void removeTrack(int index);
    boolean isPlaying();
    void play();
    void pause();
    void stop();
    void skipToPrevious();
    void skipToNext();
    String getTrackName();
    String getAlbumName();
    long getAlbumId();
    String getArtistName();
    long getAudioId();
    void enqueue(in long[] list, int position);
    long[] getQueue();
    void moveTrack(int from, int to);
    String getPath();
    long getNextAudioId();
    long getDuration();
    long getPosition();
    long seekTo(long position);
    int getShuffleMode();
    void setShuffleMode(int mode);
    int getTrackIndexAt(int type, int index);
    int removeTrackById(long id);
    int getRepeatMode();
    void setRepeatMode(int mode);
    int getQueueSize();
    int getCurrentMediaCount();
}
