/*
 * Fragment that shows GamesManager's active feed with author and invite display turned on by
 * default.
 */
package app.zentevan.livme.ui

import app.zentevan.livme.data.FeedManagerFactory
import app.zentevan.livme.data.GamesManager

class ActiveGameFeedFragment(override var factory: FeedManagerFactory? = GamesManager.ActiveFeedManagerFactory,
                             override var showAuthor: Boolean = true,
                             override var showInvite: Boolean = true) : FeedGameFragment(){

}
