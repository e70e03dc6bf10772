/*
 * Holds one GameManager per game uuid and a set of paged feed factories that list games from the
 * server. storeGame sends a game from any source into its shared per-game LiveData and passes the
 * game's author and players to AnotherUserManager. The feed factories differ only in the
 * GameFilter and arguments they give Rest.listGames. The current user's feeds are singletons,
 * while feeds for another user are built anew on each call.
 */
package app.zentevan.livme.data

import app.zentevan.livme.Game
import app.zentevan.livme.GameFilter
import app.zentevan.livme.Rest
import app.zentevan.livme.User
import retrofit2.Call

object GamesManager {
    /**
     * Entries are never removed, so every lookup of a uuid returns the same GameManager and its
     * observers.
     */
    private var gameStorage = HashMap<String, GameManager>()

    /**
     * Reloads the four singleton feeds; factories made for other users are not included.
     */
    fun reloadAllFeeds() {
        MainFeedManagerFactory.reload()
        ActiveFeedManagerFactory.reload()
        AuthorFeedManagerFactory.reload()
        HistoryFeedManagerFactory.reload()
    }

    /**
     * Returns a new factory on each call, so a caller must keep the instance to reuse its loaded
     * pages.
     */
    fun getAnotherUserAuthorFeedManagerFactory(userId: String): FeedManagerFactory {
        return object : FeedManagerFactory() {
            override fun loadApiCall(page: Int): Call<List<Game>> {
                return Rest.instance().listGames(
                    AuthManager.userId!!,
                    AuthManager.token!!,
                    page,
                    GameFilter.another_user_author,
                    userId
                )
            }
        }
    }

    fun getAnotherUserActiveFeedManagerFactory(userId: String): FeedManagerFactory {
        return object : FeedManagerFactory() {
            override fun loadApiCall(page: Int): Call<List<Game>> {
                return Rest.instance().listGames(
                    AuthManager.userId!!,
                    AuthManager.token!!,
                    page,
                    GameFilter.another_user,
                    userId
                )
            }
        }
    }

    /**
     * Games that arrive in feed pages also update anyone observing that game's detail.
     */
    fun storeGame(game: Game) {
        getById(game.uuid).store(game)
        if (game.author != null)
            AnotherUserManager.storeUser(game.author!!)
        // A null players list is treated as empty.
        AnotherUserManager.storeUsers(game.players ?: emptyList())
    }

    fun storeGames(games: List<Game>) {
        for (game in games)
            storeGame(game)
    }

    /**
     * Creates the manager on first request; the key is inserted just above, so the lookup below
     * finds it.
     */
    fun getById(uuid: String): GameManager {
        if (!gameStorage.containsKey(uuid)) {
            gameStorage[uuid] = GameManager(uuid)
        }

        return gameStorage[uuid] ?: throw NullPointerException()
    }


    /**
     * query and type are read at each page load, so changing them and then reloading changes the
     * results; the type starts as new_.
     */
    object MainFeedManagerFactory : FeedManagerFactory() {
        var query: String? = null
        var type: GameFilter = GameFilter.new_

        override fun loadApiCall(page: Int): Call<List<Game>> {
            // This is the only listGames call here that passes a sixth argument, query.
            return Rest.instance().listGames(
                AuthManager.userId,
                AuthManager.token,
                page,
                type,
                null,
                query
            )
        }
    }

    /**
     * Lists games with the author filter and no user id.
     */
    object AuthorFeedManagerFactory : FeedManagerFactory() {
        override fun loadApiCall(page: Int): Call<List<Game>> {
            return Rest.instance().listGames(
                AuthManager.userId,
                AuthManager.token,
                page,
                GameFilter.author,
                null
            )
        }
    }

    /**
     * Lists games with the active filter; GameManager reloads this feed after votes and
     * associations.
     */
    object ActiveFeedManagerFactory : FeedManagerFactory() {
        override fun loadApiCall(page: Int): Call<List<Game>> {
            return Rest.instance().listGames(
                AuthManager.userId,
                AuthManager.token,
                page,
                GameFilter.active,
                null
            )
        }
    }

    /**
     * Lists games with the history filter.
     */
    object HistoryFeedManagerFactory : FeedManagerFactory() {
        override fun loadApiCall(page: Int): Call<List<Game>> {
            return Rest.instance().listGames(
                AuthManager.userId,
                AuthManager.token,
                page,
                GameFilter.history,
                null
            )
        }
    }

}
