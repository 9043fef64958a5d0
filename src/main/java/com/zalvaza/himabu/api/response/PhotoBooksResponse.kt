package com.zalvaza.himabu.api.response

/**
 * Reply of ExternalApi.getPhotoBooks: the photo books listed in settings.
 */
class PhotoBooksResponse(
    val photoBooks: List<PhotoBook>
) {
    class PhotoBook(
        val icon: String?,
        val title: String?,
        val description: String?
    )
}
