/*
 * Shows the timeline of posts for one hashtag, reusing TimelineFragment's list and paging.
 * newInstance stores the hashtag in arguments and onCreate reads it back. The tag becomes the
 * prefix of a new post's text and is sent with each timeline request. loadPage fetches from
 * lastPageKey onward and moves that cursor to the last returned post.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.post.adapter.PostAdapter
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.post.timeline.TimelineFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone

class HashtagFragment : TimelineFragment() {

    companion object {

        fun newInstance(hashtag: String): HashtagFragment {

            val fragment = HashtagFragment()

            val args = Bundle()

            args.putString("hashtag", hashtag)

            fragment.arguments = args

            return fragment
        }
    }


    val createEnabled = true

    private var hashtag = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getString("hashtag")?.let {
            hashtag = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Opens post creation with "#" plus the tag as its initial text, e.g. tag "cats" gives
     * "#cats", and expects the result under POST_CREATE.
     */
    override fun onCreatePostClick() {
        startActivityForResult(
            CreatePostActivity.createIntent(requireActivity(), "#" + hashtag),
            RequestCode.POST_CREATE.code
        )
    }

    /**
     * The request position comes from lastPageKey. The page number only decides whether the
     * existing posts are cleared.
     */
    override fun loadPage(page: Int) {

        // invoke runs after both success and error, on the main thread because it
        // follows observeOn.
        addDisposable(

            api.getHashtagTimeline(hashtag, lastPageKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate { invoke() }
                .subscribe(
                    {
                        val posts = it.posts
                        // Keep the previous cursor when the page is empty
                        lastPageKey = posts.lastOrNull()?.id ?: lastPageKey
                        // Clearing waits for the response, so a refresh keeps the old posts on
                        // screen until new ones arrive. On error nothing is cleared and
                        // lastPageKey stays, so a retry asks for the same position.
                        if (page == 0) {
                            adapter.clear()
                        }
                        adapter.addPosts(posts)
                        adapter.notifyDataSetChanged()
                    }
                ) { error ->
                    showErrorDialog(error)
                }
        )
    }


    /**
     * Returns the superclass's postAdapter, so both classes work on the same list.
     */
    override val adapter: PostAdapter by lazyNone {
        postAdapter
    }
}
