/*
 * Presenter contract for photo books that adds nothing beyond IndexCallback's members.
 */
package com.zalvaza.himabu.photobooks

import com.zalvaza.himabu.base.IndexCallback

interface PhotoBooksContract : IndexCallback
