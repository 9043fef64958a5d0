package com.zalvaza.himabu

import android.content.Context
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class StickerStoreFactory(private val scope: Scope): (ParametersHolder) -> StickerDownloader {
    override fun invoke(parametersHolder: ParametersHolder): StickerDownloader{
        // Stickers are stored under the app's private files directory.
        val filesDir = scope.get<Context>().filesDir
        // DownloadToFileFunction is a singleton object, passed directly.
        return StickerDownloader(filesDir, DownloadToFileFunction)
    }
}
