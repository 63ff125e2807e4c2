// Stand-in for the ffmpeg-kit library (com.arthenica.ffmpegkit): completion callback of an async ffmpeg run.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
