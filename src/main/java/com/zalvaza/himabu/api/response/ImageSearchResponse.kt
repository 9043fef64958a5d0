package com.zalvaza.himabu.api.response

/**
 * Reply of ExternalApi.getImageSearchItems (Flickr photos.search, format=json): each photo's
 * image URL is built from farm, server, id and secret.
 */
class ImageSearchResponse(
    val photos: Photos?
) {
    class Photos(
        val photo: List<Photo>?
    )

    class Photo(
        val id: String,
        val secret: String,
        val server: String,
        val farm: Int
    )
}
