// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.upstream.DataSource: only the Factory
// type the project wires through Koin. Nothing is read here (no decoding), so it declares no reads.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
  interface Factory {
  }
}
