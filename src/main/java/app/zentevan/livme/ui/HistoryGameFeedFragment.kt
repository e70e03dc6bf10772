/*
 * A game feed fragment that defaults to the GamesManager history factory and shows both author and
 * invite.
 */
package app.zentevan.livme.ui

import app.zentevan.livme.data.FeedManagerFactory
import app.zentevan.livme.data.GamesManager

class HistoryGameFeedFragment(override var factory: FeedManagerFactory? = GamesManager.HistoryFeedManagerFactory,
                              override var showAuthor: Boolean = true,
                              override var showInvite: Boolean = true) : FeedGameFragment()
