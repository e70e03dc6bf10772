/*
 * Lists the users who liked a game, with one row for each uuid in game.likes of the Game passed in
 * the launch extras. Each row reads that user from AnotherUserManager's live data. A user already
 * loaded is bound at once; otherwise the row shows a shimmer placeholder until a reload delivers
 * the user. Tapping a filled row opens that user through NavigationUtils.
 */
package app.zentevan.livme.ui.game

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.Game
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.data.AnotherUserManager
import app.zentevan.livme.onThrottledClick
import app.zentevan.livme.ui.BasicActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.facebook.shimmer.ShimmerFrameLayout
import kotlinx.android.synthetic.main.activity_likes.*

class LikesListActivity(private val layId: Int = R.layout.activity_likes) : BasicActivity() {

    override fun getLayId(): Int {
        return layId
    }

    lateinit var game: Game
    override fun onInit() {
        // The Game extra must be present; if it is missing, the non-null assertion throws during
        // init.
        game = extraObj<Game>()!!
        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.adapter = LikesAdapter(this, game.likes)
    }

    // lifecycleOwner is the activity, so every row observer lives until the activity is destroyed,
    // not just while the row is on screen.
    class LikesAdapter(var lifecycleOwner: LifecycleOwner, var data: List<String> = ArrayList()) : RecyclerView.Adapter<LikesAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_like, parent, false))
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            var uuid = data[position]
            // The live user is bound right away even when empty, which shows the shimmer. An
            // observer and a reload are added only when no value is cached yet.
            val user = AnotherUserManager.getLiveUser(uuid)
            holder.bind(user.value)
            if (user.value == null) {
                // Observes with the activity's lifecycle, not the row's; a holder recycled to
                // another position meanwhile is not rebound with this one's user.
                user.observe(lifecycleOwner, Observer {
                    if (holder.adapterPosition == position) holder.bind(it)

                })
                user.reload()
            }
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * A null user shows the loading shimmer and hides the content. A loaded user fills the
             * avatar, nickname (empty if null) and rating text.
             */
            fun bind(user: User?) {
                if (user != null) {
                    itemView.findViewById<ShimmerFrameLayout>(R.id.loading).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
                    Glide.with(itemView.findViewById<ImageView>(R.id.ivUserAvatar))
                        .load(user.avatar())
                        .placeholder(R.drawable.avatar_placeholder)
                        .error(R.drawable.avatar_placeholder)
                        .transform(CircleCrop())
                        .into(itemView.findViewById<ImageView>(R.id.ivUserAvatar))

                    itemView.findViewById<TextView>(R.id.tvUserNick).text = user.nickname ?: ""
                    itemView.findViewById<TextView>(R.id.tvUserRating).text = "${user.raiting} уровень"
                    // The click handler is set again on each bind, so a recycled row opens the
                    // user it shows now.
                    itemView.onThrottledClick { NavigationUtils.openUser(it, user) }
                } else {
                    itemView.findViewById<ShimmerFrameLayout>(R.id.loading).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.content).visibility = View.GONE
                }
            }
        }
    }
}
