/*
 * Paging source that walks a games feed by page number. It stores each Game in GamesManager and
 * hands the pager only the games' uuid strings. refreshCallback gets true when the initial load
 * starts and false when any page request finishes, whether it succeeds or fails.
 */
package app.zentevan.livme.data

import androidx.paging.PageKeyedDataSource
import app.zentevan.livme.Game
import app.zentevan.livme.Rest
import retrofit2.Call

class FeedManager(var refreshCallback: (Boolean) -> Unit, var apiCall: (page: Int) -> Call<List<Game>>) : PageKeyedDataSource<Int, String>() {

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, String>) {
        refreshCallback(true)
        // Pages start at 1, and the previous key is null, so nothing is ever loaded before the
        // first page.
        load(1) { items, page ->
            callback.onResult(items, null, page)
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, String>) {
        load(params.key) {items, page ->
            callback.onResult(items, page)
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, String>) { }

    private fun load(page: Int, callback: (List<String>, Int) -> Unit) {
        apiCall(page).enqueue(object : Rest.BaseCallback<List<Game>>() {
            override fun onError(error: String?) {
                // On error an empty page is delivered with the next key still advanced. For
                // example, a failure on page 3 returns no items and key 4.
                callback(ArrayList(), page + 1)
                refreshCallback(false)
            }

            override fun onSuccess(data: List<Game>?) {
                super.onSuccess(data)
                GamesManager.storeGames(data ?: listOf())
                refreshCallback(false)
                callback((data ?: listOf()).map{it.uuid}, page + 1)
            }
        })
    }

}
