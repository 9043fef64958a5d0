// Stand-in for YouTubeExtractor's at.huber.youtubeExtractor.VideoMeta: the details of an extracted
// video. The project only receives it.
package at.huber.youtubeExtractor;

public class VideoMeta {
  private final String videoId;

  VideoMeta(String videoId) {
    this.videoId = videoId;
  }
}
