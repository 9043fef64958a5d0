/*
 * Declares an empty marker interface; SearchPresenter implements it here.
 */
package com.zalvaza.himabu.search

interface SearchFeature
