// Stand-in for the support library's android.support.v7.app.AppCompatActivity, the base of uCrop 2.2.0's
// crop screen (built on the support library, which is not on this class path), with the members it calls
// beyond AndroidX's: they hand on to AndroidX's AppCompatActivity, as Jetifier maps them in a Gradle build.
// Kotlin, since getSupportActionBar here returns the support library's ActionBar beside AndroidX's (a
// JVM method of its own, which Java cannot declare).
package android.support.v7.app

open class AppCompatActivity : androidx.appcompat.app.AppCompatActivity() {
    fun setSupportActionBar(toolbar: android.support.v7.widget.Toolbar?) = super.setSupportActionBar(toolbar)

    @JvmName("getSupportActionBar")
    fun supportLibraryActionBar(): ActionBar? = supportActionBar?.let(::ActionBar)
}

/** The support library's ActionBar as uCrop uses it: AndroidX's, handed on. */
class ActionBar(private val bar: androidx.appcompat.app.ActionBar) {
    fun setDisplayShowTitleEnabled(show: Boolean) = bar.setDisplayShowTitleEnabled(show)
}
