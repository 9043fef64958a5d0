/*
 * Checks that resources resolve under a plain Application: a pinned view id equals the generated R
 * id, another pinned id's entry name is "zoom", and the primary colour resolves to its ARGB value.
 */
package com.zalvaza.himabu

import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // HimabuApplication waits on Koin and its modules
class ResourcesHarnessTest {

    @Test
    fun pinnedViewIdsAndColoursResolve() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ViewIdResources.AFRIKAANS, R.id.AFRIKAANS)
        assertEquals("zoom", app.resources.getResourceEntryName(ViewIdResources.zoom))
        // The colour is an Int, so the long literal is converted with toInt().
        assertEquals(0xFFFF5A8A.toInt(), app.color(R.color.primary))
    }
}
