package com.zalvaza.himabu.post.adapter

import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.himabu.model.Post
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

abstract class LikeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Redraws the whole list whenever the observed post list is replaced.
    class PostListObserver(
        initialValue: List<Post>,
        private val adapter: LikeAdapter
    ) : ObservableProperty<List<Post>>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: List<Post>, newValue: List<Post>) {
            // Runs after every assignment, even of an equal list, since beforeChange is not
            // overridden and no comparison is made.
            adapter.notifyDataSetChanged()
        }
    }

}
