/*
 * Shows one scene's records in a pull-to-refresh list, either conference records or visitors
 * depending on a boolean intent extra, fetched from MemberApi ten per page. A refresh resets page
 * to 1 and re-enables load-more, while a load-more advances page and calls the same loader. Each
 * loader passes a returned page to its show method, which replaces the list on page 1 and appends
 * on later pages. The page counter and hasNextPage flag are shared by these steps: showError rolls
 * back a failed page, and reaching the last page clears hasNextPage so later load-more gestures
 * only stop the footer. Tapping a visitor either opens its QR screen or returns the visitor to the
 * caller with result code 103.
 */
package com.lorvalio.scan.access.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.AdapterUtils
import com.lorvalio.core.adapter.ItemManagerFactory
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.http.bean.PageBean
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.IntentUtils2
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.footer.RefreshLayoutFooter
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ConferenceBean
import com.lorvalio.scan.access.bean.v3.ConferenceRecord
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.bean.v3.VisitorBean
import com.lorvalio.scan.access.item.ConferenceRecordItem
import com.lorvalio.scan.access.item.VisitorItem
import retrofit2.HttpException

class VisitorManageActivity : BaseSwipeBackActivity() {

    /**
     * The page number is 1-based and is changed before each request is sent. It is read again when
     * the response arrives, not captured per request, and the show methods use it then to choose
     * between replacing and appending.
     */
    private var page = 1L

    /**
     * Read lazily from the "scenceDetail" extra, and its first read happens inside a loader's try
     * block. If the extra is missing or has another type, the cast throws there and the error goes
     * to showError instead of showing a list.
     */
    private val scenceDetail by lazy {
        intent.getSerializableExtra("scenceDetail") as ScenceDetail
    }

    /**
     * Chooses the data source for the whole screen, and both refresh and load-more follow it. If
     * the extra is absent, the screen lists visitors.
     */
    private val showConferences by lazy {
        intent.getBooleanExtra("conferenceB", false)
    }

    /**
     * Cleared by disableLoadMore once the last page is shown and set again by every refresh.
     * onLoadMore checks it before touching page, so no request is made past the end.
     */
    private var hasNextPage = true

    /**
     * Built on first access from a show method or an empty check. Before the item manager is
     * created, the RecyclerView gets a LinearLayoutManager and a divider of 2 * density pixels,
     * truncated by toInt, for example 6 px at density 3.0 or 3 px at density 1.5.
     */
    private val itemManager by lazy {
        findViewById<RecyclerView>(R.id.create_history_rv).run {
            layoutManager = LinearLayoutManager(this@VisitorManageActivity)
        }

        AdapterUtils.addDivider(
            findViewById<RecyclerView>(R.id.create_history_rv),
            ContextCompat.getDrawable(this@VisitorManageActivity, R.drawable.cup_line)!!,
            (2 * resources.displayMetrics.density).toInt()
        )

        ItemManagerFactory.create(findViewById<RecyclerView>(R.id.create_history_rv))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_visitor_manage
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Top padding equal to the status bar height keeps the app bar's contents below the status
        // bar.
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)

        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "访客记录"

        initToolbar(findViewById<Toolbar>(R.id.toolBar))

        findViewById<PullRefreshLayout>(R.id.pull_refresh).setHeaderView(
            RefreshLayoutHeader(this)
        )
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setFooterView(
            RefreshLayoutFooter(this)
        )
        // Both callbacks branch on showConferences to the same pair of loaders and differ only in
        // how they set page before loading.
        findViewById<PullRefreshLayout>(R.id.pull_refresh).run {
            setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Re-enabled before page is reset, so a list that had reached its end can page
                    // again after a refresh.
                    enableLoadMore()
                    page = 1
                    if (showConferences) {
                        loadConferences()
                    } else {
                        loadVisitors()
                    }
                }

                override fun onLoadMore() {
                    if (hasNextPage) {
                        page += 1
                        if (showConferences) {
                            loadConferences()
                        } else {
                            loadVisitors()
                        }
                    } else {
                        // Past the last page the footer is stopped at once and no request is made,
                        // so the loading indicator does not keep spinning.
                        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()
                    }
                }
            })
        }


        // Posted 100 ms later so the layout exists before autoRefresh runs. That refresh goes
        // through onRefresh above and loads page 1.
        findViewById<PullRefreshLayout>(R.id.pull_refresh).postDelayed({
            findViewById<PullRefreshLayout>(R.id.pull_refresh).autoRefresh()
        }, 100)
    }

    /**
     * The cast to RefreshLayoutFooter holds because initView installs a footer of that type. The
     * same applies to enableLoadMore below.
     */
    private fun disableLoadMore() {
        hasNextPage = false
        (findViewById<PullRefreshLayout>(R.id.pull_refresh).footerView as RefreshLayoutFooter).setNoMoreData()
    }

    private fun enableLoadMore() {
        hasNextPage = true
        (findViewById<PullRefreshLayout>(R.id.pull_refresh).footerView as RefreshLayoutFooter).resetNoMoreData()
    }

    private fun loadConferences() {
        // Requests page size 10 for the scene id. Any exception, including HTTP failures, is
        // printed and handed to showError, which also ends the indicators.
        CoroutineLauncher.launch(this) {
            try {
                val response = MemberApi.getConferenceRecords(
                    scenceDetail.id, page, 10
                )

                // When the response has no data, both indicators end and the empty view is
                // re-evaluated, but items and page stay as they were.
                response.data?.let {
                    showConferencePage(it)
                } ?: run {
                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()

                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()

                    findViewById<ConstraintLayout>(R.id.noVisitorView).visibility = if (itemManager.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showError(e)
            }
        }
    }

    private fun loadVisitors() {
        CoroutineLauncher.launch(this) {
            try {
                // The same request shape as loadConferences, with scene id, current page and page
                // size 10.
                val response = MemberApi.getVisitors(scenceDetail.id, page, 10)

                response.data?.let {
                    showVisitorPage(it)
                } ?: run {
                    // Without data the indicators are ended and the empty view updated, as
                    // loadConferences does.
                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()
                    findViewById<ConstraintLayout>(R.id.noVisitorView).visibility = if (itemManager.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showError(e)
            }
        }
    }

    private fun showConferencePage(bean: PageBean<ConferenceRecord>) {
        // Both indicators are ended first, because only one of refresh or load-more started this
        // load and the other call does nothing.
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()

        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()

        // A refresh sets page 1, so its records replace the list through initItems. A load-more
        // that reaches page 2 appends its records after those already shown.
        if (page > 1) {
            itemManager.modifyItems {
                this.addAll(
                    bean.records.map {
                        // Each item's click callback opens ConferenceInviteActivity only when the
                        // record's id is non-empty. It builds a ConferenceBean from the record's
                        // fields, passes null in the slots that have no matching record field, and
                        // sends the current scene along with it.
                        ConferenceRecordItem(it) { record ->
                            if (!TextUtils.isEmpty(it.id)) {
                                val conferenceBean = ConferenceBean(
                                    record.id,
                                    record.devIds,
                                    record.validDate,
                                    record.startDate,
                                    record.title,
                                    null,
                                    null,
                                    null,
                                    record.passAddress,
                                    record.address,
                                    null,
                                    record.createTime
                                )

                                startActivity(
                                    IntentUtils2.createIntent(
                                        this@VisitorManageActivity,
                                        ConferenceInviteActivity::class.java,
                                        "conferenceBean" to conferenceBean,
                                        "scenceDetail" to scenceDetail
                                    )
                                )

                                /**
                                 * The slide-in-from-right animation is applied right after
                                 * startActivity so it is used for that transition.
                                 */
                                overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
                            }
                        }
                    }
                )
            }
        } else {
            itemManager.initItems {
                this.addAll(
                    bean.records.map {
                        ConferenceRecordItem(it) { record ->
                            if (!TextUtils.isEmpty(it.id)) {
                                val conferenceBean = ConferenceBean(
                                    record.id,
                                    record.devIds,
                                    record.validDate,
                                    record.startDate,
                                    record.title,
                                    null,
                                    null,
                                    null,
                                    record.passAddress,
                                    record.address,
                                    null,
                                    record.createTime
                                )

                                startActivity(
                                    IntentUtils2.createIntent(
                                        this@VisitorManageActivity,
                                        ConferenceInviteActivity::class.java,
                                        "conferenceBean" to conferenceBean,
                                        "scenceDetail" to scenceDetail
                                    )
                                )

                                overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
                            }
                        }
                    }
                )
            }
        }

        // With current 3 and pages 3, load-more is turned off. An empty result with pages 0 and
        // current 1 also turns it off, so a single request is made for an empty scene.
        if (bean.current >= bean.pages) {
            disableLoadMore()
        }

        // The empty view follows the item count after the update. On a later page that returns no
        // records it stays hidden, because earlier items remain.
        findViewById<ConstraintLayout>(R.id.noVisitorView).visibility = if (itemManager.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showVisitorPage(bean: PageBean<VisitorBean>) {
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()

        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()

        if (page > 1) {
            itemManager.modifyItems {
                this.addAll(
                    bean.records.map {
                        // The callback's type chooses the action. Type 1 opens
                        // VisitorQrCodeActivity with this visitor and the scene, and any other
                        // value returns the visitor to the caller.
                        VisitorItem(it) { type ->
                            if (type == 1) {
                                startActivity(
                                    IntentUtils2.createIntent(
                                        this@VisitorManageActivity,
                                        VisitorQrCodeActivity::class.java,
                                        "visitorBean" to it,
                                        "scenceDetail" to scenceDetail
                                    )
                                )

                                overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
                            } else {
                                // hand the chosen visitor back to the caller
                                val data = Intent()
                                data.putExtra("visitorBean", it)
                                // The result is set before closePage so code 103 and the visitor
                                // are in place when the page closes.
                                setResult(103, data)

                                closePage()
                            }
                        }
                    }
                )
            }
        } else {
            // Same item wiring as the append branch above, but through initItems so page 1
            // replaces whatever a previous refresh left.
            itemManager.initItems {
                this.addAll(
                    bean.records.map {
                        VisitorItem(it) { type ->
                            if (type == 1) {
                                startActivity(
                                    IntentUtils2.createIntent(
                                        this@VisitorManageActivity,
                                        VisitorQrCodeActivity::class.java,
                                        "visitorBean" to it,
                                        "scenceDetail" to scenceDetail
                                    )
                                )

                                overridePendingTransition(com.lorvalio.core.R.anim.translation_right_in, com.lorvalio.core.R.anim.translation_right_out)
                            } else {
                                // hand the chosen visitor back to the caller
                                val data = Intent()
                                data.putExtra("visitorBean", it)
                                setResult(103, data)

                                closePage()
                            }
                        }
                    }
                )
            }
        }

        // Same end-of-data check as for conference pages, based on the server's current and pages
        // counts.
        if (bean.current >= bean.pages) {
            disableLoadMore()
        }

        findViewById<ConstraintLayout>(R.id.noVisitorView).visibility = if (itemManager.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showError(e: Exception) {
        // A failed load-more gives its page back, so the next pull asks for it again.
        if (page > 1) page -= 1
        // Both indicators are ended whichever gesture failed. For example, if load-more for page 3
        // fails, page drops to 2 and the next pull asks for page 3 again, while a failed refresh
        // keeps page at 1.
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()

        // Both branches hand the exception to ErrorHandler.handle with this activity, which
        // handles showing the error.
        if (e is HttpException) {
            ErrorHandler.handle(this, e)
        } else {
            ErrorHandler.handle(this, e)
        }
    }
}
