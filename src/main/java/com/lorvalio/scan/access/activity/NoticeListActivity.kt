/*
 * Shows a paged list of notices for the scene passed in the "scenceDetail" intent extra, fetched
 * through MemberApi ten records at a time. Pull-to-refresh resets pageIndex to 1 and re-enables
 * load-more, while load-more fetches only while loadMoreEnabled is true. Each successful page
 * either replaces the items (page 1) or appends to them, then advances pageIndex, so after a
 * success it names the next page to request. Load-more is switched off once a page reports that it
 * is the last one.
 */
package com.lorvalio.scan.access.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.ItemManager
import com.lorvalio.core.adapter.ItemManagerFactory
import com.lorvalio.core.http.bean.PageBean
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.footer.RefreshLayoutFooter
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.NoticeBean
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.NoticeItem

class NoticeListActivity : BaseSwipeBackActivity() {

    /**
     * The layout manager is attached before the ItemManager wraps the RecyclerView, on first
     * access from showPage or the empty-view check.
     */
    private val itemManager: ItemManager by lazy {
        findViewById<RecyclerView>(R.id.notice_list).layoutManager = LinearLayoutManager(this)
        ItemManagerFactory.create(findViewById<RecyclerView>(R.id.notice_list))
    }

    private val scenceDetail by lazy {
        // The activity must be started with a ScenceDetail under this key, or this cast throws
        // when the first load reads the id.
        intent.getSerializableExtra("scenceDetail") as ScenceDetail
    }

    /**
     * One-based index of the next page to request.
     */
    private var pageIndex = 1L
    private var loadMoreEnabled = true

    override fun getLayoutId() = R.layout.activity_notice_list

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.appBarLayout).setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<Toolbar>(R.id.toolBar).also {
            initToolbar(it)
        }
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "通知公告"

        findViewById<PullRefreshLayout>(R.id.pull_refresh).setHeaderView(RefreshLayoutHeader(this))
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setFooterView(RefreshLayoutFooter(this))
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Reset the footer and page before loading so a refresh always fetches page 1
                // again.
                enableLoadMore()
                pageIndex = 1
                loadNotices(scenceDetail.id)
            }

            override fun onLoadMore() {
                if (loadMoreEnabled) {
                    loadNotices(scenceDetail.id)
                } else {
                    // Finishing here stops the footer from staying in its loading state when there
                    // are no more pages.
                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()
                }
            }
        })
        // Requests an automatic refresh 200 ms after setup; initView itself starts no load.
        findViewById<PullRefreshLayout>(R.id.pull_refresh).postDelayed({ findViewById<PullRefreshLayout>(R.id.pull_refresh).autoRefresh() }, 200)

    }

    private fun loadNotices(communityId: String) {
        CoroutineLauncher.launch(this) {
            try {
                val response = MemberApi.getNoticePage(communityId, pageIndex, 10)
                // A response with null data ends the refresh and load-more indicators and updates
                // the empty view without changing the list.
                response.data?.let {
                    showPage(it)
                } ?: run {
                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
                    findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()
                    findViewById<ConstraintLayout>(R.id.emptyView).visibility = if (itemManager.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (exception: Exception) {
                // pageIndex is left unchanged on failure, so the next load-more asks for the same
                // page again.
                showLoadError(exception)
            }
        }
    }

    private fun showLoadError(exception: Exception) {
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()
        // Unlike the success path, a failure shows the empty view even if earlier pages are still
        // listed.
        findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE
        exception.printStackTrace()
    }

    private fun showPage(page: PageBean<NoticeBean>) {
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
        findViewById<PullRefreshLayout>(R.id.pull_refresh).finishLoadMore()

        itemManager.run {
            // For example, pageIndex 1 replaces the list with the new records, while pageIndex 3
            // appends page 3 to pages 1 and 2.
            if (pageIndex > 1) {
                modifyItems { this.addAll(page.records.map { NoticeItem(it) }) }
            } else {
                initItems { this.addAll(page.records.map { NoticeItem(it) }) }
            }
        }

        // For example, current 3 of pages 3 stops further loads, and so does current 1 when pages
        // is 0 because there are no records.
        if (page.current >= page.pages) {
            disableLoadMore()
        }

        findViewById<ConstraintLayout>(R.id.emptyView).visibility = if (itemManager.isEmpty()) View.VISIBLE else View.GONE

        // Incremented only after the page is shown, so it stays the index of the page just loaded
        // until this point.
        pageIndex++
    }

    /**
     * The cast relies on the RefreshLayoutFooter that initView installs as the footer view.
     */
    private fun disableLoadMore() {
        loadMoreEnabled = false
        (findViewById<PullRefreshLayout>(R.id.pull_refresh).footerView as RefreshLayoutFooter).setNoMoreData()
    }

    private fun enableLoadMore() {
        loadMoreEnabled = true
        (findViewById<PullRefreshLayout>(R.id.pull_refresh).footerView as RefreshLayoutFooter).resetNoMoreData()
    }
}
