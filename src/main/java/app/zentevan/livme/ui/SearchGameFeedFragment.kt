/*
 * Shows a paged feed of games with search, a new/playing filter toggle, pull-to-refresh and
 * per-row actions. The fragment drives GamesManager.MainFeedManagerFactory: it sets the factory's
 * query, type and refresher, then calls reload(). Each list the factory produces goes to
 * GamesAdapter. The adapter holds only game ids; each row looks up the game's live data, stays
 * hidden until it loads, and rebinds itself when it changes. Row events come back to the fragment
 * through the three callbacks passed to the adapter, which show the empty label, open the search
 * panel with a tag, or handle the options overlay.
 */
package app.zentevan.livme.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.Game
import app.zentevan.livme.GameFilter
import app.zentevan.livme.GameStatus
import app.zentevan.livme.GameType
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.GamesManager
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.onThrottledClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_game_feed.view.*
import kotlinx.android.synthetic.main.item_game_feed.view.*

class SearchGameFeedFragment(private val layId: Int = R.layout.fragment_game_feed)
    : BasicFragment() {
    // The layout id comes from the constructor and defaults to the game feed layout, so any layout
    // passed in must contain every view this code looks up.
    override fun getLayId(): Int = layId
    override fun onInit() {
        initViews()
        // A null value counts as no unread notifications and hides the dot.
        NotificationsManager.unreadNotificationLive.observe(this) {
            if (it == true) {
                requireView().ivUnreadNotification.visibility = View.VISIBLE
            } else {
                requireView().ivUnreadNotification.visibility = View.GONE
            }
        }
    }

    // When the search panel is open, one back press only closes it and returns false; with the
    // panel closed it returns true.
    override fun onBackPressed(): Boolean {
        if (filterShown) {
            closeFilter()
            return false
        }
        return true
    }

    // Tracks whether the search panel is open; only openFilter and closeFilter change it, while
    // the search button and back press read it.
    private var filterShown = false


    private fun initViews() {
        requireView().rvGames.layoutManager = LinearLayoutManager(activity)
        // The fragment is the lifecycle owner for every per-game observer the adapter adds, so
        // those subscriptions end with it.
        requireView().rvGames.adapter = GamesAdapter(lifecycleOwner = this,
            onGameOptions = { game, action, view ->
                onGameOptions(game, action, view)
            },
            onSearchTag = {
                onSearchTag(it)
            },
            onEmpty = {
                onEmpty(it)
            }
        )
        // The factory keeps one refresher callback, replaced on each init; it reads view with a
        // safe call, so a report arriving after the view is gone changes nothing.
        GamesManager.MainFeedManagerFactory.refresher =
            {
                view?.srl?.isRefreshing = it
            }

        // Each new paged list from the factory replaces the adapter's list, which is how reload()
        // after a query, filter or refresh reaches the screen.
        Utils.Paged.build(GamesManager.MainFeedManagerFactory)
            .observe(this) {
                (requireView().rvGames.adapter as GamesAdapter).submitList(it)
            }

        requireView().srl.setOnRefreshListener {
            GamesManager.MainFeedManagerFactory.reload()
        }
        // Clearing the field fires the text watcher, which reloads only if a query was set.
        requireView().btnSearchClose.onThrottledClick {
            requireView().etSearch.setText("")
            Utils.hideKeyboardFrom(requireView().etSearch)
        }

        // The search button toggles the panel, and its selected state mirrors filterShown.
        requireView().btnSearch.onThrottledClick {
            if (!filterShown) {
                openFilter()
            } else {
                closeFilter()
            }
        }

        requireView().btnRatin.onThrottledClick {
            NavigationUtils.openRating(it)
        }
        // Only the checked state matters; the feed switches type and reloads on each change.
        requireView().cbFilter.setOnCheckedChangeListener {
                buttonView, isChecked ->
            onFilterChanged(isChecked)
        }
        requireView().btnCamera.onThrottledClick {
            NavigationUtils.openCamera(it)
        }
        requireView().btnNotifications.onThrottledClick {
            NavigationUtils.openNotifications(it)
        }
        // Comparing with the stored query first means setting the same text, such as clearing an
        // already empty field, does not reload the feed.
        requireView().etSearch.addTextChangedListener(
            Utils.ThrottledTextWatcher {
                if (it != GamesManager.MainFeedManagerFactory.query) {
                    GamesManager.MainFeedManagerFactory.query = it
                    GamesManager.MainFeedManagerFactory.reload()
                }
            }

        )
    }

    // Called by the adapter both when a list arrives and on each row bind, so any bound row hides
    // the label.
    private fun onEmpty(empty: Boolean) {
        if (empty) {
            requireView().lblEmpty.visibility = View.VISIBLE
        } else {
            requireView().lblEmpty.visibility = View.GONE
        }

    }

    // Opening the panel first makes the tag visible in the search field; the text change then runs
    // the search through the watcher, and the cursor goes to the end of the tag.
    private fun onSearchTag(it: String) {
        openFilter()
        requireView().etSearch.setText(it)
        requireView().etSearch.setSelection(it.length)
    }

    // Action "show" makes the optionFake layer visible, so a tap on it closes the row's options.
    // "send", "social" and "complain" first close the options and then pass the game on. Any other
    // string does nothing.
    private fun onGameOptions(
        game: Game,
        action: String,
        view: View
    ) {
        if (action == "show") {
            requireView().optionFake.visibility = View.VISIBLE
            requireView().optionFake.setOnClickListener {
                closeOptions(view, game)
            }
        }
        if (action == "send") {
            closeOptions(view, game)
            onSendGame(game)
        }
        if (action == "social") {
            closeOptions(view, game)
            onSendSocial(game)
        }
        if (action == "complain") {
            closeOptions(view, game)
            onComplain(game)
        }
    }

    // Hides the row's options container together with the optionFake layer; the game argument is
    // not used.
    private fun closeOptions(view: View, game: Game) {
        view.containerOptions.visibility = View.GONE
        requireView().optionFake.visibility = View.GONE
    }

    private fun onSendSocial(game: Game) {

    }


    private fun onSendGame(game: Game) {


    }

    private fun onComplain(game: Game) {

    }

    // Checked selects GameFilter.new_ and unchecked selects GameFilter.play; each change reloads
    // the feed with the current query kept.
    private fun onFilterChanged(isChecked: Boolean) {
        if (isChecked) {
            GamesManager.MainFeedManagerFactory.type = GameFilter.new_
        } else {
            GamesManager.MainFeedManagerFactory.type = GameFilter.play
        }
        GamesManager.MainFeedManagerFactory.reload()


    }

    // Leaves the search text as it is, unlike closeFilter.
    private fun openFilter() {
        requireView().btnSearch.isSelected = true
        requireView().containerSearch.visibility = View.VISIBLE
        filterShown = true
    }

    // Closing also empties the search text, which drops any active query and reloads through the
    // watcher, and then hides the keyboard.
    private fun closeFilter() {
        requireView().btnSearch.isSelected = false
        requireView().containerSearch.visibility = View.GONE
        filterShown = false
        requireView().etSearch.setText("")
        Utils.hideKeyboardFrom(requireView().etSearch)
    }


    // Items are game id strings compared with Utils.defaultStringDU; each row fetches the game
    // itself from GamesManager.
    class GamesAdapter(
        var lifecycleOwner: LifecycleOwner,
        var onGameOptions: (game: Game, action: String, view: View) -> Unit,
        var onSearchTag: (tag: String) -> Unit,
        var onEmpty: (empty: Boolean) -> Unit
    ) :
        PagedListAdapter<String, GamesAdapter.VH>(Utils.defaultStringDU) {


        /**
         * Every new or changed list reports whether it is empty; a row that binds clears the flag
         * too.
         */
        override fun onCurrentListChanged(currentList: PagedList<String>?) {
            super.onCurrentListChanged(currentList)
            // A null list counts as empty.
            onEmpty(currentList.isNullOrEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_game_feed, parent, false)
            )
        }


        override fun onBindViewHolder(holder: VH, position: Int) {
            onEmpty(false)
            // The item is assumed present; a null id, such as a paged placeholder gives, throws
            // here.
            val gameId = getItem(position)!!
            val gameLive = GamesManager.getById(gameId)
            // Each bind subscribes to the game's live data so that a later update rebinds the row
            // where this holder stands through notifyItemChanged; the holder's last game is no
            // longer followed. Exceptions from that call are dropped on purpose.
            holder.observed?.let { (live, observer) -> live.removeObserver(observer) }
            // A holder that is detached or whose item was removed reports NO_POSITION, which is
            // not a valid index for notifyItemChanged, so such updates are skipped.
            val observer = Observer<Game> {
                try {
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) notifyItemChanged(holder.adapterPosition)
                } catch (ex: Exception) {
                }
            }
            gameLive.observe(lifecycleOwner, observer)
            holder.observed = gameLive to observer
            // The row is bound only once the game is loaded. Until then the holder is hidden, so it
            // shows and opens nothing of the game it showed before.
            holder.itemView.visibility = if (gameLive.value == null) View.INVISIBLE else View.VISIBLE
            gameLive.value?.let {
                holder.bind(it)
            }

        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Holds the live data and observer this holder currently follows, so the next bind can
             * unsubscribe before following another game.
             */
            var observed: Pair<LiveData<Game>, Observer<Game>>? = null

            fun bind(game: Game) {
                // Media is square, full screen width less 30dp; on a 360dp-wide screen that is
                // 330dp per side.
                val size = (Utils.screenWidth(itemView.context) - Utils.dpToPx(itemView.context, 30))
                Glide.with(itemView.ivUserAvatar)
                    .load(game.author?.avatar())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .transform(CircleCrop())
                    .into(itemView.ivUserAvatar)
                itemView.ivUserAvatar.onThrottledClick {
                    // Tapping the avatar or the user button opens nothing for a game without author.
                    game.author?.let { author -> NavigationUtils.openUser(it, author) }
                }
                itemView.btnUser.onThrottledClick {
                    game.author?.let { author -> NavigationUtils.openUser(it, author) }
                }
                // Rows are recycled, so the header label is reset here and shown again only for
                // non-media games.
                itemView.lblGame.visibility = View.GONE
                if (game.type() == GameType.MEDIA) {
                    Glide.with(itemView)
                        .load(game.image())
                        .transform(CenterCrop())
                        .into(itemView.ivMedia)
                } else {
                    // If setting the header fails, the placeholder image is still loaded.
                    try {
                        itemView.lblGame.visibility = View.VISIBLE
                        itemView.lblGame.setText(game.header ?: "")
                        Glide.with(itemView)
                            .load(game.placeholder())
                            .into(itemView.ivMedia)
                    } catch (ex: Exception) {
                        Glide.with(itemView)
                            .load(game.placeholder())
                            .into(itemView.ivMedia)
                    }
                }
                itemView.ivMedia.layoutParams.width = size.toInt()
                itemView.ivMedia.layoutParams.height = size.toInt()
                itemView.tvUserNick.text = game.author?.nickname ?: ""
                // Shows the author's rating followed by a localized word, with 0 when there is no
                // author or rating.
                itemView.tvUserRating.text = "${game.author?.raiting ?: 0} ${itemView.context.getString(R.string.leevel)}"
                // Setting the same params back makes the view request a new layout, so the width
                // and height changed above take effect.
                itemView.ivMedia.layoutParams = itemView.ivMedia.layoutParams
                getGameStatus(game, itemView.tvStatus)
                itemView.tvType.text = getGameBtn(itemView.context, game)
                itemView.tvTag.visibility = View.VISIBLE

                // Clears the avatars from this recycled holder's previous bind before adding the
                // current players.
                itemView.containerPlayersAvatars.removeAllViews()
                // A null player list is treated as empty, so getPlayers and fillPlayers run only
                // when the game has at least one player.
                if ((game.players ?: emptyList()).isEmpty()) {
                    itemView.playersContainer.visibility = View.GONE
                } else {
                    itemView.playersContainer.visibility = View.VISIBLE
                    itemView.players.text = getPlayers(game)
                    fillPlayers(game, containerPlayersAvatars = itemView.containerPlayersAvatars)
                }
                // Listeners are set on every bind so each captures the game now shown, not the one
                // the holder showed before.
                itemView.btnShare.onThrottledClick {
                    NavigationUtils.shareGame(it, game)
                }
                itemView.btnInvite.onThrottledClick {
                    NavigationUtils.openInvite(it, game)
                }
                itemView.tvTag.text = game.tag

                itemView.tvTag.setOnHashtagClickListener { _, hashtag ->
                    onSearchTag(hashtag.toString())
                }
                itemView.btnGameOptions.setOnClickListener {
                }
                itemView.goSend.setOnClickListener {
                    onGameOptions(game, "send", itemView)
                }
                itemView.goSendSocial.setOnClickListener {
                    onGameOptions(game, "social", itemView)
                }
                itemView.goComplain.setOnClickListener {
                    onGameOptions(game, "complain", itemView)
                }
                itemView.btnLike.setOnClickListener {
                    likeGame(itemView.btnLike, game)
                }
                // likeGame does not change the icon itself; the new state shows only when the row
                // is bound again.
                if (game.isLiked()) {
                    itemView.btnLike.setImageResource(R.drawable.ic_like_1)
                } else {
                    itemView.btnLike.setImageResource(R.drawable.ic_dislike_1)
                }

                itemView.playersContainer.onThrottledClick {
                    NavigationUtils.openGamePlayers(it, game)
                }
                itemView.ivMedia.onThrottledClick {
                    NavigationUtils.openGame(it, game)
                }
                itemView.tvType.onThrottledClick {
                    NavigationUtils.openGame(it, game)
                }
            }

        }

        /**
         * Avatars are 15dp and each is offset 10dp further than the one before, so neighbours
         * overlap by 5dp; the third player starts at 20dp.
         */
        private fun fillPlayers(
            game: Game,
            containerPlayersAvatars: FrameLayout
        ) {
            val itemSize = Utils.dpToPx(containerPlayersAvatars.context, 15).toInt()
            val margin = Utils.dpToPx(containerPlayersAvatars.context, 10).toInt()
            game.players?.forEachIndexed { index, it ->

                val view = ImageView(containerPlayersAvatars.context)
                val lp = FrameLayout.LayoutParams(itemSize, itemSize)
                lp.setMargins(index * margin, 0, 0, 0)
                view.layoutParams = lp
                Glide.with(view)
                    .load(it.avatar())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .transform(CircleCrop())
                    .into(view)
                containerPlayersAvatars.addView(view)
            }

        }

        /**
         * Lists up to three nicknames joined by ", " and counts the rest. For five players A to E,
         * the loop builds "A, B, C, ", the trim drops the last two characters to give "A, B, C",
         * and 5 minus 3 appends " +2". The game needs at least one player, since the trim assumes
         * a separator was written.
         */
        private fun getPlayers(game: Game): CharSequence {
            var result = ""
            var size = 0
            (game.players ?: emptyList()).take(3).forEach {
                result = "$result${it.nickname}"
                result = "$result, "
                size += 1
            }
            result = result.substring(0, result.length - 2)
            val restPlayers = game.players!!.size - size
            if (restPlayers > 0) {
                result = "$result +${restPlayers}"
            }
            return result
        }

        private fun getGameStatus(
            game: Game,
            tv: TextView
        ) {
            // Phases not listed here show no status. For "finish", the text appears only when the
            // current user took part.
            when (game.phase) {
                "finish" -> {
                    if (game.amIPlayer()) {
                        tv.text = tv.context.getString(R.string.status_result)
                    } else {
                        tv.text = ""
                    }
                }
                "voting" -> {
                    tv.text = tv.context.getString(R.string.status_vote)
                }
                "start" -> {
                    tv.text = tv.context.getString(R.string.status_start)
                }
                "recruit" -> {
                    tv.text = tv.context.getString(R.string.status_recruit)
                }
                else -> tv.text = ""
            }
        }

        /**
         * A user who is not signed in gets a notice and no request is made. Otherwise the game is
         * liked or unliked, depending on its current state, through the game's live data from
         * GamesManager. A failure shows its error message, or an empty message when there is none.
         */
        fun likeGame(view: View, item: Game) {
            if (AuthManager.isAuth()) {
                if (!item.isLiked()) {
                    GamesManager.getById(item.uuid).like { isSuccess, error ->
                        if (!isSuccess) {
                            Snackbar.make(view, error ?: "", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    GamesManager.getById(item.uuid).unlike { isSuccess, error ->
                        if (!isSuccess) {
                            Snackbar.make(view, error ?: "", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }

            } else {
                Snackbar.make(view, view.context.getString(R.string.need_auth), Snackbar.LENGTH_SHORT)
                    .show()
            }

        }


        /**
         * The current user's own game always shows the my-game label, whatever its status. The
         * when is an expression over GameStatus with no else branch, so a new status value needs
         * its own branch here.
         */
        private fun getGameBtn(context: Context, game: Game): String {
            if (game.author?.uuid == AuthManager.userId) {
                return context.getString(R.string.my_game)
            }
            return when (game.status()) {

                GameStatus.FREEZED -> {
                    context.getString(R.string.lbl_wait)
                }
                GameStatus.ANSWER -> {
                    context.getString(R.string.lbl_play)
                }
                GameStatus.ANSWERED, GameStatus.VOTING, GameStatus.VOTED, GameStatus.RESULTS -> {
                    context.getString(R.string.lbl_already_in)
                }
                // GUEST and GUESSED share a label whose wording depends on whether the game is
                // media.
                GameStatus.GUEST, GameStatus.GUESSED -> {
                    if (game.type() == GameType.MEDIA) {
                        context.getString(R.string.lbl_guess)
                    } else {
                        context.getString(R.string.blbl_guess)
                    }
                }
            }
        }
    }

}
