/*
 * Shows the user's notifications in a list with pull-to-refresh, with the data supplied by
 * NotificationsManager. onInit sets up the views, observes the manager's live list, shows the
 * spinner and asks for a reload. Each list the manager emits goes to the adapter and, after a
 * delay, its unseen entries are marked read. The adapter builds each row from the notification's
 * text template and its action map: placeholders become names, user names become bold clickable
 * spans, user actions pick the avatars and a game action adds a thumbnail. Action payloads arrive
 * as generic maps and are turned into User or Game through a Gson round trip.
 */
package app.zentevan.livme.ui

import android.content.Context
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.zentevan.livme.Game
import app.zentevan.livme.GameType
import app.zentevan.livme.NavigationUtils
import app.zentevan.livme.Notification
import app.zentevan.livme.NotificationData
import app.zentevan.livme.NotificationDataType
import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.Utils
import app.zentevan.livme.data.NotificationsManager
import app.zentevan.livme.onThrottledClick

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

import kotlinx.android.synthetic.main.fragment_notifications.*

class NotificationsFragment(private val layId: Int = R.layout.fragment_notifications) : BasicFragment() {
  class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.VH>() {
    /**
     * Rows in display order; updateData replaces the whole list, and onBindViewHolder reads the
     * previous entry to place section headers.
     */
    private val data = ArrayList<Notification>()

    // Replaces the {key} placeholders with names and makes user names bold and clickable
    private fun completeNotificationText(view: View, notification: Notification): SpannableString {
      // A null content becomes empty text, so such a row shows nothing but avatars, game and time.
      val content = notification.content ?: ""
      var completeText = content
      val spans = ArrayList<SpanItem>()
      // Example: content "{a} liked {b}" with a as a user named Ann and b as a game gives "Ann
      // liked ", because non-user keys resolve to an empty name and their placeholder simply
      // disappears.
      notification.actions.keys.forEach { key ->
        val name: String = getNameByKey(view.context, notification, key)
        val data: NotificationData? = notification.actions[key]
        spans.add(SpanItem(name, data))
        completeText = completeText.replace("{$key}", name)
      }
      val spannable = SpannableString(completeText)
      spans.forEach { s ->
        if (s.data?.type == NotificationDataType.user) {
          // The span covers the first occurrence of the name in the finished text, which need not
          // be where its placeholder stood if the same characters appear earlier.
          val start = completeText.indexOf(s.name)
          val end = start + s.name.length
          val typeface = ResourcesCompat.getFont(view.context, R.font.m_semibold)
          spannable.setSpan(Utils.CustomTypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
          val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
              // The user is decoded again from the stored payload at tap time rather than reusing
              // the one decoded for the name.
              val user = getUser(s.data?.data)
              user?.let { NavigationUtils.openUser(widget.context, it) }
            }

            override fun updateDrawState(ds: TextPaint) {
              super.updateDrawState(ds)
              // Keeps the link colouring from the base class but drops the underline.
              ds.isUnderlineText = false
            }
          }
          spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
      }
      return spannable
    }

    /**
     * Pairs each substituted name with its action payload so the second pass can find and style
     * it.
     */
    private class SpanItem(var name: String, var data: NotificationData?)

    /**
     * User actions yield the nickname, or the "unknown" string when the payload does not decode or
     * has no nickname; any other type, or a missing action or type, yields an empty string.
     */
    private fun getNameByKey(context: Context, notification: Notification, key: String): String {
      val dataMap = notification.actions[key]
      val type = dataMap?.type
      if (type != null) {
        return when (type) {
          NotificationDataType.user -> {
            val user = getUser(dataMap?.data)
            user?.nickname ?: context.getString(R.string.unknown)
          }
          else -> ""
        }
      }
      return ""
    }

    /**
     * Serializes the map back to JSON and parses it as User; with Gson a null map becomes "null",
     * which parses back to null.
     */
    private fun getUser(data: LinkedTreeMap<String, Any>?): User? {
      val json = Gson().toJson(data)
      return Gson().fromJson(json, User::class.java)
    }

    /**
     * Same round trip as getUser, producing a Game.
     */
    private fun getGame(data: LinkedTreeMap<String, Any>?): Game? {
      val json = Gson().toJson(data)
      return Gson().fromJson(json, Game::class.java)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
      return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))
    }

    override fun getItemCount(): Int {
      return data.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
      val item = data[position]
      // Section header shown on the first item and where today's items end
      val title = if (position == 0) {
        if (item.isToday()) {
          holder.itemView.context.getString(R.string.lbl_today)
        } else {
          holder.itemView.context.getString(R.string.lbl_before)
        }
      } else {
        val previous = data[position - 1]
        if (previous.isToday() && !item.isToday()) {
          holder.itemView.context.getString(R.string.lbl_before)
        } else {
          null
        }
      }
      holder.bind(item, position, title)
    }

    fun updateData(notifications: List<Notification>?) {
      data.clear()
      data.addAll(notifications ?: emptyList())
      // Rebinds every row, so headers and alternating colours stay consistent after the list
      // changes.
      notifyDataSetChanged()
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
      fun bind(notification: Notification, position: Int, title: String? = null) {
        // The header is hidden explicitly when there is no title because view holders are recycled
        // and may still show an earlier one.
        if (title != null) {
          itemView.findViewById<TextView>(R.id.lblToday).visibility = VISIBLE
          itemView.findViewById<TextView>(R.id.lblToday).text = title
        } else {
          itemView.findViewById<TextView>(R.id.lblToday).visibility = GONE
        }
        // Rows alternate background colour by position parity.
        if (position % 2 == 0) {
          val color = itemView.resources.getColor(R.color.colorPrimary)
          itemView.setBackgroundColor(color)
        } else {
          val color = itemView.resources.getColor(R.color.colorPrimaryDark)
          itemView.setBackgroundColor(color)
        }
        // LinkMovementMethod is what lets the ClickableSpans in the text receive taps.
        itemView.findViewById<TextView>(R.id.tvTitle).movementMethod = LinkMovementMethod.getInstance()
        itemView.findViewById<TextView>(R.id.tvTitle).text = completeNotificationText(itemView, notification)
        // Notifications already viewed are drawn dimmer.
        if (notification.viewed) {
          itemView.findViewById<TextView>(R.id.tvTitle).alpha = 0.7f
        } else {
          itemView.findViewById<TextView>(R.id.tvTitle).alpha = 1f
        }
        // If several game actions exist, the last one in key order wins.
        var game: Game? = null
        val users = ArrayList<User>()
        notification.actions.keys.forEach { key ->
          val data = notification.actions[key]
          if (data?.type == NotificationDataType.game) {
            game = getGame(data.data)
          }
          if (data?.type == NotificationDataType.user) {
            val user = getUser(data.data)
            // Avatars are chosen by the order of user actions: with two or more users, the first
            // one goes to ivAvatar2 (the clickable one) and the second to ivAvatar1; any further
            // users are not shown. An action without data names no user.
            user?.let { users.add(it) }
          }
        }
        // No user actions: the app icon fills the big avatar.
        if (users.size == 0) {
          itemView.findViewById<ImageView>(R.id.ivAvatar1).visibility = GONE
          itemView.findViewById<ImageView>(R.id.ivAvatar2).visibility = GONE
          itemView.findViewById<ImageView>(R.id.ivAvatarBig).visibility = VISIBLE
          // The icon is set directly and then loaded again through Glide so it gets the circle
          // crop.
          itemView.findViewById<ImageView>(R.id.ivAvatarBig).setImageResource(R.mipmap.ic_liv_round)
          Glide
              .with(itemView.findViewById<ImageView>(R.id.ivAvatarBig))
              .load(R.mipmap.ic_liv_round)
              .transform(CircleCrop())
              .into(itemView.findViewById<ImageView>(R.id.ivAvatarBig))
          // The empty listener replaces any click listener the big avatar held through
          // setOnClickListener from an earlier bind.
          itemView.findViewById<ImageView>(R.id.ivAvatarBig).setOnClickListener { }
        }
        if (users.size == 1) {
          itemView.findViewById<ImageView>(R.id.ivAvatar1).visibility = GONE
          itemView.findViewById<ImageView>(R.id.ivAvatar2).visibility = GONE
          itemView.findViewById<ImageView>(R.id.ivAvatarBig).visibility = VISIBLE
          Glide
              .with(itemView.findViewById<ImageView>(R.id.ivAvatarBig))
              .load(users[0].avatar())
              .placeholder(R.drawable.avatar_placeholder)
              .error(R.drawable.avatar_placeholder)
              .transform(CircleCrop())
              .into(itemView.findViewById<ImageView>(R.id.ivAvatarBig))
          // Tapping the single avatar opens that user.
          itemView.findViewById<ImageView>(R.id.ivAvatarBig).onThrottledClick {
            NavigationUtils.openUser(it, users[0])
          }
        }
        if (users.size > 1) {
          itemView.findViewById<ImageView>(R.id.ivAvatar1).visibility = VISIBLE
          itemView.findViewById<ImageView>(R.id.ivAvatar2).visibility = VISIBLE
          itemView.findViewById<ImageView>(R.id.ivAvatarBig).visibility = GONE

          Glide
              .with(itemView.findViewById<ImageView>(R.id.ivAvatar1))
              .load(users[1].avatar())
              .placeholder(R.drawable.avatar_placeholder)
              .error(R.drawable.avatar_placeholder)
              .transform(CircleCrop())
              .into(itemView.findViewById<ImageView>(R.id.ivAvatar1))
          Glide
              .with(itemView.findViewById<ImageView>(R.id.ivAvatar2))
              .load(users[0].avatar())
              .placeholder(R.drawable.avatar_placeholder)
              .error(R.drawable.avatar_placeholder)
              .transform(CircleCrop())
              .into(itemView.findViewById<ImageView>(R.id.ivAvatar2))
          itemView.findViewById<ImageView>(R.id.ivAvatar2).onThrottledClick {
            NavigationUtils.openUser(it, users[0])
          }
        }
        // Both game views are hidden first so a recycled row does not keep an earlier game.
        itemView.findViewById<ImageView>(R.id.ivGame).visibility = GONE
        itemView.findViewById<TextView>(R.id.lblGame).visibility = GONE
        if (game != null) {
          itemView.findViewById<ImageView>(R.id.ivGame).visibility = VISIBLE
          itemView.findViewById<ImageView>(R.id.ivGame).onThrottledClick {
            // game is a local var captured by lambdas, so Kotlin cannot smart-cast it and each use
            // needs !!.
            NavigationUtils.openGame(it, game!!)
          }
          // 10 dp converted to pixels for the corner radius.
          val rounding = Utils.dpToPx(itemView.context, 10).toInt()
          // Media games show their own image with no label; other games show their header text
          // over a placeholder image.
          if (game!!.type() == GameType.MEDIA) {
            Glide
                .with(itemView.findViewById<ImageView>(R.id.ivGame))
                .load(game!!.image())
                .transform(CenterCrop(), RoundedCorners(rounding))
                .into(itemView.findViewById<ImageView>(R.id.ivGame))
            itemView.findViewById<TextView>(R.id.lblGame).visibility = GONE
          } else {
            itemView.findViewById<TextView>(R.id.lblGame).text = game!!.header
            itemView.findViewById<TextView>(R.id.lblGame).visibility = VISIBLE
            Glide
                .with(itemView.findViewById<ImageView>(R.id.ivGame))
                .load(game!!.placeholder())
                .transform(CenterCrop(), RoundedCorners(rounding))
                .into(itemView.findViewById<ImageView>(R.id.ivGame))
          }
        }
        // A missing time falls back to 0 ms, so the relative span is measured from the epoch.
        itemView.findViewById<TextView>(R.id.tvCreated).text = DateUtils.getRelativeTimeSpanString(notification.getTime()?.time ?: 0L)
      }
    }
  }

  override fun getLayId(): Int {
    return layId
  }

  override fun onInit() {
    initViews()
    // The observer is tied to the fragment's lifecycle; every emission, whether from the first
    // load or a pull-to-refresh, stops the spinner, rebinds and schedules marking as read.
    NotificationsManager.notificationsLive.observe(this, Observer {
      srl.isRefreshing = false
      bindNotifications(it)
      readNotifications(it)
    })
    // The spinner is turned on before the reload so it stays visible until the first emission
    // arrives.
    srl.isRefreshing = true
    NotificationsManager.reloadNotifications()
  }

  private fun initViews() {
    btnBack.onThrottledClick { activity?.finish() }
    // activity!! requires the fragment to be attached when onInit runs.
    rvNotifications.layoutManager = LinearLayoutManager(activity!!)
    rvNotifications.adapter = NotificationsAdapter()
    // A pull only asks for a reload; the result comes back through the observer registered in
    // onInit.
    srl.setOnRefreshListener { NotificationsManager.reloadNotifications() }
  }

  // Marks the unseen notifications as read after a delay
  private fun readNotifications(notifications: List<Notification>?) {
    // Handler() takes the current thread's looper; after 4000 ms the list captured at emission is
    // filtered to unviewed items, and each emission schedules its own call.
    Handler().postDelayed({
      NotificationsManager.markRead((notifications ?: emptyList()).filter { !it.viewed })
    }, 4000)
  }

  // The cast relies on initViews having installed a NotificationsAdapter.
  private fun bindNotifications(notifications: List<Notification>?) {
    (rvNotifications.adapter as NotificationsAdapter).updateData(notifications)
  }
}
