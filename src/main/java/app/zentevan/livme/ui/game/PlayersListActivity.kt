/*
 * Shows a game's players as a list of user rows. The screen reads the Game passed to it, turns its
 * players into uuid strings and gives them to the adapter. For each row the adapter asks
 * AnotherUserManager for that uuid's live user and binds it at once if it is present. Otherwise
 * the row shows a loading state, and the adapter observes and reloads the user.
 */
package app.zentevan.livme.ui.game

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.zentevan.livme.Game
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.data.AnotherUserManager
import app.zentevan.livme.onThrottledClick
import app.zentevan.livme.ui.BasicActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop

import kotlinx.android.synthetic.main.activity_players.*
import kotlinx.android.synthetic.main.item_like.view.*

class PlayersListActivity @JvmOverloads constructor(private val layId: Int = R.layout.activity_players): BasicActivity() {
    // The layout defaults to activity_players unless another id is passed to the constructor.
    override fun getLayId(): Int = layId
    lateinit var game: Game
    override fun onInit() {
        // The !! throws if the screen is opened without a Game object in its extras.
        game = extraObj<Game>()!!
        rvUsers.run {
            layoutManager = LinearLayoutManager(this@PlayersListActivity)
            // A null players list gives an empty list, so the screen shows zero rows and nothing
            // is loaded.
            adapter = LikesAdapter(this@PlayersListActivity, game.players?.map { it.uuid } ?: emptyList())
        }
    }

    // Each entry of data is one player uuid and one row; lifecycleOwner scopes the observers added
    // in onBindViewHolder.
    class LikesAdapter(var lifecycleOwner: LifecycleOwner, var data: List<String> = ArrayList()
    ) : RecyclerView.Adapter<LikesAdapter.VH>() {
        inner class VH(view: View): RecyclerView.ViewHolder(view) {
            /**
             * Both branches set the same pair of views, so a recycled row never shows the loading
             * view and the content together.
             */
            fun bind(user: User?) {
                if (user != null) {
                    itemView.run {
                        loading.visibility = View.GONE
                        content.visibility = View.VISIBLE
                        Glide.with(ivUserAvatar).load(user.avatar()).placeholder(R.drawable.avatar_placeholder).error(
                            R.drawable.avatar_placeholder)
                            .transform(CircleCrop())
                            .into(ivUserAvatar)
                        // A null nickname still overwrites the text, so a recycled row never keeps
                        // the previous user's name.
                        tvUserNick.text = user.nickname ?: ""
                        // For example, a raiting of 5 shows as "5 " followed by the leevel string.
                        tvUserRating.text = user.raiting.toString() + " " + context.getString(R.string.leevel)
                        onThrottledClick {
                            NavigationUtils.openUser(it, user)
                        }
                    }
                } else {
                    itemView.run {
                        loading.visibility = View.VISIBLE
                        content.visibility = View.GONE
                    }
                }
            }
        }

        override fun getItemCount() = data.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            // The manager is looked up with the uuid string for this row.
            val liveUser = AnotherUserManager.getLiveUser(data[position])
            holder.bind(liveUser.value)
            // User not cached yet: show the placeholder until it is loaded
            if(liveUser.value == null) {
                // Only uncached users get an observer; it rebinds this holder when the user
                // arrives, unless the holder has been recycled to another position by then. The
                // observer stays attached for the life of lifecycleOwner.
                liveUser.observe(lifecycleOwner, Observer {
                    if (holder.adapterPosition == position) holder.bind(it)
                })
                // The observer registered above receives the reloaded user.
                liveUser.reload()
            }
        }
        /**
         * Inflating with attachToRoot false takes layout params from the parent and leaves
         * attaching to RecyclerView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_like, parent, false))
    }
}
