/*
 * Contract for the post deletion presenter, driven by page-index callbacks.
 */
package com.zalvaza.himabu.post.deletion

import com.zalvaza.himabu.base.IndexCallback

interface PostDeletionPresenter : IndexCallback
