/*
 * Shows the house links of the scene passed in the launching intent. The list is loaded from
 * MemberApi.getHouseLinks by scene id when the view is created and again on each pull to refresh.
 * An empty view is shown instead of the list when the reply is not code 200, has null or empty
 * data, or the request throws. The loading flag is shared by the refresh listener and both request
 * outcomes.
 */
package com.lorvalio.scan.access.activity

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.adapter.bind
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.refresh.PullRefreshLayout
import com.lorvalio.refresh.header.RefreshLayoutHeader
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.bean.v3.ScenceDetail
import com.lorvalio.scan.access.item.HouseLinkItem
import retrofit2.HttpException

class HouseManageActivity : BaseSwipeBackActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_house_manage
    }

    /**
     * The launching intent must carry this extra; the non-null cast fails on first use in initView
     * otherwise.
     */
    private val scenceDetail: ScenceDetail by lazy {
        intent.getSerializableExtra("scenceDetail") as ScenceDetail
    }

    /**
     * Defaults to false when the intent has no such extra, and is passed on to the list items.
     */
    private val isDirector: Boolean by lazy {
        intent.getBooleanExtra("isDirector", false)
    }

    /**
     * Set only by the refresh listener and cleared by either request outcome, so overlapping pulls
     * start no extra request.
     */
    private var loading = false

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.appBarLayout)
            .setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = getString(R.string.mine_house_text)
        // Scene types "3" and "4" both switch the title to the office text; any other type keeps
        // the house text.
        if (scenceDetail.type == "3") {
            findViewById<MarqueeTextView>(R.id.toolBarTitle).text = getString(R.string.mine_office_text)
        } else if (scenceDetail.type == "4"){
            findViewById<MarqueeTextView>(R.id.toolBarTitle).text = getString(R.string.mine_office_text)
        }
        initToolbar(findViewById(R.id.toolBar))
        requestHouseLinks()
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setHeaderView(RefreshLayoutHeader(this))
        findViewById<PullRefreshLayout>(R.id.pull_refresh).setOnRefreshListener(object :
            PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (!loading) {
                    loading = true
                    requestHouseLinks()
                }
            }
        })
        findViewById<RecyclerView>(R.id.mine_house_list).layoutManager =
            LinearLayoutManager(this@HouseManageActivity)
    }

    private fun requestHouseLinks() {
        CoroutineLauncher.launch(this) {
            try {
                val resp =
                    MemberApi.getHouseLinks(scenceDetail.id)
                // The refresh is finished and the flag cleared before the response is checked, so
                // a non-200 reply also ends the refresh.
                findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
                loading = false
                val links = resp.data
                // For example, code 200 with an empty list still shows the empty view.
                if (resp.code == 200 && links != null && links.isNotEmpty()) {
                    findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.mine_house_list).bind {
                        HouseLinkItem.create(scenceDetail, this@HouseManageActivity, isDirector)
                        // One HouseLinkItem per returned link, in response order.
                        addAll(links.map { HouseLinkItem(it) })
                    }

                } else {
                    findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE
                }
            } catch (ex: Exception) {
                findViewById<PullRefreshLayout>(R.id.pull_refresh).finishRefresh()
                loading = false
                // Any failure shows the empty view, as an empty reply does.
                findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.VISIBLE
                // Both branches hand the exception to ErrorHandler.handle with this activity.
                when (ex) {
                    is HttpException -> {
                        ErrorHandler.handle(this@HouseManageActivity, ex)
                    }
                    else -> {
                        ErrorHandler.handle(this@HouseManageActivity, ex)
                    }
                }
            }
        }
    }
}
