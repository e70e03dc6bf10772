/*
 * Shows a paged two-column grid of games in which each cell is redrawn when its game's live data
 * changes. onInit installs the grid and adapter and then calls setupFeeder, which connects the
 * subclass's factory: its refresher drives the pull-to-refresh spinner and its paged list of game
 * ids is submitted to the adapter. Pulling to refresh calls the factory's reload. The adapter
 * looks up each id through GamesManager.getById and binds a cell only once that game has a value.
 * The label lblEmpty is shown or hidden by the adapter through onEmpty.
 */
package app.zentevan.livme.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.zentevan.livme.Game
import app.zentevan.livme.GameStatus
import app.zentevan.livme.GameType
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.onThrottledClick
import app.zentevan.livme.data.FeedManagerFactory
import app.zentevan.livme.data.GamesManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop

/**
 * The layout passed in must contain rvGames and lblEmpty, because both are looked up through
 * requireView without null checks; srl is reached only through safe calls.
 */
abstract class FeedGameFragment(private val layId: Int = R.layout.fragment_active_game_feed) : BasicFragment() {

    override fun getLayId() = layId


    /**
     * The factory must already be set when this runs, because both setupFeeder and the refresh
     * listener dereference it with !!.
     */
    override fun onInit() {
        val rvGames = requireView().findViewById<RecyclerView>(R.id.rvGames)
        rvGames.layoutManager = GridLayoutManager(activity, 2)
        // The adapter copies showAuthor and showInvite at this point, so changing those properties
        // later does not affect the adapter already created.
        rvGames.adapter = GridGamesAdapter(this, showAuthor, showInvite, ::onEmpty)

        // This call comes after the adapter is assigned because the list observer casts
        // rvGames.adapter to GridGamesAdapter, and that cast would fail on a null adapter.
        setupFeeder()

        val layout = requireView().findViewById<SwipeRefreshLayout>(R.id.srl)
        layout?.setOnRefreshListener { factory!!.reload() }

    }

    /**
     * The adapter calls this when its list changes and again, with false, on every bind.
     */
    private fun onEmpty(empty: Boolean) {
        if (empty) {
            requireView().findViewById<TextView>(R.id.lblEmpty).visibility = View.VISIBLE
        }

        else {
            requireView().findViewById<TextView>(R.id.lblEmpty).visibility = View.GONE
        }
    }

    fun setupFeeder() {
        // The refresher looks up the view with a safe call, so a refresh state reported after the
        // view is gone is dropped.
        factory!!.refresher = { b ->
            val layout = view?.findViewById<SwipeRefreshLayout>(R.id.srl)
            layout?.isRefreshing = b
        }

        // build the paged list and hand every new page to the adapter
        Utils.Paged.build(factory!!)
            .observe(this, Observer { list ->
                val view =  requireView().findViewById<RecyclerView>(R.id.rvGames)
                // The cast relies on onInit having set a GridGamesAdapter before any page is
                // delivered.
                val adapter = view.adapter as GridGamesAdapter
                adapter.submitList(list)
            })
    }

    /**
     * Subclasses supply the data source and the two flags that choose which cell controls are
     * shown.
     */
    abstract var factory: FeedManagerFactory?
    abstract var showAuthor: Boolean
    abstract var showInvite: Boolean

    /**
     * The items are game id strings, not games. lifecycleOwner bounds every observer the adapter
     * attaches to a game.
     */
    class GridGamesAdapter(var lifecycleOwner: LifecycleOwner,
                           var showAuthor: Boolean,
                           var showInvite: Boolean,
                           var onEmpty : (Boolean) -> Unit)
        : PagedListAdapter<String, GridGamesAdapter.VH>(Utils.defaultStringDU) {

        override fun onCurrentListChanged(currentList: PagedList<String>?) {
            super.onCurrentListChanged(currentList)
            // A null list is treated as empty, so lblEmpty becomes visible.
            onEmpty((currentList ?: emptyList()).isEmpty())
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_game_grid_, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            onEmpty(false)
            val item = getItem(position)!!
            // The id is resolved to live data for the game, which may have no value yet.
            val liveGame = GamesManager.getById(item)
            // Each bind adds an observer tied to the fragment's lifecycle and removes the one that
            // followed the holder's last game, so a game redraws only the position where its
            // holder stands now.
            holder.observed?.let { (live, observer) -> live.removeObserver(observer) }
            val observer = Observer<Game> {
                try {
                    // The call can throw if it runs during a layout pass, which is why errors are
                    // swallowed.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) notifyItemChanged(holder.adapterPosition)
                } catch (e: Exception) {
                }
            }
            // The observer is tied to lifecycleOwner, so it is also removed when that lifecycle
            // ends, even if the holder is never bound again.
            liveGame.observe(lifecycleOwner, observer)
            // The pair is stored so that the next bind of this holder can detach exactly this
            // observer.
            holder.observed = liveGame to observer

            // Until the game has loaded, nothing is bound and the holder is hidden, so it shows and
            // opens nothing of its last game; the observer above rebinds once a value arrives.
            holder.itemView.visibility = if (liveGame.value == null) View.INVISIBLE else View.VISIBLE
            liveGame.value?.let {
                holder.bind(it)
            }
        }

        /**
         * VH is inner so that bind can read the adapter's showAuthor and showInvite flags and call
         * its private getGameStatus.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Holds the game and observer from the holder's last bind; it is null until the first
             * bind.
             */
            var observed: Pair<LiveData<Game>, Observer<Game>>? = null

            /**
             * Holders are recycled, so every view whose state differs between games is set in both
             * directions on each bind.
             */
            fun bind(game: Game) {

                // usable width of the two-column grid
                val sw = Utils.screenWidth(itemView.context)
                val space = Utils.dpToPx(itemView.context, 30)
                // Worked example: on a 1080 px screen where dpToPx returns 90 for 30 dp, w is 990
                // and each cell's image comes out at 495 px square.
                val w = (sw - space)

                val ivUserAvatar = itemView.findViewById<ImageView>(R.id.ivUserAvatar)
                Glide.with(ivUserAvatar)
                        .load(game.author?.avatar())
                        .placeholder(R.drawable.avatar_placeholder)
                        .error(R.drawable.avatar_placeholder)
                        .transform(CircleCrop())
                        .into(ivUserAvatar)
                // Opening the author, like the avatar and nickname above, tolerates a null author.
                ivUserAvatar.onThrottledClick { game.author?.let { author -> NavigationUtils.openUser(it, author) } }

                // The author row's click does the same as the avatar's click.
                itemView.findViewById<LinearLayout>(R.id.btnUser).onThrottledClick { game.author?.let { author -> NavigationUtils.openUser(it, author) } }

                // The icon follows the status enum, whereas the text label below is driven by the
                // phase string.
                itemView.findViewById<ImageView>(R.id.ivThunder).visibility = if (game.status() == GameStatus.VOTING) View.VISIBLE else View.GONE

                // Media games load their image into ivMedia and hide the header text. Other game
                // types show the header text, falling back to an empty string, and use the game's
                // placeholder drawable as the image.
                if (game.type() == GameType.MEDIA) {
                    Glide.with(itemView)
                            .load(game.image())
                            .placeholder(android.R.color.transparent)
                            .transform(CenterCrop())
                            .into(itemView.findViewById<ImageView>(R.id.ivMedia))

                    itemView.findViewById<TextView>(R.id.lblGame).visibility = View.GONE
                } else {
                    val v = itemView.findViewById<TextView>(R.id.lblGame)
                    v.visibility = View.VISIBLE
                    v.text = game.header ?: ""

                    itemView.findViewById<ImageView>(R.id.ivMedia).setImageResource(game.placeholder())
                }

                // square cell: half of the usable width
                itemView.findViewById<ImageView>(R.id.ivMedia).let {
                    val p = it.layoutParams
                    p.width = (w.toFloat() / 2f).toInt()
                    p.height = (w.toFloat() / 2f).toInt()
                    it.layoutParams = p
                }

                // The send and invite buttons are shown or hidden together.
                if (!showInvite) {
                    itemView.findViewById<ImageView>(R.id.btnInvite).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.btnSend).visibility = View.GONE
                } else {
                    itemView.findViewById<ImageView>(R.id.btnSend).also {
                        it.visibility = View.VISIBLE
                        it.onThrottledClick { NavigationUtils.shareGame(it, game) }
                    }
                    itemView.findViewById<ImageView>(R.id.btnInvite).also {
                        it.visibility = View.VISIBLE
                        it.onThrottledClick { NavigationUtils.openInvite(it, game) }
                    }


                }

                if (!showAuthor) {
                    itemView.findViewById<LinearLayout>(R.id.containerAuthor).visibility = View.GONE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.containerAuthor).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvUserNick).text = game.author?.nickname
                            ?: ""
                    // With no author, the rating shows as 0, followed by the level string.
                    itemView.findViewById<TextView>(R.id.tvUserRating).text = "${game.author?.raiting
                            ?: 0} ${itemView.context.getString(R.string.leevel)}"
                }

                // The label is always made visible; getGameStatus may still leave its text empty.
                itemView.findViewById<TextView>(R.id.lblStatus).let {
                    it.visibility = View.VISIBLE
                    getGameStatus(game, it)
                }

                // Only the media image opens the game; the other controls in the cell lead
                // elsewhere.
                itemView.findViewById<ImageView>(R.id.ivMedia).onThrottledClick { NavigationUtils.openGame(it, game) }

            }


        }

        /**
         * Phases outside these four show no status, so a recycled view carries none over from
         * another game.
         */
        private fun getGameStatus(game: Game, tv: TextView) {
            // The phase is matched as an exact, case-sensitive string. For "finish", the result
            // text is shown only to players; everyone else gets empty text.
            when (game.phase) {
                "recruit" -> tv.text = tv.context.getString(R.string.status_recruit)
                "start" -> tv.text = tv.context.getString(R.string.status_start)
                "voting" -> tv.text = tv.context.getString(R.string.status_vote)
                "finish" -> {
                    if (game.amIPlayer())
                        tv.text = tv.context.getString(R.string.status_result)
                    else
                        tv.text = ""
                }
                else -> tv.text = ""
            }
        }
    }
}
