// Stand-in for the recipe site's WordPress REST API, for running and testing the app here.
// This file holds the site's state in memory (loaded from seed.json on every start) and shapes
// each answer the way WordPress, BuddyPress, JWT Auth and the abn bookmarks plug-in give it.
package backend

import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** An answer other than 200, in WordPress's error shape unless [body] says otherwise. */
class ApiError(val status: Int, val code: String, message: String, val body: Any? = null) : Exception(message)

class Account(val id: Int, val login: String, val email: String, val password: String, val name: String,
              val description: String?, val profile: List<String>?) // profile: country, state, type, level
class Recipe(val id: Int, val date: String, val author: Int, val category: List<Int>, val name: String,
             val summary: String, val prep: List<String>, val cook: List<String>, val cuisine: String,
             val type: String, val calories: String, val yield: String, val video: String, val steps: List<String>,
             val items: List<String>?, val groups: Map<String, List<String>>?, val image: String?, val media: Int?)
class Term(val id: Int, val name: String)
class Media(val id: Int, val file: String, val guid: String?)
class BookmarkCat(val id: Int, val user: Int, var name: String, var privacy: String, val created: String, var modified: String?)
class Bookmark(val id: Int, val post: Int, val cat: Int, val created: String)
class Seed(val accounts: MutableList<Account>, val categories: List<Term>, val media: List<Media>,
           val bookmarkCategories: MutableList<BookmarkCat>, val bookmarks: MutableList<Bookmark>, val posts: List<Recipe>)

const val SITE = "https://www.cooking-api.example"
const val API = "$SITE/wp-json"
const val UPLOADS = "$SITE/wp-content/uploads/"

/** The site's content and members; every method runs under the caller's lock. */
class Site(seedFile: File) {
    private val seed = Gson().fromJson(seedFile.readText(Charsets.UTF_8), Seed::class.java)
    private val posts = seed.posts.sortedByDescending { it.date }
    private val tokens = HashMap<String, Account>()
    private var signups = 0
    private var lastAccount = seed.accounts.maxOf { it.id }
    private var lastBookmark = seed.bookmarks.maxOfOrNull { it.id } ?: 0
    private var lastBookmarkCat = seed.bookmarkCategories.maxOfOrNull { it.id } ?: 0

    private fun now() = LocalDateTime.now().withNano(0)
    private fun sqlDate() = now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    /**
     * A fixed hour is subtracted from every date, whatever the daylight saving. WordPress derives
     * date_gmt from the site's configured time zone.
     */
    private fun gmt(date: String) = LocalDateTime.parse(date).minusHours(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    private fun link(href: String, vararg extra: Pair<String, String>) = listOf(mapOf("href" to href, *extra))
    private fun slug(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "-").trim('-')
    private fun page(list: List<Any>, q: Map<String, String>, perPage: Int = 10): List<Any> {
        val size = q["per_page"]?.let { it.toIntOrNull()?.takeIf { n -> n in 1..100 } ?: badParam("per_page") } ?: perPage
        val number = q["page"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 1 } ?: badParam("page") } ?: 1
        // A page past the last gives an empty list here. For posts, WordPress instead answers 400
        // rest_post_invalid_page_number when page exceeds the page count.
        return list.drop((number - 1) * size).take(size)
    }
    private fun badParam(name: String): Nothing = throw ApiError(400, "rest_invalid_param", "Parámetro no válido: $name")
    private fun recipe(id: Int?) =
        posts.firstOrNull { it.id == id } ?: throw ApiError(404, "rest_post_invalid_id", "ID de entrada no válido.")

    // ---- jwt-auth, wp/v2 ----

    fun token(username: String?, password: String?): Any {
        val account = seed.accounts.firstOrNull {
            (it.login.equals(username, true) || it.email.equals(username, true)) && it.password == password
        } ?: throw ApiError(403, "jwt_auth_bad_auth", "Usuario o contraseña incorrectos.", mapOf("success" to false,
            "statusCode" to 403, "code" to "jwt_auth_bad_auth", "message" to "Usuario o contraseña incorrectos.",
            "data" to emptyList<Any>()))
        // The token is 64 random hex characters kept only in memory, with no expiry, and every
        // token is lost when the server restarts. The JWT Auth plugin issues a signed JWT in three
        // dot-separated parts, so clients should treat this value as opaque.
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return mapOf("success" to true, "statusCode" to 200, "code" to "jwt_auth_valid_credential", "message" to "Credenciales válidas",
            "data" to mapOf("token" to token, "id" to account.id, "email" to account.email, "nicename" to slug(account.login),
                "displayName" to account.name))
    }

    /** jwt-auth/v1/token/validate: whether the site still knows the token that the request carries. */
    fun validate(authorization: String?): Any {
        val valid = runCatching { member(authorization) }.isSuccess
        val answer = mapOf("success" to valid, "statusCode" to if (valid) 200 else 403,
            "code" to if (valid) "jwt_auth_valid_token" else "jwt_auth_invalid_token",
            "message" to if (valid) "El token es válido." else "El token no es válido.", "data" to emptyList<Any>())
        return if (valid) answer else throw ApiError(403, "jwt_auth_invalid_token", "El token no es válido.", answer)
    }

    fun member(authorization: String?): Account =
        authorization?.takeIf { it.startsWith("Bearer ", true) }?.let { tokens[it.substring(7).trim()] }
            ?: throw ApiError(401, "rest_not_logged_in", "Lo siento, no tienes permisos para hacer eso.")

    fun categories(q: Map<String, String>) = page(seed.categories.map { c ->
        mapOf("id" to c.id, "count" to posts.count { c.id in it.category }, "description" to "",
            "link" to "$SITE/category/${slug(c.name)}/", "name" to c.name, "slug" to slug(c.name), "taxonomy" to "category",
            "parent" to 0, "meta" to emptyList<Any>(), "acf" to emptyList<Any>(), "yoast_head" to "",
            "_links" to mapOf("self" to link("$API/wp/v2/categories/${c.id}"), "collection" to link("$API/wp/v2/categories"),
                "about" to link("$API/wp/v2/taxonomies/category"), "wp:post_type" to link("$API/wp/v2/posts?category=${c.id}")))
    }, q)

    fun posts(q: Map<String, String>): List<Any> {
        val wanted = q["category"]?.split(",")?.map { it.trim().toIntOrNull() ?: badParam("category") }
        return page(posts.filter { p -> wanted == null || p.category.any { it in wanted } }.map { post(it) }, q)
    }

    fun post(id: Int?) = post(recipe(id))

    private fun post(p: Recipe): Map<String, Any> {
        val link = "$SITE/${slug(p.name)}/"
        val ingredients = if (p.groups != null) mapOf("abn_recipes_ingredients_group_selector" to true,
            "abn_recipes_ingredients_items" to false,
            "abn_recipes_ingredients_groups" to p.groups.map { (name, items) ->
                mapOf("abn_recipes_ingredients_group" to mapOf("abn_recipes_ingredients_group" to name,
                    "abn_recipes_ingredients_items" to items.map { mapOf("abn_recipes_ingredients_item" to it) }))
            })
        else mapOf("abn_recipes_ingredients_group_selector" to false, "abn_recipes_ingredients_groups" to false,
            "abn_recipes_ingredients_items" to (p.items ?: emptyList()).map { mapOf("abn_recipes_ingredients_item" to it) })
        val acf = mapOf("abn_recipes_image" to (p.image?.let { UPLOADS + it } ?: "false"), "abn_recipes_nombre" to p.name,
            "abn_recipes_sumario" to p.summary,
            "abn_recipes_preptime" to mapOf("abn_recipes_preptime_hours" to p.prep[0], "abn_recipes_preptime_minutes" to p.prep[1]),
            "abn_recipes_cooktime" to mapOf("abn_recipes_cooktime_hours" to p.cook[0], "abn_recipes_cooktime_minutes" to p.cook[1]),
            "abn_recipes_cuisine" to p.cuisine, "abn_recipes_category" to p.type,
            "abn_recipes_others" to mapOf("abn_recipes_calories" to p.calories, "abn_recipes_yield" to p.yield),
            "abn_recipes_ingredients" to ingredients,
            "abn_recipes_instructions" to p.steps.map { mapOf("abn_recipes_instructions_step" to it) },
            "abn_recipes_video" to p.video, "abn_recipes_notes" to "", "abn_post_content_old" to "")
        val links = linkedMapOf<String, Any>("self" to link("$API/wp/v2/posts/${p.id}"), "collection" to link("$API/wp/v2/posts"),
            "about" to link("$API/wp/v2/types/post"), "author" to link("$API/wp/v2/users/${p.author}"))
        if (p.media != null) links["wp:featuredmedia"] = link("$API/wp/v2/media/${p.media}")
        links["wp:attachment"] = link("$API/wp/v2/media?parent=${p.id}")
        links["wp:term"] = link("$API/wp/v2/categories?post=${p.id}", "taxonomy" to "category")
        return linkedMapOf("id" to p.id, "date" to p.date, "date_gmt" to gmt(p.date), "guid" to mapOf("rendered" to "$SITE/?p=${p.id}"),
            "modified" to p.date, "modified_gmt" to gmt(p.date), "slug" to slug(p.name), "status" to "publish", "type" to "post",
            "link" to link, "title" to mapOf("rendered" to p.name), "content" to mapOf("rendered" to p.summary + p.steps.joinToString("")),
            "excerpt" to mapOf("rendered" to p.summary), "author" to p.author, "featured_media" to (p.media ?: 0),
            "comment_status" to "open", "ping_status" to "open", "sticky" to false, "template" to "", "format" to "standard",
            "meta" to emptyList<Any>(), "category" to p.category, "tags" to emptyList<Any>(), "acf" to acf, "yoast_head" to "",
            "gt_translate_keys" to emptyList<Any>(), "_links" to links)
    }

    fun media(id: Int?): Any {
        val m = seed.media.firstOrNull { it.id == id } ?: throw ApiError(404, "rest_post_invalid_id", "ID de entrada no válido.")
        val owner = posts.firstOrNull { it.media == m.id }
        val name = m.file.substringAfterLast('/').substringBeforeLast('.')
        val date = owner?.date ?: "2023-01-01T00:00:00"
        // Width 1200, height 800, the JPEG type and a single thumbnail size are fixed for every
        // item, whatever the file. WordPress reports each file's real dimensions and every
        // generated size.
        return mapOf("id" to m.id, "date" to date, "date_gmt" to gmt(date),
            "guid" to mapOf("rendered" to (m.guid ?: "http://www.cooking-api.example/wp-content/uploads/${m.file}")),
            "modified" to date, "modified_gmt" to gmt(date), "slug" to name, "status" to "inherit", "type" to "attachment",
            "link" to "$SITE/${owner?.let { slug(it.name) + "/" } ?: ""}$name/", "title" to mapOf("rendered" to name),
            "author" to (owner?.author ?: 1), "comment_status" to "open", "ping_status" to "closed", "template" to "",
            "meta" to emptyList<Any>(), "acf" to emptyList<Any>(), "yoast_head" to "", "description" to mapOf("rendered" to ""),
            "caption" to mapOf("rendered" to ""), "alt_text" to (owner?.name ?: ""), "media_type" to "image", "mime_type" to "image/jpeg",
            "media_details" to mapOf("width" to 1200, "height" to 800, "file" to m.file, "sizes" to mapOf("thumbnail" to mapOf(
                "file" to "$name-150x150.jpg", "width" to 150, "height" to 150, "mime_type" to "image/jpeg",
                "source_url" to UPLOADS + m.file.substringBeforeLast('/') + "/$name-150x150.jpg"))),
            "post" to (owner?.id ?: 0), "source_url" to UPLOADS + m.file,
            "_links" to mapOf("self" to link("$API/wp/v2/media/${m.id}"), "collection" to link("$API/wp/v2/media"),
                "about" to link("$API/wp/v2/types/attachment"), "author" to link("$API/wp/v2/users/${owner?.author ?: 1}")))
    }

    fun user(id: Int?): Any {
        val a = seed.accounts.firstOrNull { it.id == id } ?: throw ApiError(404, "rest_user_invalid_id", "ID de usuario no válido.")
        return mapOf("id" to a.id, "name" to a.name, "description" to (a.description ?: ""), "link" to "$SITE/author/${slug(a.login)}/",
            "slug" to slug(a.login),
            "_links" to mapOf("self" to link("$API/wp/v2/users/${a.id}"), "collection" to link("$API/wp/v2/users")))
    }

    fun search(q: Map<String, String>): List<Any> {
        // Only the slugified title is matched, so accents and punctuation are ignored. WordPress
        // search also looks in the post content and excerpt.
        val term = slug(q["search"] ?: "").replace('-', ' ')
        return page(posts.filter { slug(it.name).replace('-', ' ').contains(term) }.map { p ->
            mapOf("id" to p.id, "title" to p.name, "url" to "$SITE/${slug(p.name)}/", "type" to "post", "subtype" to "post",
                "_links" to mapOf("self" to link("$API/wp/v2/posts/${p.id}"), "about" to link("$API/wp/v2/types/post"),
                    "collection" to link("$API/wp/v2/search")))
        }, q)
    }

    // ---- BuddyPress ----

    fun signup(f: Map<String, String>): Any {
        val missing = listOf("user_login", "user_email", "user_name", "password").filter { f[it].isNullOrBlank() }
        if (missing.isNotEmpty()) throw ApiError(400, "rest_missing_callback_param", "Parámetros que faltan: ${missing.joinToString()}")
        val login = f.getValue("user_login").trim()
        val email = f.getValue("user_email").trim()
        if (seed.accounts.any { it.login.equals(login, true) || it.email.equals(email, true) })
            throw ApiError(500, "bp_rest_signup_cannot_create", "Ese nombre de usuario o correo electrónico ya está en uso.")
        val name = f.getValue("user_name").trim()
        // The new account can sign in at once. In BuddyPress, a signup stays pending until it is
        // activated with its activation key.
        seed.accounts += Account(++lastAccount, login, email, f.getValue("password"), name, "", null)
        val date = now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        return listOf(mapOf("id" to ++signups, "user_login" to login, "user_email" to email, "user_name" to name,
            "registered" to date, "date_sent" to date, "activation_key" to UUID.randomUUID().toString().replace("-", ""),
            "count_sent" to 1, "meta" to mapOf("field_1" to name, "profile_field_ids" to 1)))
    }

    fun members(q: Map<String, String>) =
        seed.accounts.filter { q["search"] == null || it.login.equals(q["search"], true) }.map { memberData(it) }

    fun memberData(a: Account): Any {
        val values = listOf(a.name, a.description ?: "") + (a.profile ?: listOf("", "", "", ""))
        val fields = listOf("Nombre", "Sobre mí", "País", "Provincia", "Tipo", "Nivel").mapIndexed { i, label ->
            val v = values[i]
            mapOf("name" to label, "id" to i + 1, "value" to mapOf("raw" to v, "unserialized" to listOfNotNull(v.ifEmpty { null }),
                "rendered" to if (v.isEmpty()) "" else "<p>$v</p>"))
        }
        val avatar = "//www.cooking-api.example/wp-content/uploads/avatars/${URLEncoder.encode(a.login, "UTF-8")}.jpg"
        return mapOf("id" to a.id, "name" to a.name, "user_login" to a.login, "link" to "$SITE/miembros/${slug(a.login)}/",
            "member_types" to emptyList<Any>(),
            "xprofile" to mapOf("groups" to listOf(mapOf("name" to "Base", "id" to 1, "fields" to fields))),
            "friendship_status" to false, "friendship_status_slug" to "", "mention_name" to slug(a.login),
            "avatar_urls" to mapOf("full" to "$avatar?s=150", "thumb" to "$avatar?s=50"),
            "_links" to mapOf("self" to link("$API/buddypress/v1/members/${a.id}"), "collection" to link("$API/buddypress/v1/members")))
    }

    // ---- abn bookmarks plug-in (always for the member of the token) ----

    private fun ownCat(a: Account, id: String?, status: Int = 404) =
        seed.bookmarkCategories.firstOrNull { it.user == a.id && it.id.toString() == id }
            ?: throw ApiError(status, "abn_bookmark_category_not_found", "Categoría de favoritos no encontrada.")
    private fun privacy(value: String?) = value?.trim()?.takeIf { it == "0" || it == "1" } ?: badParam("privacy")

    private fun owns(a: Account, b: Bookmark) = seed.bookmarkCategories.any { it.id == b.cat && it.user == a.id }

    fun bookmarks(a: Account) = seed.bookmarks.filter { owns(a, it) }.map {
        mapOf("id" to "${it.id}", "object_id" to "${it.post}", "object_type" to "post", "cat_id" to "${it.cat}",
            "user_id" to "${a.id}", "created_date" to it.created, "modyfied_date" to it.created)
    }

    fun addBookmark(a: Account, postId: String?, catId: String?): Int {
        val cat = ownCat(a, catId, 400)
        val post = posts.firstOrNull { it.id.toString() == postId } ?: badParam("post_id")
        seed.bookmarks += Bookmark(++lastBookmark, post.id, cat.id, sqlDate())
        return 1
    }

    fun deleteBookmark(a: Account, id: String?): Int {
        val b = seed.bookmarks.firstOrNull { it.id.toString() == id && owns(a, it) }
            ?: throw ApiError(404, "abn_bookmark_not_found", "Favorito no encontrado.")
        seed.bookmarks -= b
        return 1
    }

    fun bookmarkCategories(a: Account) = seed.bookmarkCategories.filter { it.user == a.id }.map {
        mapOf("id" to "${it.id}", "cat_name" to it.name, "user_id" to "${it.user}", "privacy" to it.privacy,
            "created_date" to it.created, "modyfied_date" to (it.modified ?: it.created))
    }

    fun addBookmarkCategory(a: Account, name: String?, privacy: String?): Int {
        if (name.isNullOrBlank()) badParam("cat_name")
        val date = sqlDate()
        seed.bookmarkCategories += BookmarkCat(++lastBookmarkCat, a.id, name.trim(),
            privacy(privacy ?: "1"), date, date)
        return 1
    }

    fun editBookmarkCategory(a: Account, q: Map<String, String>): Int {
        val cat = ownCat(a, q["id"])
        val name = q["cat_name"]?.trim()?.takeIf { it.isNotEmpty() } ?: badParam("cat_name")
        cat.privacy = privacy(q["privacy"] ?: cat.privacy)
        cat.name = name
        cat.modified = sqlDate()
        return 1
    }

    fun deleteBookmarkCategory(a: Account, id: String?): Int {
        val cat = ownCat(a, id)
        seed.bookmarks.removeAll { it.cat == cat.id }
        seed.bookmarkCategories -= cat
        return 1
    }
}
