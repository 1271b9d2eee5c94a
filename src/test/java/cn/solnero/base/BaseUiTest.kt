/*
 * Robolectric tests of the base activity, fragment and binding adapter, with ActivityMainBinding
 * and MainViewModel as the binding and view model. The first two tests check that the base class
 * inflates the layout, binds the view model through bindingVariable, and that a click on
 * btn_create reaches the navigator's test(). The adapter test checks which position and item a
 * row's click reports once the list has shifted under it.
 */
package cn.solnero.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.solnero.base.ui.BaseActivity
import cn.solnero.base.ui.BaseFragment
import cn.solnero.base.ui.ToolbarConfig
import cn.solnero.base.ui.adapter.BaseBindingAdapter
import com.solnero.base.R
import com.solnero.caption.databinding.ActivityMainBinding
import com.star.videostar.editor.MainNavigator
import com.star.videostar.editor.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseUiTest {

    /**
     * Is its own navigator and counts the calls to test(), so a click can be checked by a number.
     */
    class TitledActivity : BaseActivity<ActivityMainBinding, MainNavigator, MainViewModel>(), MainNavigator {
        var tests = 0
        /**
         * 1 is the only id ActivityMainBinding.setVariable accepts; any other id returns false and
         * the view model is never bound.
         */
        override var bindingVariable = ActivityMainBinding.VIEW_MODEL
        override val layoutId = com.solnero.caption.R.layout.activity_main
        override val toolbarConfig = ToolbarConfig().apply { title = "Titled" }
        val binding get() = mDB

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Set after super.onCreate, where the view model is expected to exist; !! fails the
            // test if it does not.
            mVM!!.navigator = this
        }

        override fun test() {
            tests++
        }
    }

    class BoundFragment : BaseFragment<ActivityMainBinding, MainNavigator, MainViewModel>() {
        override val layoutId = com.solnero.caption.R.layout.activity_main
        override var bindingVariable = ActivityMainBinding.VIEW_MODEL
        val binding get() = mDB
        val viewModel get() = mVM
    }

    @Test
    fun activityShowsToolbarTitleAndBindsItsViewModel() {
        val activity = Robolectric.buildActivity(TitledActivity::class.java).setup().get()

        assertEquals("Titled", activity.findViewById<TextView>(R.id.tv_base_title).text.toString())
        // The binding's root must sit directly in the base layout's contentContainer, not
        // elsewhere in the tree.
        assertSame(activity.binding!!.root.parent, activity.findViewById<FrameLayout>(R.id.contentContainer))
        // The click goes through the listener the binding set, to the view model's test command,
        // to test(); one click gives 1.
        activity.binding!!.btnCreate.performClick()
        assertEquals(1, activity.tests)
    }

    @Test
    fun fragmentBindsItsViewModel() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(com.solnero.caption.R.style.AppTheme)
        val fragment = BoundFragment()
        // commitNow creates the fragment's view at once, so the binding exists for the lines
        // below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        var tests = 0
        // Given after the view was bound, yet the click still reaches it, so the navigator must be
        // looked up when the click happens.
        fragment.viewModel!!.navigator = object : MainNavigator {
            override fun test() {
                tests++
            }
        }
        assertSame(fragment.view, fragment.binding!!.root)
        fragment.binding!!.btnCreate.performClick()
        assertEquals(1, tests)
    }

    @Test
    fun adapterHandsTheClickedItemToItsListener() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = object : BaseBindingAdapter<String, ActivityMainBinding>() {
            override val layoutId = com.solnero.caption.R.layout.activity_main
            // 200-pixel rows let both items fit in the 800-pixel list, so getChildAt(1) is laid
            // out.
            override fun getItemViewDataBinding(parent: ViewGroup, viewType: Int) =
                super.getItemViewDataBinding(parent, viewType).also { it.root.layoutParams.height = 200 }
            override fun bind(viewDataBinding: ActivityMainBinding, t: String, position: Int) {
                viewDataBinding.btnCreate.text = t
            }
        }
        val clicked = mutableListOf<Pair<Int, String>>()
        adapter.setOnItemClickListener(object : BaseBindingAdapter.OnItemClickListener<String> {
            override fun onItemClick(position: Int, t: String, view: View) {
                clicked += position to t
            }
        })
        adapter.addAll(listOf("first", "second"))
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        // A list with no window gets its children only from a manual measure and layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val second = list.getChildAt(1)
        second.performClick()
        // an item inserted in front moves the row bound earlier, before it is bound again
        adapter.add(0, "zero")
        // No layout pass runs after the insert, so the view still shows "second", but the listener
        // reports the current position: index 2, whose item is again "second".
        second.performClick()

        assertEquals(listOf(1 to "second", 2 to "second"), clicked)
        // The row was not bound again, so its button still shows the old text.
        assertEquals("second", second.findViewById<TextView>(com.solnero.caption.R.id.btn_create).text.toString())
    }
}
