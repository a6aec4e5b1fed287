// Stand-in for the recipe site's WordPress REST API, for running and testing the app here.
// A small HTTP server on 127.0.0.1 that serves the routes of service/Endpoints.kt under /wp-json/
// from the in-memory state of Site (seeded from stubs/backend/seed.json on every start).
// Run alone: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args=8080
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer(port: Int = 0, seed: File = File(System.getProperty("backend.seed", "stubs/backend/seed.json"))) {

    private val site = Site(seed)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val executor: ExecutorService = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/wp-json/"

    init {
        server.executor = executor
        server.createContext("/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** Closes the socket at once, so a new server can bind the same port right after. */
    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to synchronized(site) { route(exchange) }
        } catch (e: ApiError) {
            e.status to (e.body ?: mapOf("code" to e.code, "message" to e.message, "data" to mapOf("status" to e.status)))
        } catch (e: com.google.gson.JsonParseException) {
            400 to mapOf("code" to "rest_invalid_json", "message" to "El cuerpo JSON no es válido.", "data" to mapOf("status" to 400))
        } catch (e: Exception) {
            500 to mapOf("code" to "internal_server_error", "message" to e.toString(), "data" to mapOf("status" to 500))
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        // Only Content-Type is set on every answer. WordPress also sends X-WP-Total and
        // X-WP-TotalPages on collection answers, so callers cannot read totals from this server.
        exchange.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path.removePrefix("/wp-json/").trim('/')
        val q = decodeForm(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val id = path.substringAfterLast('/').toIntOrNull()
        fun json(): JsonObject = JsonParser.parseString(text.ifBlank { "{}" }).takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiError(400, "rest_invalid_json", "El cuerpo JSON no es válido.")
        fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString
        fun under(prefix: String) = path.startsWith("$prefix/") && path.count { it == '/' } == prefix.count { it == '/' } + 1
        if (!exchange.requestURI.path.startsWith("/wp-json/")) noRoute()
        return when (method) {
            "GET" -> when {
                path == "wp/v2/categories" -> site.categories(q)
                path == "wp/v2/posts" -> site.posts(q)
                // A last segment that is not a number gives a null id, so the answer is that
                // item's own 404, such as rest_post_invalid_id. WordPress matches only numeric ids
                // on these routes and answers rest_no_route instead.
                under("wp/v2/posts") -> site.post(id)
                under("wp/v2/media") -> site.media(id)
                under("wp/v2/users") -> site.user(id)
                path == "wp/v2/search" -> site.search(q)
                path == "buddypress/v1/members" -> site.members(q)
                path == "buddypress/v1/members/me" -> site.memberData(site.member(auth))
                path == "abn/v1/bookmarks" -> site.bookmarks(site.member(auth))
                path == "abn/v1/bookmarks/categories" -> site.bookmarkCategories(site.member(auth))
                else -> noRoute()
            }
            "POST" -> when (path) {
                "jwt-auth/v1/token" -> json().let { site.token(it.str("username"), it.str("password")) }
                "jwt-auth/v1/token/validate" -> site.validate(auth)
                "buddypress/v1/signup" -> site.signup(decodeForm(text))
                "abn/v1/bookmarks" -> site.member(auth).let { a ->
                    json().let { site.addBookmark(a, it.str("post_id"), it.str("bookmark_cat_id")) } }
                "abn/v1/bookmarks/categories" -> site.member(auth).let { a ->
                    json().let { site.addBookmarkCategory(a, it.str("cat_name"), it.str("privacy")) } }
                else -> noRoute()
            }
            "PUT" -> if (path == "abn/v1/bookmarks/categories") site.editBookmarkCategory(site.member(auth), q) else noRoute()
            "DELETE" -> when (path) {
                "abn/v1/bookmarks" -> site.deleteBookmark(site.member(auth), q["id"])
                "abn/v1/bookmarks/categories" -> site.deleteBookmarkCategory(site.member(auth), q["id"])
                else -> noRoute()
            }
            else -> noRoute()
        }
    }

    private fun noRoute(): Nothing =
        throw ApiError(404, "rest_no_route", "No se ha encontrado ninguna ruta que coincida con la URL y el método de la solicitud.")

    /** Query strings and form bodies, decoded as UTF-8 ("+" and %20 both give a space). */
    private fun decodeForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    companion object {
        /** args[0] = port (default 8080); prints the base URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.getOrNull(0)?.toInt() ?: 8080)
            println(server.baseUrl)
            Thread.currentThread().join()
        }
    }
}
