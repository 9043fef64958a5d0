// Stand-in for Matisse's com.zhihu.matisse.Matisse (not served; its own picker screens are not in
// this app). The picker is the platform's document picker (ACTION_GET_CONTENT) with the chosen media
// types, and obtainResult reads the URIs it returns (or a Matisse-style result list).
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
  /** The result extra a Matisse picker screen returns its selection in. */
  public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

  private final WeakReference<Activity> activity;

  private Matisse(Activity activity) {
    this.activity = new WeakReference<>(activity);
  }

  public static Matisse from(Activity activity) {
    return new Matisse(activity);
  }

  public SelectionCreator choose(Set<MimeType> mimeTypes) {
    return new SelectionCreator(this, mimeTypes);
  }

  Activity getActivity() {
    return activity.get();
  }

  public static List<Uri> obtainResult(Intent data) {
    List<Uri> result = new ArrayList<>();
    if (data == null) return result;
    ArrayList<Uri> selection = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
    if (selection != null) {
      result.addAll(selection);
      return result;
    }
    ClipData clipData = data.getClipData();
    if (clipData != null) {
      for (int i = 0; i < clipData.getItemCount(); i++) {
        Uri uri = clipData.getItemAt(i).getUri();
        if (uri != null) result.add(uri);
      }
    }
    if (result.isEmpty() && data.getData() != null) {
      result.add(data.getData());
    }
    return result;
  }
}
