/*
 * Hosts the post-deletion screen. onCreate sets a container layout and the title, then reads
 * showDeletionFragment, whose getter puts a new PostDeletionFragment tagged "post_deletion" into
 * the container and commits.
 */
package com.zalvaza.himabu.post.deletion

import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity

class PostDeletionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.post_deletion)
        // Reading the property runs its getter, and so the transaction. This happens on every
        // onCreate, recreation included.
        showDeletionFragment
    }

    private val showDeletionFragment: Unit
        get() {
            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
            ft.replace(
                R.id.container,
                PostDeletionFragment.newInstance(),
                "post_deletion"
            )
            ft.commit()
        }
}
