package stubserver

/*
 * The stand-in backend's information pages (see StubServer.kt): the blog (HimabuConfig.blogUrl,
 * <base>/blog/), the news page the remote settings name as news_url (<base>/news), and the photo
 * book list the app reads from the outside host (ExternalApi.getPhotoBooks). Each is built from
 * the lists below, which test code fills.
 */

/** One article, entry or photo book: (title, text). */
class InfoEntry(val title: String, val text: String, val icon: String? = null)

/** Articles of the blog, news entries and photo books, newest first. */
class InfoState {
    val blogArticles = mutableListOf<InfoEntry>()
    val newsEntries = mutableListOf<InfoEntry>()
    val photoBooks = mutableListOf<InfoEntry>()
}

private fun page(title: String, entries: List<InfoEntry>): Raw {
    fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val body = entries.joinToString("") { "<article><h2>${escape(it.title)}</h2><p>${escape(it.text)}</p></article>" }
    return Raw("<!DOCTYPE html><html><head><title>${escape(title)}</title></head><body><h1>${escape(title)}</h1>$body</body></html>"
        .toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
}

fun StubServer.infoRoutes() {
    route("GET", "blog", auth = false, versionCheck = false) { page("Blog", info.blogArticles.toList()) }

    route("GET", "news", auth = false, versionCheck = false) { page("News", info.newsEntries.toList()) }

    route("GET", "s3-ap-northeast-1.amazonaws.com/himabu/photo_books/photo_books.json", auth = false, versionCheck = false) {
        mapOf("photo_books" to info.photoBooks.map { mapOf("icon" to it.icon, "title" to it.title, "description" to it.text) })
    }
}
