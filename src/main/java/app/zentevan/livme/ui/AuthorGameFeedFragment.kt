/*
 * A FeedGameFragment preset to the author feed factory, with authors hidden and the invite option
 * shown.
 */
package app.zentevan.livme.ui

import app.zentevan.livme.data.FeedManagerFactory
import app.zentevan.livme.data.GamesManager

class AuthorGameFeedFragment(
    override var factory: FeedManagerFactory? = GamesManager.AuthorFeedManagerFactory,
    override var showAuthor: Boolean = false,
    override var showInvite: Boolean = true,
) : FeedGameFragment()
