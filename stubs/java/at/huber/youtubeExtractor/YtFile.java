// Stand-in for YouTubeExtractor's at.huber.youtubeExtractor.YtFile: one stream of a video (format
// itag and URL).
package at.huber.youtubeExtractor;

public class YtFile {
  private final int itag;
  private final String url;

  YtFile(int itag, String url) {
    this.itag = itag;
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
