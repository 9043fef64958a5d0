/*
 * A marker interface with no members, which ProfilePresenter implements.
 */
package com.zalvaza.himabu.school

interface Presenter
