/*
 * Lets the user pick people for a game and sends them all one invite request. The "flag" extra
 * chooses the mode: invite mode lists friends from FriendsManager and offers a prefix search,
 * while notify mode lists the game's players, preselects those who have not voted and greys out
 * those who have. FriendsAdapter keeps the full list, the filtered list and the selected uuids,
 * and calls back after each selection change or list update. That callback is onChanged, which
 * enables the send button once anything is selected. Sending joins the selected uuids into one
 * string; on success a snackbar is shown and the screen closes.
 */
package app.zentevan.livme.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.Game
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.Rest
import app.zentevan.livme.User
import app.zentevan.livme.Utils
import app.zentevan.livme.data.AuthManager
import app.zentevan.livme.data.FriendsManager
import app.zentevan.livme.onThrottledClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.snackbar.Snackbar

class InviteFriendsActivity(private val layId: Int = R.layout.activity_invite_friends) : BasicActivity() {
    override fun getLayId(): Int = layId


    lateinit var game: Game
    var notifyPlayers = false
    override fun onInit() {

        // The game must arrive as a Serializable extra under "obj"; the cast throws if it is
        // missing.
        game = intent.getSerializableExtra("obj") as Game

        // A missing flag counts as false, which selects invite mode.
        notifyPlayers = intent.getBooleanExtra("flag", false)

        findViewById<RecyclerView>(R.id.rvFriends).apply {
            layoutManager = LinearLayoutManager(this@InviteFriendsActivity)
        }

        if (!notifyPlayers) {
            findViewById<FrameLayout>(R.id.containerSearch).visibility = View.VISIBLE
            findViewById<TextView>(R.id.ttl).apply {
                setText(R.string.ttl_invite_friends)
            }

            findViewById<RecyclerView>(R.id.rvFriends).apply {
                adapter = FriendsAdapter({ onChanged() }, null)
            }
            // Each change to the friends list replaces the adapter's data. selectedIds is never
            // cleared, so checked friends stay selected across refreshes.
            FriendsManager.friendsLive.observe(this) { friends ->
                (findViewById<RecyclerView>(R.id.rvFriends).adapter as FriendsAdapter).update(friends)
            }
            // The line after load() shows whatever list friendsLive already holds; a null value
            // counts as empty.
            FriendsManager.load()
            (findViewById<RecyclerView>(R.id.rvFriends).adapter as FriendsAdapter).update(FriendsManager.friendsLive.value ?: emptyList())

        } else {
            findViewById<TextView>(R.id.ttl).apply {
                setText(R.string.ttl_notify_players)
            }
            findViewById<FrameLayout>(R.id.containerSearch).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvFriends).apply {
                // Voters become the disabled set. Every vote must carry a user_uuid, or the !!
                // throws.
                adapter = FriendsAdapter(
                    { onChanged() },
                    disabled = HashSet(game.votes.map { it.user_uuid!! })
                )
            }
            (findViewById<RecyclerView>(R.id.rvFriends).adapter as FriendsAdapter).update(
                game.players ?: emptyList()
            )

        }



        findViewById<TextView>(R.id.btnSend).onThrottledClick { inviteSelectedFriends() }



        // Typing is throttled to 400 ms before filtering. A blank query also hides the keyboard.
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(
            Utils.ThrottledTextWatcher(400L) { q ->
                if (q.isNullOrBlank()) Utils.hideKeyboardFrom(findViewById<EditText>(R.id.etSearch))
                (findViewById<RecyclerView>(R.id.rvFriends).adapter as FriendsAdapter).updateQuery(
                    q
                )
            }
        )
        findViewById<ImageView>(R.id.btnSearchClose).onThrottledClick {
            findViewById<EditText>(R.id.etSearch).setText("")
        }

    }

    /**
     * One or more selections enable the button at full opacity; none disables it and dims it to
     * 0.7.
     */
    private fun onChanged() {
        val count = (findViewById<RecyclerView>(R.id.rvFriends).adapter as FriendsAdapter).selectedIds.size
        findViewById<TextView>(R.id.btnSend).isEnabled = count > 0
        if (count > 0) {
            findViewById<TextView>(R.id.btnSend).alpha = 1f
        } else {
            findViewById<TextView>(R.id.btnSend).alpha = 0.7f
        }
    }

    private fun inviteSelectedFriends() {
        Utils.hideKeyboardFrom(findViewById<EditText>(R.id.etSearch))
        // The uuids are joined with ", ", so {"a","b"} becomes "a, b" or "b, a", because HashSet
        // order is not defined.
        val friendIds = (findViewById<RecyclerView>(R.id.rvFriends).adapter as FriendsAdapter).selectedIds.joinToString(", ")
        // AuthManager must hold a user id and a token here; a null in either throws before any
        // request is made.
        Rest.instance().invite(
            AuthManager.userId!!,
            AuthManager.token!!,
            game.uuid,
            friendIds
        ).enqueue(object : Rest.BaseCallback<Any>(findViewById<RecyclerView>(R.id.rvFriends)) {
            override fun onError(error: String?) {
                super.onError(error)
            }

            override fun onSuccess(data: Any?) {
                super.onSuccess(data)
                Snackbar.make(findViewById<RecyclerView>(R.id.rvFriends), R.string.friends_invited, Snackbar.LENGTH_LONG).show()

                // The snackbar is created before finish() closes the screen.
                finish()
            }
        })
    }

    class FriendsAdapter(var callback:()->Unit,var disabled: HashSet<String>?) : RecyclerView.Adapter<FriendsAdapter.VH>() {

        /**
         * Selection is keyed by uuid and is separate from the filter, so rows hidden by a search
         * stay selected and are still sent.
         */
        var selectedIds = HashSet<String>()

        inner class VH(
            view: View
        ) : RecyclerView.ViewHolder(view) {
            fun bind(user: User) {

                Glide.with(itemView.findViewById<ImageView>(R.id.ivUserAvatar))
                    .load(user.avatar())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .transform(CircleCrop())
                    .into(itemView.findViewById<ImageView>(R.id.ivUserAvatar))
                itemView.findViewById<TextView>(R.id.tvUserNick).text =
                    user.nickname ?: ""
                itemView.findViewById<TextView>(R.id.tvUserRating).text =
                    "${user.raiting} ${itemView.context.getString(R.string.leevel)}"

                itemView.onThrottledClick {
                    NavigationUtils.openUser(it,user)
                }

                // a recycled holder still carries the previous user's listener
                itemView.findViewById<CheckBox>(R.id.cbFriend).setOnCheckedChangeListener(null)
                // The checkbox is set while no listener is attached, so restoring its state
                // neither edits selectedIds nor fires the callback.
                itemView.findViewById<CheckBox>(R.id.cbFriend).isChecked = selectedIds.
                contains(user.uuid)
                itemView.findViewById<CheckBox>(R.id.cbFriend).setOnCheckedChangeListener { view, checked ->
                    if (checked) selectedIds.add(user.uuid)
                    else selectedIds.remove(user.uuid)

                    callback()
                }

                // A disabled row cannot be toggled, and update never puts its uuid into
                // selectedIds, so it is not sent.
                if (disabled?.contains(user.uuid) == true) {
                    itemView.findViewById<CheckBox>(R.id.cbFriend).isEnabled = false
                    itemView.findViewById<LinearLayout>(R.id.container).alpha = 0.7f
                } else {
                    itemView.findViewById<CheckBox>(R.id.cbFriend).isEnabled = true
                    itemView.findViewById<LinearLayout>(R.id.container).alpha = 1f
                }

            }

        }

        /**
         * data is the full list from the last update; filtered is the subset shown, and
         * getItemCount and binding read only filtered.
         */
        var data= ArrayList<User>()
        var filtered = ArrayList<User>()
        var query = ""
        fun updateQuery(q: String) {
            query = q
            applyFilter()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = filtered.size

        override fun onBindViewHolder(holder: VH, position: Int) =
            holder.bind(filtered[position])

        fun update(users: List<User>){
            data.clear()
            data.addAll(users)
            // In notify mode every player who has not voted is preselected. For example, players
            // A, B and C with a vote from B give disabled {B} and add A and C to the selection.
            disabled?.let {
                selectedIds.addAll(data.filterNot { user ->
                    it.contains(user.uuid)
                }.map { user -> user.uuid })
            }

            // The callback runs before filtering so the send button reflects any preselection
            // straight away.
            callback()
            applyFilter()
        }
        /**
         * The match is a case-insensitive prefix test against the trimmed query, so " an" matches
         * "Anna" and an empty query keeps everyone.
         */
        private fun applyFilter() {
            filtered.clear()
            filtered.addAll(data.filter { f ->
                f.nickname.startsWith(query.trim(), ignoreCase = true)
            })
            // The whole list is rebound, and onBindViewHolder restores each checkbox from
            // selectedIds.
            notifyDataSetChanged()
        }
    }
}
