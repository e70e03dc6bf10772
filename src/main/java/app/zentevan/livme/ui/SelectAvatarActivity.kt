/*
 * Lets the user pick an avatar from a three-column grid and saves the choice when the screen is
 * destroyed. The activity seeds the adapter with the current user's avatar id, passes it every
 * list that AvatarManager.data emits, and then asks AvatarManager to reload. Taps only change the
 * adapter's selectedAvatar. onDestroy reads that value back and sends it through
 * UserManager.updateGameAvatar if it changed.
 */
package app.zentevan.livme.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zentevan.livme.AvatarOption
import app.zentevan.livme.R
import app.zentevan.livme.data.AvatarManager
import app.zentevan.livme.data.UserManager
import com.bumptech.glide.Glide

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * that Android needs to create the activity.
 */
class SelectAvatarActivity(private val layId: Int = R.layout.activity_select_avatar) : BasicActivity() {
    override fun getLayId(): Int = layId
    override fun onInit() {
        findViewById<RecyclerView>(R.id.rvAvatar).layoutManager = GridLayoutManager(this, 3)
        // If no user is loaded yet, the seed is null and no row shows the check.
        findViewById<RecyclerView>(R.id.rvAvatar).adapter = AvatarGridAdapter(UserManager.currentUserLive.value?.avatar)
        AvatarManager.data.observe(this) {
            (findViewById<RecyclerView>(R.id.rvAvatar).adapter as AvatarGridAdapter).update(it)
        }
        AvatarManager.reload()
    }

    override fun onDestroy() {
        val selectedAvatar = (findViewById<RecyclerView>(R.id.rvAvatar).adapter as AvatarGridAdapter).selectedAvatar
        // For example, with current avatar "a", tapping "b" saves "b", while leaving the choice at
        // "a" makes no call. The empty callback drops the outcome, and a recreation also passes
        // through here.
        if (selectedAvatar != UserManager.currentUserLive.value?.avatar && selectedAvatar != null) {
            UserManager.updateGameAvatar(selectedAvatar) { _, _ ->  }
        }
        super.onDestroy()
    }

    class AvatarGridAdapter(var selectedAvatar: String?): RecyclerView.Adapter<AvatarGridAdapter.VH>() {
        private val data = ArrayList<AvatarOption>()
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_avatar, parent, false))
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(data[position])
        }

        fun update(avatars: List<AvatarOption>?) {
            data.clear()
            // A null emission empties the grid instead of keeping the old list.
            data += avatars ?: emptyList()
            notifyDataSetChanged()
        }

        inner class VH(view: View): RecyclerView.ViewHolder(view) {
            fun bind(avatarOption: AvatarOption) {
                // The check is reset first because rows are recycled, so a view that showed it for
                // another avatar would keep it otherwise.
                itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.GONE
                if (avatarOption.uuid == selectedAvatar) {
                    itemView.findViewById<ImageView>(R.id.ivSelected).visibility = View.VISIBLE
                    // This no-op listener replaces one left on a recycled view, so tapping the
                    // current choice does nothing.
                    itemView.setOnClickListener {  }
                } else {
                    itemView.setOnClickListener {
                        this@AvatarGridAdapter.selectedAvatar = avatarOption.uuid
                        // Every row is rebound so the check moves from the old choice to the new
                        // one.
                        this@AvatarGridAdapter.notifyDataSetChanged()
                    }
                }

                Glide.with(itemView.findViewById<ImageView>(R.id.ivAvatar))
                    .load(avatarOption.url)
                    .fitCenter()
                    .into(itemView.findViewById<ImageView>(R.id.ivAvatar))
            }
        }
    }
}
