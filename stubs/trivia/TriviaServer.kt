// Stand-in for the public trivia web API, which can't be reached here: a small HTTP server on this
// machine that answers api_count.php and api.php the way that API does, from the question bank in
// questions.json beside it (or a bank given as JSON text). The app reaches it when the system
// property trivia.url holds its url.
package trivia

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections

class TriviaServer(
    bank: String = TriviaServer::class.java.getResource("questions.json")!!.readText()
) : AutoCloseable {
    /** category id -> difficulty -> questions, each [question, correct answer, three wrong ones] */
    private val bank: Map<String, Map<String, List<List<String>>>> =
        Gson().fromJson(bank, object : TypeToken<Map<String, Map<String, List<List<String>>>>>() {}.type)
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request received, as path and query. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val answer = when (exchange.requestURI.path) {
                "/api_count.php" -> count(query["category"] ?: "")
                "/api.php" -> questions(query)
                else -> null
            }
            val body = (answer?.let { gson.toJson(it) } ?: "Not found").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun count(category: String): Map<String, Any> {
        val counts = DIFFICULTIES.associate { "total_${it}_question_count" to (bank[category]?.get(it)?.size ?: 0) }
        return mapOf(
            "category_id" to (category.toIntOrNull() ?: 0),
            "category_question_count" to counts + ("total_question_count" to counts.values.sum())
        )
    }

    /** response_code 0: success, 1: fewer questions than asked for, 2: an invalid parameter. */
    private fun questions(query: Map<String, String>): Map<String, Any> {
        val amount = query["amount"]?.toIntOrNull() ?: 0
        val category = query["category"]
        val difficulty = query["difficulty"]
        val type = query["type"]
        val encode = query["encode"]
        if (amount < 1 || (category != null && category !in bank) ||
            (difficulty != null && difficulty !in DIFFICULTIES) ||
            (type != null && type !in listOf("multiple", "boolean")) || (encode != null && encode != "url3986")
        ) return mapOf("response_code" to 2, "results" to emptyList<Any>())
        val pool = bank.filterKeys { category == null || it == category }.flatMap { (id, byDifficulty) ->
            byDifficulty.filterKeys { difficulty == null || it == difficulty }
                .flatMap { (level, list) -> list.map { Triple(id, level, it) } }
        }.takeIf { type != "boolean" }.orEmpty()
        if (pool.size < amount) return mapOf("response_code" to 1, "results" to emptyList<Any>())
        val text = { s: String -> if (encode == null) s else rfc3986(s) }
        val results = pool.shuffled().take(amount).map { (id, level, q) ->
            mapOf(
                "type" to text("multiple"), "difficulty" to text(level), "category" to text(id),
                "question" to text(q[0]), "correct_answer" to text(q[1]),
                "incorrect_answers" to q.drop(2).map(text)
            )
        }
        return mapOf("response_code" to 0, "results" to results)
    }

    private fun rfc3986(s: String) =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    override fun close() = server.stop(0)

    private companion object {
        val DIFFICULTIES = listOf("easy", "medium", "hard")
    }
}
