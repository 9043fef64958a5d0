/*
 * Marks the deletion presenter as the handler of page index changes.
 */
package com.zalvaza.himabu.review.deletion

import com.zalvaza.himabu.base.IndexCallback

interface ReviewDeletionContract : IndexCallback
