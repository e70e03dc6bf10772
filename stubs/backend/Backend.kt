// Stand-in for the game's backend server (not part of the app, which only talks to it over HTTP):
// a plain in-memory server on 127.0.0.1 that answers every Rest.RestApi endpoint and the
// livme/media/ upload of ImagesManager from what it was sent, following the rules the app expects of its server.
// Start it, then point the app at it with the JVM property livme.backend = start()'s result.
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID

class Backend {

    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Raw(val bytes: ByteArray, val type: String)
    private class Req(val method: String, val path: String, val q: Map<String, String>, val files: Map<String, ByteArray>, val lang: String)

    private class SnEntry(val sn_name: String?, var sn_id: String?, val sn_phone: String?)
    private class U(val uuid: String, var nickname: String, var email: String?, var pswd: String?, val token: String) {
        var name: String? = null
        var surname: String? = null
        var phone: String? = null
        var firebase_token_id: String? = null
        var avatar = AVATARS[0]
        var avatar_photo = ""
        val friends = LinkedHashSet<String>()
        val sn = ArrayList<SnEntry>()
    }
    private class Answer(val uuid: String, val user: String, val text: String?)
    private class Ch(val count: Int, val ru: String, val en: String)
    private class Guess(val coins: Int, val win: Boolean, val answer_uuid: String?)
    private class G(val uuid: String, val author: String, val type: String, val header: String, val tag: String,
                    val count: Int, val media: String, val created: String) {
        var phase = "recruit"
        val answers = ArrayList<Answer>()
        val players = ArrayList<String>()
        val votes = LinkedHashMap<String, String>()   // voter uuid -> answer uuid
        val likes = LinkedHashSet<String>()
        val charges = LinkedHashMap<String, Ch>()      // user uuid -> charge
        val guesses = HashMap<String, Guess>()         // viewer uuid -> guess
    }
    private class Note(val uuid: String, val to: String, val created: String, val ru: String, val en: String,
                       val user: String?, val game: String?) {
        var viewed = false
    }
    private class Med(val uuid: String, val author: String, val bytes: ByteArray)

    private val users = LinkedHashMap<String, U>()
    private val games = LinkedHashMap<String, G>()
    private val notes = ArrayList<Note>()
    private val media = HashMap<String, Med>()
    private val gson = Gson()
    private var server: HttpServer? = null
    private var base = ""

    /** Starts on a free port of 127.0.0.1 and returns the base url, e.g. http://127.0.0.1:41234 */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        base = "http://127.0.0.1:${s.address.port}"
        s.start()
        server = s
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val req = read(ex)
            when (val r = synchronized(this) { route(req) }) {
                is Raw -> { type = r.type; r.bytes }
                else -> gson.toJson(r).toByteArray(Charsets.UTF_8)
            }
        } catch (e: HttpError) {
            code = e.code; type = "text/plain; charset=utf-8"; (e.message ?: "").toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            code = 500; type = "text/plain; charset=utf-8"; e.toString().toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun read(ex: HttpExchange): Req {
        val q = LinkedHashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        parseForm(ex.requestURI.rawQuery, q)
        val body = ex.requestBody.readBytes()
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (ct.startsWith("multipart/form-data")) parseMultipart(body, ct.substringAfter("boundary=").trim('"'), q, files)
        else if (body.isNotEmpty()) parseForm(String(body, Charsets.UTF_8), q)
        var path = ex.requestURI.path.trimStart('/')
        if (!path.endsWith("/")) path += "/"
        return Req(ex.requestMethod.uppercase(), path, q, files, ex.requestHeaders.getFirst("lang") ?: "en")
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        s?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            into[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    }

    private fun parseMultipart(body: ByteArray, boundary: String, q: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        // ISO-8859-1 maps bytes to chars one to one, so file bytes survive the string split
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) continue
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (head.contains("filename=")) files[name] = bytes else q[name] = String(bytes, Charsets.UTF_8)
        }
    }

    // ---- routes ----

    private fun route(r: Req): Any {
        val q = r.q
        return when ("${r.method} ${r.path}") {
            "POST livme/user/" -> register(q)
            "POST livme/user/token/" -> {
                val u = users.values.firstOrNull { it.email.equals(q["email"], true) && it.pswd == q["pswd"] }
                    ?: throw HttpError(400, "Wrong email or password.")
                userJson(u, u)
            }
            "POST livme/user_from_sn/" -> socialUser(q)
            "GET livme/user/pswd_reminder/" -> {
                users.values.firstOrNull { it.email.equals(q["email"], true) } ?: throw HttpError(404, "User with this Email not found.")
                ok()
            }
            "GET livme/user/" -> {
                val me = caller(q)!!
                userJson(users[q["uuid"]] ?: throw HttpError(404, "User not found."), me)
            }
            "PATCH livme/user/" -> updateUser(caller(q)!!, q)
            "PATCH livme/user/avatar/" -> {
                val me = caller(q)!!
                q["avatar_uuid"]?.let { me.avatar = if (it in AVATARS) it else throw HttpError(400, "Unknown avatar.") }
                q["media_uuid"]?.let { me.avatar_photo = if (media.containsKey(it)) it else throw HttpError(400, "Unknown media.") }
                userJson(me, me)
            }
            "GET livme/avatars/" -> AVATARS.map { mapOf("uuid" to it) }
            "GET livme/users/" -> {
                caller(q)
                val page = q["page"]?.toIntOrNull() ?: 0
                users.values.drop(page * USERS_PAGE).take(USERS_PAGE).map { userJson(it, null) }
            }
            "GET livme/user/friends/" -> caller(q)!!.friends.mapNotNull { users[it] }.map { userJson(it, null) }
            "POST livme/user/friend/" -> {
                val me = caller(q)!!
                val f = users[q["friend_uuid"]]?.takeIf { it !== me } ?: throw HttpError(400, "Unknown user.")
                if (me.friends.add(f.uuid)) note(f.uuid, "{user} добавил(а) вас в друзья", "{user} added you as a friend", me.uuid, null)
                userJson(me, me)
            }
            "DELETE livme/user/friend/" -> {
                val me = caller(q)!!
                me.friends.remove(q["friend_uuid"])
                userJson(me, me)
            }
            "GET livme/notices/" -> {
                val me = caller(q)!!
                notes.filter { it.to == me.uuid }.reversed().map { noteJson(it, me, r.lang) }
            }
            "PATCH livme/notices/" -> {
                val me = caller(q)!!
                val ids = gson.fromJson(q["uuids"] ?: "[]", Array<String>::class.java).toSet()
                notes.filter { it.to == me.uuid && it.uuid in ids }.forEach { it.viewed = true }
                ok()
            }
            "GET livme/user_on_game_field/" -> {
                val lvl = level(caller(q)!!)
                // a zigzag path up the 1500 x 2020 map, one step a level
                mapOf("gamefield_uuid" to FIELD, "x" to (if (lvl % 2 == 1) 450 else 1050), "y" to 1900 - (lvl - 1) * 200)
            }
            "GET livme/maingames/" -> listGames(caller(q, true), q)
            "GET livme/maingame/" -> gameJson(game(q["uuid"]), caller(q, true))
            "POST livme/maingame/" -> newGame(caller(q)!!, q)
            "DELETE livme/maingame/" -> {
                val me = caller(q)!!
                val g = game(q["uuid"])
                if (g.author != me.uuid) throw HttpError(400, "Only the author can delete the game.")
                if (g.players.isNotEmpty()) throw HttpError(400, "The game already has players.")
                games.remove(g.uuid)
                ok()
            }
            "POST livme/maingame/like/" -> { val me = caller(q)!!; val g = game(q["maingame_uuid"]); g.likes.add(me.uuid); gameJson(g, me) }
            "DELETE livme/maingame/like/" -> { val me = caller(q)!!; val g = game(q["maingame_uuid"]); g.likes.remove(me.uuid); gameJson(g, me) }
            "POST livme/maingame/invite/" -> {
                val me = caller(q)!!
                val g = game(q["maingame_uuid"])
                (q["users_uuids"] ?: "").split(",").map { it.trim() }.filter { users.containsKey(it) }.forEach {
                    note(it, "{user} приглашает вас в игру {game}", "{user} invites you to the game {game}", me.uuid, g.uuid)
                }
                ok()
            }
            "POST livme/maingame/association/" -> {
                val text = q["text"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "The answer is empty.")
                answer(caller(q)!!, game(q["maingame_uuid"]), Answer(id(), "", text))
            }
            "POST livme/maingame/media/" -> {
                val m = q["media_uuid"]?.takeIf { media.containsKey(it) } ?: throw HttpError(400, "Unknown media.")
                // a photo answer's uuid is its media uuid: the app loads livme/media/?uuid=<answer uuid>
                answer(caller(q)!!, game(q["maingame_uuid"]), Answer(m, "", null))
            }
            "POST livme/maingame/voting/" -> vote(caller(q)!!, game(q["maingame_uuid"]), q["answer_uuid"])
            "POST livme/maingame/guessvoting/" -> guess(caller(q)!!, game(q["maingame_uuid"]), q["answer_uuid"])
            "POST livme/media/" -> {
                val me = caller(q)!!
                val bytes = r.files["media"] ?: throw HttpError(400, "No media.")
                val m = Med(id(), me.uuid, bytes)
                media[m.uuid] = m
                mapOf("uuid" to m.uuid, "author_uuid" to m.author)
            }
            "GET livme/media/" -> Raw(media[q["uuid"]]?.bytes ?: throw HttpError(404, "Media not found."), "image/jpeg")
            "GET livme/avatar/" -> if (q["uuid"] in AVATARS) Raw(PNG, "image/png") else throw HttpError(404, "Avatar not found.")
            "GET livme/game_field_image/" -> if (q["uuid"] == FIELD) Raw(FIELD_PNG, "image/png") else throw HttpError(404, "Field not found.")
            else -> throw HttpError(404, "No route ${r.method} /${r.path}")
        }
    }

    // ---- users ----

    /** The user of user_uuid + token; a wrong or missing pair is 403. A guest (neither sent) is null when allowed. */
    private fun caller(q: Map<String, String>, guestAllowed: Boolean = false): U? {
        if (guestAllowed && q["user_uuid"] == null && q["token"] == null) return null
        val u = users[q["user_uuid"]]
        if (u == null || u.token != q["token"]) throw HttpError(403, "Wrong user or token.")
        return u
    }

    private fun register(q: Map<String, String>): Any {
        val nick = q["nickname"]?.trim().orEmpty()
        val email = q["email"]?.trim().orEmpty()
        val pswd = q["pswd"].orEmpty()
        if (nick.isEmpty() || email.isEmpty() || pswd.isEmpty()) throw HttpError(400, "nickname, email and pswd are required.")
        val errors = listOfNotNull(
            "User with this Email already exists.".takeIf { users.values.any { it.email.equals(email, true) } },
            "User with this Nickname already exists.".takeIf { nickTaken(nick, null) })
        if (errors.isNotEmpty()) throw HttpError(400, errors.joinToString(" "))
        val u = U(id(), nick, email, pswd, id())
        setPhone(u, q["phone"])
        users[u.uuid] = u
        return userJson(u, u)
    }

    private fun socialUser(q: Map<String, String>): Any {
        val name = q["sn_name"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "sn_name is required.")
        val sid = q["sn_id"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "sn_id is required.")
        val u = users.values.firstOrNull { u -> u.sn.any { it.sn_name == name && it.sn_id == sid } } ?: run {
            val email = q["sn_email"]?.takeIf { e -> e.isNotBlank() && users.values.none { it.email.equals(e, true) } }
            val stem = listOf(q["sn_nickname"], q["sn_firstname"]).firstOrNull { !it.isNullOrBlank() } ?: "${name}_$sid"
            var nick = stem
            var i = 1
            while (nickTaken(nick, null)) nick = stem + (++i)
            U(id(), nick, email, null, id()).also {
                it.name = q["sn_firstname"]
                it.surname = q["sn_lastname"]
                it.sn += SnEntry(name, sid, q["sn_phone"]?.takeIf { p -> p.isNotBlank() })
                users[it.uuid] = it
            }
        }
        return userJson(u, u)
    }

    private fun updateUser(me: U, q: Map<String, String>): Any {
        q["nickname"]?.let {
            if (it.isBlank()) throw HttpError(400, "The nickname is empty.")
            if (nickTaken(it, me)) throw HttpError(400, "User with this Nickname already exists.")
            me.nickname = it
        }
        q["name"]?.let { me.name = it }
        q["surname"]?.let { me.surname = it }
        q["phone"]?.let { setPhone(me, it) }
        q["firebase_token_id"]?.let { me.firebase_token_id = it }
        return userJson(me, me)
    }

    private fun nickTaken(nick: String, except: U?) = users.values.any { it !== except && it.nickname.equals(nick, true) }

    private fun setPhone(u: U, phone: String?) {
        u.phone = phone
        u.sn.removeAll { it.sn_name == "phone" }
        if (!phone.isNullOrEmpty()) u.sn += SnEntry("phone", phone, null)
    }

    private fun took(u: String, g: G) = g.author == u || u in g.players
    private fun authorAnswer(g: G) = g.answers.first { it.user == g.author }
    private fun plays(u: U) = games.values.count { took(u.uuid, it) }
    private fun level(u: U) = minOf(1 + plays(u) / 3, 10)
    private fun wallet(u: U) = games.values.sumOf { (it.charges[u.uuid]?.count ?: 0) + (it.guesses[u.uuid]?.coins ?: 0) }

    /** A user as the app's User; token and email only for the user itself. */
    private fun userJson(u: U, viewer: U?): Map<String, Any?> = mapOf(
        "uuid" to u.uuid, "nickname" to u.nickname, "name" to u.name, "surname" to u.surname,
        "raiting" to level(u), "avatar_photo" to u.avatar_photo, "avatar" to u.avatar, "wallet" to wallet(u),
        "statistic" to mapOf(
            "count_win" to games.values.count { g -> g.phase == "finish" && g.votes[u.uuid] == authorAnswer(g).uuid },
            "count_likes" to games.values.filter { it.author == u.uuid }.sumOf { it.likes.size },
            "count_plays" to plays(u)),
        "token" to u.token.takeIf { viewer === u }, "email" to u.email.takeIf { viewer === u },
        "phone" to u.phone, "friends" to u.friends.toList(), "sn" to u.sn)

    // ---- games ----

    private fun game(uuid: String?) = games[uuid] ?: throw HttpError(404, "Game not found.")

    private fun newGame(me: U, q: Map<String, String>): Any {
        val type = q["game_type"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "game_type is required.")
        val m = q["author_media_uuid"]?.takeIf { media.containsKey(it) } ?: throw HttpError(400, "Unknown media.")
        val count = q["count_players"]?.toIntOrNull()?.takeIf { it > 0 } ?: throw HttpError(400, "count_players must be a positive number.")
        val g = G(id(), me.uuid, type, q["header"].orEmpty(), q["tag"].orEmpty(), count, m, now())
        // "media": a photo to answer with texts, the author's text is hidden among them;
        // otherwise a phrase to answer with photos, the author's photo is hidden among them
        g.answers += if (type == "media") Answer(id(), me.uuid, q["author_association"].orEmpty()) else Answer(m, me.uuid, null)
        games[g.uuid] = g
        return gameJson(g, me)
    }

    private fun answer(me: U, g: G, a: Answer): Any {
        if (took(me.uuid, g)) throw HttpError(400, "You have already answered.")
        if (g.phase != "recruit" && g.phase != "start") throw HttpError(400, "The game takes no more answers.")
        if (g.answers.any { it.uuid == a.uuid }) throw HttpError(400, "This media is already an answer.")
        g.answers += Answer(a.uuid, me.uuid, a.text)
        g.players += me.uuid
        g.phase = if (g.players.size >= g.count) "voting" else "start"
        return gameJson(g, me)
    }

    private fun vote(me: U, g: G, answerUuid: String?): Any {
        if (g.phase != "voting" || me.uuid !in g.players) throw HttpError(400, "You can not vote in this game.")
        if (g.votes.containsKey(me.uuid)) throw HttpError(400, "You have already voted.")
        val a = g.answers.firstOrNull { it.uuid == answerUuid } ?: throw HttpError(400, "Unknown answer.")
        if (a.user == me.uuid) throw HttpError(400, "You can not vote for your own answer.")
        g.votes[me.uuid] = a.uuid
        if (g.votes.size == g.players.size) finish(g)
        return gameJson(g, me)
    }

    private fun finish(g: G) {
        g.phase = "finish"
        val right = authorAnswer(g).uuid
        for (u in listOf(g.author) + g.players) {
            val found = if (g.votes[u] == right) FOUND_COINS else 0
            val own = g.answers.first { it.user == u }.uuid
            val drawn = g.votes.values.count { it == own }
            g.charges[u] = Ch(found + drawn * VOTE_COINS,
                "за ответ автора $found, за голоса за ваш ответ $drawn × $VOTE_COINS",
                "$found for the author's answer, $drawn × $VOTE_COINS for the votes your answer drew")
            note(u, "Игра {game} завершена, посмотрите результаты", "The game {game} is over, see the results", null, g.uuid)
        }
    }

    private fun guess(me: U, g: G, answerUuid: String?): Any {
        if (g.phase != "finish" || took(me.uuid, g)) throw HttpError(400, "Only a finished game can be guessed, by a non-player.")
        if (g.guesses.containsKey(me.uuid)) throw HttpError(400, "You have already guessed.")
        if (answerUuid != null && g.answers.none { it.uuid == answerUuid }) throw HttpError(400, "Unknown answer.")
        val win = answerUuid == authorAnswer(g).uuid
        return Guess(if (win) GUESS_COINS else 0, win, answerUuid).also { g.guesses[me.uuid] = it }
    }

    private fun listGames(me: U?, q: Map<String, String>): Any {
        val my = me?.uuid
        val other = q["another_user_uuid"]
        val sel: (G) -> Boolean = when (q["status_games"]) {
            "new_" -> { g -> (g.phase == "recruit" || g.phase == "start") && (my == null || !took(my, g)) }
            "play" -> { g -> g.phase == "finish" }
            "active" -> { g -> g.phase != "finish" && my != null && my in g.players }
            "history" -> { g -> g.phase == "finish" && my != null && took(my, g) }
            "author" -> { g -> my != null && g.author == my }
            "another_user_author" -> { g -> g.author == other }
            "another_user" -> { g -> g.phase != "finish" && other != null && other in g.players }
            else -> throw HttpError(400, "Unknown status_games.")
        }
        val tag = q["tag"]?.trim()?.removePrefix("#")?.lowercase().orEmpty()
        val page = maxOf(q["page"]?.toIntOrNull() ?: 1, 1)
        return games.values.reversed().filter { sel(it) && it.tag.lowercase().contains(tag) }
            .drop((page - 1) * GAMES_PAGE).take(GAMES_PAGE).map { gameJson(it, me) }
    }

    /** A game as the app's Game, with the fields that depend on who looks at it. */
    private fun gameJson(g: G, viewer: U?): Map<String, Any?> {
        val me = viewer?.uuid
        val fin = g.phase == "finish"
        val mine = g.answers.firstOrNull { it.user == me }
        return mapOf(
            "uuid" to g.uuid, "count_players" to g.count, "tag" to g.tag, "header" to g.header,
            "game_type" to g.type, "phase" to g.phase, "created" to g.created, "author_media" to g.media,
            "author" to userJson(users.getValue(g.author), null), "likes" to g.likes.toList(),
            // sorted by the random uuids, so the author's answer is not always first;
            // who wrote an answer shows once the game is finished
            "answers" to g.answers.sortedBy { it.uuid }.map { a ->
                mapOf("uuid" to a.uuid, "text" to a.text, "isMy" to (a.user == me),
                    "isMyVote" to (me != null && g.votes[me] == a.uuid),
                    "user_uuid" to a.user.takeIf { fin || it == me },
                    "coins" to (if (fin) g.charges[a.user]?.count ?: 0 else null))
            },
            "players" to g.players.map { userJson(users.getValue(it), null) },
            "guess" to g.guesses[me],
            // a viewer's own guess counts as that viewer's charge: the app's guessed screen reads the coins from charges
            "charges" to (g.charges.map { (u, c) -> mapOf("count" to c.count, "user_uuid" to u, "info_ru" to c.ru, "info_en" to c.en) } +
                listOfNotNull(g.guesses[me]?.let { mapOf("count" to it.coins, "user_uuid" to me,
                    "info_ru" to "за угаданный ответ автора ${it.coins}", "info_en" to "${it.coins} for guessing the author's answer") })),
            "share_link" to "$base/livme/maingame/?uuid=${g.uuid}",
            "user_answer_uuid" to mine?.uuid, "my_answer" to mine?.text,
            "votes" to g.votes.map { (u, a) -> mapOf("user_uuid" to u, "answer_uuid" to a) })
    }

    // ---- notifications ----

    private fun note(to: String, ru: String, en: String, user: String?, game: String?) {
        notes += Note(id(), to, now(), ru, en, user, game)
    }

    private fun noteJson(n: Note, me: U, lang: String): Map<String, Any?> {
        val actions = LinkedHashMap<String, Any>()
        n.user?.let { users[it] }?.let { actions["user"] = mapOf("type" to "user", "data" to userJson(it, null)) }
        n.game?.let { games[it] }?.let { actions["game"] = mapOf("type" to "game", "data" to gameJson(it, me)) }
        return mapOf("uuid" to n.uuid, "created" to n.created, "viewed" to n.viewed,
            "content" to (if (lang == "ru") n.ru else n.en), "mainAction" to actions.keys.lastOrNull(), "actions" to actions)
    }

    private fun ok() = mapOf("status" to "ok")
    private fun id() = UUID.randomUUID().toString()
    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date())

    companion object {
        private val AVATARS = listOf("avatar-1", "avatar-2", "avatar-3", "avatar-4", "avatar-5", "avatar-6")
        private const val FIELD = "gamefield-1"
        private const val USERS_PAGE = 20
        private const val GAMES_PAGE = 10
        private const val FOUND_COINS = 10
        private const val VOTE_COINS = 5
        private const val GUESS_COINS = 3
        // a 4 x 4 grey PNG, served for the avatar options
        private val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAADklEQVR4nGNoQAIMxHEAcFIYAYPG8BkAAAAASUVORK5CYII=")
        // a 75 x 101 green PNG, the game field: the 1500 x 2020 map's proportions
        private val FIELD_PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAEsAAABlCAIAAACKion7AAAAdklEQVR42u3PAQkAAAgDsGczl60saA2RwQosPfVbDA0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0Nz1oxhakeCSUzBQAAAABJRU5ErkJggg==")
    }
}
