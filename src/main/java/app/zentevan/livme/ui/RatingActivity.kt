/*
 * Shows the current user's avatar, nickname, level and wallet in a header, and below it a
 * searchable list of users ordered by wallet. onInit binds the header and binds it again on every
 * change of currentUserLive. It starts RatingsManager.loadUsers and passes each new allUsers value
 * to the adapter. Text typed in the search field goes through Utils.ThrottledTextWatcher(400) and
 * becomes the adapter's query. The adapter keeps the full list and a filtered copy, and rebuilds
 * the copy after every list or query change.
 */
package app.zentevan.livme.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.Utils
import app.zentevan.livme.data.RatingsManager
import app.zentevan.livme.data.UserManager
import app.zentevan.livme.onThrottledClick

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.lightfire.gradienttextcolor.GradientTextView

/**
 * getLayId returns layId, so another layout can be passed in, but onInit looks up these same view
 * ids in it.
 */
class RatingActivity(private val layId:Int = R.layout.activity_rating) : BasicActivity() {

    override fun getLayId(): Int {
        return layId
    }

    override fun onInit() {
        // The observer ignores u; bindMe reads currentUserLive.value again instead.
        UserManager.currentUserLive.observe(this, Observer { u->
            bindMe()
        })

        findViewById<ImageView>(R.id.btnBack).setOnClickListener{
            finish()
        }
        bindMe()

        findViewById<RecyclerView>(R.id.rvUserRating).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvUserRating).adapter = RatingsAdapter()
        // An exception from loadUsers or observe is dropped here, and the list is still filled
        // from the current value below.
        try{
            // Loaded users arrive through allUsers, so the callback does nothing
            RatingsManager.loadUsers(callback = {success, errMsg, users ->  })
            RatingsManager.allUsers.observe(this, Observer {
                findViewById<RecyclerView>(R.id.rvUserRating).let{ view ->
                    (view.adapter as RatingsAdapter).update(it)
                }
            })
        }
        catch (e:Exception){}
        // Fills the list right away with whatever allUsers holds now, or with an empty list when
        // it holds null.
        findViewById<RecyclerView>(R.id.rvUserRating).let{
            (it.adapter as RatingsAdapter).update(RatingsManager.allUsers.value ?: listOf<User>())
        }

        findViewById<EditText>(R.id.etSearch).addTextChangedListener(Utils.ThrottledTextWatcher(400) {
            // A blank or all-space query only hides the keyboard here; it is still passed on, and
            // after trim it matches every user.
            if (it.isBlank()){
                Utils.hideKeyboardFrom(findViewById<EditText>(R.id.etSearch))
            }
            findViewById<RecyclerView>(R.id.rvUserRating).let{ view ->
                (view.adapter as RatingsAdapter).updateQuery(it)
            }
        })

        // Clearing the field also goes through the text watcher, so the list goes back to all
        // users.
        findViewById<ImageView>(R.id.btnSearchClose).onThrottledClick {
            findViewById<EditText>(R.id.etSearch).setText("")
        }
    }

    private fun bindMe(){
        // let is called without ?. on a nullable value, so the block also runs when no user is
        // set, and every field below falls back.
        UserManager.currentUserLive.value.let { it ->
            Glide.with(findViewById<ImageView>(R.id.ivUserAvatar)).load(it?.avatar())
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .transform(CircleCrop())
                .into(findViewById<ImageView>(R.id.ivUserAvatar))

            findViewById<TextView>(R.id.tvUserNick).text = it?.nickname?:""
            // A user not loaded yet shows level 0, as a game without author does.
            findViewById<TextView>(R.id.tvUserRating).text = "${it?.raiting ?: 0} ${getString(R.string.leevel)}"
            findViewById<GradientTextView>(R.id.tvCoins).text = it?.wallet?.toString()

            // The click opens the user whose data was bound by this call, if one was.
            findViewById<LinearLayout>(R.id.btnMe).onThrottledClick {view ->
                it?.let { user -> NavigationUtils.openUser(view, user) }
            }
        }
    }

    /**
     * data holds every loaded user; filtered holds only the rows shown, and getItemCount and
     * onBindViewHolder read filtered alone.
     */
    class RatingsAdapter: RecyclerView.Adapter<RatingsAdapter.VH>(){
        var data = arrayListOf<User>()
        var filtered = arrayListOf<User>()
        var query:String = ""

        fun update(users:List<User>){
            data.clear()
            data.addAll(users)
            applyFilter()
        }

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(user:User) {
                Glide.with(itemView.findViewById<ImageView>(R.id.ivUserAvatar)).load(user.avatar())
                    .placeholder(R.drawable.avatar_placeholder)
                    .error(R.drawable.avatar_placeholder)
                    .transform(CircleCrop())
                    .into(itemView.findViewById<ImageView>(R.id.ivUserAvatar))

                itemView.findViewById<TextView>(R.id.tvUserNick).text = user.nickname?:""
                itemView.findViewById<TextView>(R.id.tvUserRating).text = "${user.raiting} ${itemView.context.getString(R.string.leevel)}"
                itemView.findViewById<GradientTextView>(R.id.tvCoins).text = user.wallet.toString()

                // Every bind sets a new listener for this row's user, so a recycled holder opens
                // the user it now shows.
                itemView.onThrottledClick {view ->
                    NavigationUtils.openUser(view, user)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RatingsAdapter.VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_rating, parent, false))
        }

        override fun getItemCount(): Int {
            return filtered.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(filtered[position])
        }

        fun updateQuery(query: String) {
            this.query = query
            applyFilter()
        }

        /**
         * Filters data into a new list, sorts it, then replaces filtered. Example: the query " an"
         * is trimmed to "an" and compared ignoring case, so "Anna" matches and "Dan" does not.
         * Wallets 5, 50, 20 are shown as 50, 20, 5.
         */
        private fun applyFilter(){
            filtered.clear()
            val res = ArrayList(data.filter {
                it.nickname.startsWith(query.trim(), true)
            })
            res.sortByDescending {it.wallet  }
            filtered.addAll(res)
            // Every row is redrawn, since no finer change is reported.
            this.notifyDataSetChanged()
        }
    }
}
