/*
 * Builds a StickerDownloader that writes into the app's internal files directory and performs each
 * download through DownloadToFileFunction.
 */
package com.zalvaza.himabu

import android.content.Context
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class StickerStoreFactory(private val scope: ModuleDefinition): (ParameterList) -> StickerDownloader {
    override fun invoke(parametersHolder: ParameterList): StickerDownloader{
        val filesDir = scope.get<Context>().filesDir
        return StickerDownloader(filesDir, DownloadToFileFunction)
    }
}
