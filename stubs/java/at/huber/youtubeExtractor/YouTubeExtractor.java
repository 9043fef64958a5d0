// Stand-in for YouTubeExtractor's at.huber.youtubeExtractor.YouTubeExtractor (not served; it scrapes
// youtube.com). No outside host may be called here, so extraction finds no stream:
// onExtractionComplete receives null, as the real extractor gives when extraction fails.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
  private final Context context;

  public YouTubeExtractor(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  @Override
  protected SparseArray<YtFile> doInBackground(String... params) {
    return null;
  }

  @Override
  protected void onPostExecute(SparseArray<YtFile> ytFiles) {
    onExtractionComplete(ytFiles, null);
  }

  protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
