package com.zalvaza.himabu.interactor

import app.media.filePathToImageRequestBody
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.ReportInAppResponse
import io.reactivex.Observable

/**
 * Attaches the screenshots picked on the report screen to a report that was already sent.
 */
class ReportImageUploader(private val api: HimabuApi) {

    /**
     * Uploads at most four images, one request per image, in order. The n-th image goes into the
     * n-th screenshot part, so every request carries exactly one part. Emits one response per
     * uploaded image, which lets the caller advance a progress dialog; the first failure ends the
     * stream with that error.
     *
     * @param type the report's collection path: users, chat_rooms, groups or posts
     */
    fun uploadReportImages(
        type: String,
        typeId: Long,
        reportId: Long,
        imagePaths: List<String>
    ): Observable<ReportInAppResponse> {
        return Observable.fromIterable(imagePaths.take(MAX_IMAGES).withIndex())
            .concatMap { (index, path) ->
                val body = path.filePathToImageRequestBody()
                api.updateReportImages(
                    type,
                    typeId,
                    reportId,
                    if (index == 0) body else null,
                    if (index == 1) body else null,
                    if (index == 2) body else null,
                    if (index == 3) body else null
                ).toObservable()
            }
    }

    companion object {
        private const val MAX_IMAGES = 4
    }
}
