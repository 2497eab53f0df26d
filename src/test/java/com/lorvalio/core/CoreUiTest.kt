/*
 * Robolectric tests for the shared UI pieces: the item manager that turns list replacements and
 * in-place edits into RecyclerView range notifications, the bottom sheet's nested-scroll handling,
 * the suspending confirm dialog and the error handler's toasts. Each test builds its own
 * FragmentActivity, so no state carries from one test to the next. Row and Controller give the
 * manager a minimal item type. RecordingAdapter captures every notification as text, and the
 * assertions compare those strings.
 */
package com.lorvalio.core

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.adapter.AdapterItem
import com.lorvalio.core.adapter.ItemController
import com.lorvalio.core.adapter.ItemManagerFactory
import com.lorvalio.core.dialog.ConfirmDialog
import com.lorvalio.core.dialog.showConfirmDialog
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.weight.BottomSheetLayout
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreUiTest {

    /**
     * Rows are the same item when their ids match, and have the same content only when both id and
     * text match. So Row(2, "b") becoming Row(2, "B") is reported as a change, not as a removal
     * plus an insert.
     */
    private data class Row(val id: Int, val text: String) : AdapterItem {
        override fun controller(): ItemController = Controller
        override fun isSameItem(other: AdapterItem) = other is Row && other.id == id
        override fun isSameContent(other: AdapterItem) = other == this
    }

    private object Controller : ItemController {
        override fun createViewHolder(parent: ViewGroup) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
        override fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem) {
            (holder.itemView as TextView).text = (item as Row).text
        }
    }

    @Test
    fun itemManagerSendsOnlyTheDiff() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val manager = ItemManagerFactory.create(RecyclerView(activity))
        // Items set before the recording adapter is attached form the baseline, so only the
        // differences made by the next update are recorded.
        manager.updateItems(listOf(Row(1, "a"), Row(2, "b")))
        val changes = mutableListOf<String>()
        manager.setAdapter(manager.let { RecordingAdapter(changes) })
        manager.updateItems(listOf(Row(1, "a"), Row(2, "B"), Row(3, "c")))
        // The list is sorted because this test does not fix the order in which the diff reports a
        // change and an insert. Going from [1a, 2b] to [1a, 2B, 3c] gives one change at index 1
        // and one insert at index 2.
        assertEquals(listOf("changed 1+1", "inserted 2+1"), changes.sorted())
        changes.clear()
        // modifyItems edits the list in place. Removing the first row of [1, 2, 3] must report
        // exactly one removal at 0 and leave ids 2 and 3.
        manager.modifyItems { removeAt(0) }
        assertEquals(listOf("removed 0+1"), changes)
        assertEquals(listOf(2, 3), manager.map { (it as Row).id })
        changes.clear()
        // removeIf on [2, 3] drops the row at index 0. Adding through subList(0, 1) then appends
        // at index 1 of the manager itself, giving [3, 4] and an insert at 1.
        manager.removeIf { (it as Row).id == 2 }
        manager.subList(0, 1).add(Row(4, "d"))
        assertEquals(listOf("removed 0+1", "inserted 1+1"), changes)
        assertEquals(listOf(3, 4), manager.map { (it as Row).id })
    }

    @Test
    fun sheetReturnsFromAnOverscrollAndAFastOneHidesIt() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val list = ScrollView(activity).apply { addView(View(activity).apply { minimumHeight = 5000 }) }
        val sheet = BottomSheetLayout(activity).apply { addView(list) }
        // The sheet is built in code rather than inflated, so onFinishInflate is invoked by
        // reflection to run the setup the sheet does there.
        BottomSheetLayout::class.java.getDeclaredMethod("onFinishInflate").apply { isAccessible = true }.invoke(sheet)
        // A 1000-pixel-tall sheet around a 5000-pixel-tall child keeps the ScrollView scrollable.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        sheet.layout(0, 0, 1080, 1000)
        var hidden = false
        sheet.onCollapseListener = { hidden = true }
        sheet.onNestedScrollAccepted(list, list, ViewCompat.SCROLL_AXIS_VERTICAL)
        // An unconsumed -100 while the list is at its top is a downward overscroll. The 150 pixels
        // pushed back up in the pre-scroll must leave the list at translation 0, not above it.
        sheet.onNestedScroll(list, 0, 0, 0, -100)
        sheet.onNestedPreScroll(list, 0, 150, IntArray(2))
        assertEquals(0f, list.translationY)
        sheet.onStopNestedScroll(list)
        // A touch that starts down the list, then a fast overscroll at its top
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // The list sits at 500 when the down event is intercepted and at 0 when the -300
        // overscroll arrives. The sheet must hide even though the touch began away from the top.
        list.scrollTo(0, 500)
        sheet.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        list.scrollTo(0, 0)
        sheet.onNestedScrollAccepted(list, list, ViewCompat.SCROLL_AXIS_VERTICAL)
        sheet.onNestedScroll(list, 0, 0, 0, -300)
        Thread.sleep(20) // the sheet times a swipe by the wall clock
        sheet.onStopNestedScroll(list)
        // One second on the looper lets the hide finish before the collapse listener is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(hidden)
    }

    /**
     * Records each range notification as "kind start+count". It holds no items and never creates
     * holders, since only the notifications matter. Overriding the payload form of
     * onItemRangeChanged also catches plain changes, because RecyclerView passes those on with a
     * null payload.
     */
    private class RecordingAdapter(val changes: MutableList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        init {
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { changes += "changed $start+$count" }
                override fun onItemRangeInserted(start: Int, count: Int) { changes += "inserted $start+$count" }
                override fun onItemRangeRemoved(start: Int, count: Int) { changes += "removed $start+$count" }
            })
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        override fun getItemCount() = 0
    }

    @Test
    fun confirmDialogResumesWithTheChoice() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        // Confirm is clicked first and cancel second, so the answers must come back as true, then
        // false.
        for (button in listOf(com.lorvalio.core.R.id.confirm_btn, com.lorvalio.core.R.id.cancel_btn)) {
            // The coroutine suspends inside showConfirmDialog until a button is clicked. Idling
            // the looper first lets the fragment transaction commit, so the dialog can then be
            // found under the tag "confirm".
            CoroutineLauncher.launch(activity) {
                answers += activity.supportFragmentManager.showConfirmDialog("confirm", "删除?")
            }
            ShadowLooper.idleMainLooper()
            val dialog = activity.supportFragmentManager.findFragmentByTag("confirm") as ConfirmDialog
            assertEquals("删除?", dialog.requireView().findViewById<TextView>(com.lorvalio.core.R.id.msg_text).text)
            dialog.requireView().findViewById<View>(button).performClick()
            // Idling again lets the click dismiss the dialog and resume the coroutine with the
            // chosen answer.
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf(true, false), answers)
        // Each dialog must be removed once it has been answered.
        assertNull(activity.supportFragmentManager.findFragmentByTag("confirm"))
    }

    @Test
    fun errorHandlerShowsTheServersMessageOrAGenericOne() {
        val context = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // This is a 401 whose JSON body carries a message, and the toast must show that message.
        // The IOException that follows has no HTTP body, so it must get the generic text.
        val body = ResponseBody.create(MediaType.get("application/json"), "{\"code\":401,\"message\":\"登录已过期\"}")
        ErrorHandler.handle(context, HttpException(Response.error<Any>(401, body)))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("登录已过期"))
        ErrorHandler.handle(context, IOException("timeout"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请求失败"))
    }
}
