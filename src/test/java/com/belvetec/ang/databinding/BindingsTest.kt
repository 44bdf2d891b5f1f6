/*
 * Inflates five generated view bindings and checks that their fields point at views in the
 * expected places of each layout's tree.
 */
package com.belvetec.ang.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * A Material3 theme wraps the context because Material components read theme attributes when
     * they are inflated and fail under a theme without them.
     */
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(
            ApplicationProvider.getApplicationContext(),
            com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar,
        ),
    )

    @Test
    fun theFiveBindingsInflateAndBindTheirViews() {
        val about = ActivityAboutBinding.inflate(inflater)
        about.tvVersion.text = "1.0"
        assertSame(about.layoutTgChannel.parent, about.tvAppId.parent)

        val picker = ActivityAppPickerBinding.inflate(inflater)
        assertSame(picker.root, picker.recyclerView)

        val routing = ActivityRoutingEditBinding.inflate(inflater)
        routing.chkLocked.isChecked = true
        assertSame(routing.etDomain.parent, routing.spOutboundTag.parent)

        val chain = ActivityServerProxyChainBinding.inflate(inflater)
        assertSame(chain.root, chain.fabAddProxyChainMember.parent)

        val parent = FrameLayout(inflater.context)
        // Inflated with attachToParent true, so the item's root is added to parent, which the
        // second assertion checks.
        val member = ItemRecyclerProxyChainMemberBinding.inflate(inflater, parent, true)
        assertSame(member.root, member.itemBg)
        assertSame(parent, member.root.parent)
        assertSame(member.infoContainer, member.spMemberRemark.parent)
    }
}
