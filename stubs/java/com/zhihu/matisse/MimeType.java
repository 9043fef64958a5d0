// Stand-in for Matisse's com.zhihu.matisse.MimeType: the media types the picker offers, and a check
// of a picked URI's type (by its content type, else by its file extension).
package com.zhihu.matisse;

import android.content.ContentResolver;
import android.net.Uri;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public enum MimeType {
  JPEG("image/jpeg", "jpg", "jpeg"),
  PNG("image/png", "png"),
  GIF("image/gif", "gif"),
  BMP("image/x-ms-bmp", "bmp"),
  WEBP("image/webp", "webp"),
  MPEG("video/mpeg", "mpeg", "mpg"),
  MP4("video/mp4", "mp4", "m4v"),
  QUICKTIME("video/quicktime", "mov"),
  THREEGPP("video/3gpp", "3gp", "3gpp"),
  THREEGPP2("video/3gpp2", "3g2", "3gpp2"),
  MKV("video/x-matroska", "mkv"),
  WEBM("video/webm", "webm"),
  TS("video/mp2ts", "ts"),
  AVI("video/avi", "avi");

  private final String mimeTypeName;
  private final Set<String> extensions;

  MimeType(String mimeTypeName, String... extensions) {
    this.mimeTypeName = mimeTypeName;
    this.extensions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(extensions)));
  }

  public static Set<MimeType> ofAll() {
    return EnumSet.allOf(MimeType.class);
  }

  public static Set<MimeType> ofImage() {
    return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
  }

  public static Set<MimeType> ofVideo() {
    return EnumSet.of(MPEG, MP4, QUICKTIME, THREEGPP, THREEGPP2, MKV, WEBM, TS, AVI);
  }

  /**
   * Here a content type reported by the resolver decides alone, whereas Matisse also accepts a
   * matching extension on the file path resolved from the URI.
   */
  public boolean checkType(ContentResolver resolver, Uri uri) {
    if (uri == null) return false;
    String type = resolver == null ? null : resolver.getType(uri);
    if (type != null) {
      return mimeTypeName.equalsIgnoreCase(type);
    }
    String path = uri.getPath();
    if (path == null) return false;
    int dot = path.lastIndexOf('.');
    if (dot < 0 || dot == path.length() - 1) return false;
    return extensions.contains(path.substring(dot + 1).toLowerCase(Locale.US));
  }

  @Override
  public String toString() {
    return mimeTypeName;
  }

  String mimeTypeName() {
    return mimeTypeName;
  }
}
