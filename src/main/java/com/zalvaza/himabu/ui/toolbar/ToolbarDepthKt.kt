package com.zalvaza.himabu.ui.toolbar

import androidx.appcompat.widget.Toolbar
import com.zalvaza.himabu.base2.BaseActivity

/**
 * Makes the toolbar the activity's action bar with the app's usual depth (the action bar
 * elevation) and colour (the tinted back icon), as BaseActivity.setUpToolbar sets them.
 */
fun BaseActivity.depthAndColor(toolbar: Toolbar?) = setUpToolbar(toolbar)
