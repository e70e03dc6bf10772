/*
 * Builds a FeedManager on each create call, using the subclass's request and the refresher as it
 * stands at that moment. It remembers the newest source so reload can invalidate it, which makes
 * the pager call create again.
 */
package app.zentevan.livme.data

import androidx.paging.DataSource
import app.zentevan.livme.Game
import retrofit2.Call

abstract class FeedManagerFactory : DataSource.Factory<Int, String>() {

    abstract fun loadApiCall(page: Int): Call<List<Game>>

    var refresher: (s: Boolean)->Unit = {}

    private var current: DataSource<Int, String>? = null

    fun reload() {
        current?.invalidate()
    }

    override fun create(): DataSource<Int, String> {
        current = FeedManager(refresher, {page: Int -> loadApiCall(page)})
        return current!!
    }

}
