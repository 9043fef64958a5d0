/*
 * Runs File.deleteRecursively as a Callable and returns whether everything was removed.
 */
package com.zalvaza.himabu

import java.io.File
import java.util.concurrent.Callable

class DeleteRecursiveTask(private val file: File): Callable<Boolean> {
    override fun call(): Boolean {
        return file.deleteRecursively()
    }
}
