/*
 * Converts a file-scheme Uri to a File, rejecting any other scheme.
 */
package app.uri

import android.net.Uri
import java.io.File

fun Uri.toFile() =
    if (scheme == "file")
        File(path) else
        throw IllegalArgumentException("Uri lacks 'file' scheme: $this")
