// Stand-in for Matisse's com.zhihu.matisse.SelectionCreator: the picker options the project sets.
// forResult opens the platform's document picker for the chosen types (several items when more than
// one may be selected); options the platform picker has no equivalent for (theme, counting, camera
// capture, thumbnail scale, image engine) are kept but have no effect.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SelectionCreator {
  private final Matisse matisse;
  private final Set<MimeType> mimeTypes;
  private boolean showSingleMediaType;
  private int themeId;
  private boolean countable;
  private int maxSelectable = 1;
  private int maxImageSelectable = -1;
  private int maxVideoSelectable = -1;
  private float thumbnailScale = 0.5f;
  private boolean capture;
  private CaptureStrategy captureStrategy;
  private ImageEngine imageEngine;

  SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
    this.matisse = matisse;
    this.mimeTypes = mimeTypes;
  }

  public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
    this.showSingleMediaType = showSingleMediaType;
    return this;
  }

  public SelectionCreator theme(int themeId) {
    this.themeId = themeId;
    return this;
  }

  public SelectionCreator countable(boolean countable) {
    this.countable = countable;
    return this;
  }

  public SelectionCreator maxSelectable(int maxSelectable) {
    if (maxSelectable < 1) throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
    this.maxSelectable = maxSelectable;
    this.maxImageSelectable = -1;
    this.maxVideoSelectable = -1;
    return this;
  }

  public SelectionCreator maxSelectablePerMediaType(int maxImageSelectable, int maxVideoSelectable) {
    if (maxImageSelectable < 1 || maxVideoSelectable < 1) {
      throw new IllegalArgumentException("max selectable must be greater than or equal to one");
    }
    this.maxSelectable = -1;
    this.maxImageSelectable = maxImageSelectable;
    this.maxVideoSelectable = maxVideoSelectable;
    return this;
  }

  public SelectionCreator thumbnailScale(float scale) {
    if (scale <= 0f || scale > 1f) throw new IllegalArgumentException("Thumbnail scale must be between (0.0, 1.0]");
    this.thumbnailScale = scale;
    return this;
  }

  public SelectionCreator capture(boolean enable) {
    this.capture = enable;
    return this;
  }

  public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
    this.captureStrategy = captureStrategy;
    return this;
  }

  public SelectionCreator imageEngine(ImageEngine imageEngine) {
    this.imageEngine = imageEngine;
    return this;
  }

  public void forResult(int requestCode) {
    Activity activity = matisse.getActivity();
    if (activity == null) return;
    Set<String> types = new LinkedHashSet<>();
    boolean images = false;
    boolean videos = false;
    for (MimeType type : mimeTypes) {
      types.add(type.mimeTypeName());
      if (MimeType.ofImage().contains(type)) images = true;
      if (MimeType.ofVideo().contains(type)) videos = true;
    }
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
    if (images && !videos) {
      intent.setType("image/*");
    } else if (videos && !images) {
      intent.setType("video/*");
    } else {
      intent.setType("*/*");
    }
    intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
    // Only the yes/no of multiple selection reaches the platform picker, not the counts, so after
    // maxSelectable(9) a user may return more than nine items, whereas Matisse's own screen stops
    // at the limit.
    boolean multiple = maxSelectable > 1 || maxImageSelectable > 1 || maxVideoSelectable > 1;
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    try {
      activity.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException e) {
      // No picker on this device: nothing is picked.
    }
  }
}
