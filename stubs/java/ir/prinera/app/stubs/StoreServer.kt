/*
 * Stand-in for the shop's servers (store.example and shop.example), which cannot be reached here.
 * It serves the JSON contract the app's data/remote read, over HTTPS on 127.0.0.1:443, in
 * memory, seeded from stubs/data/store.json: products and search, carts per Cart-Token with real
 * totals, coupons and shipping, checkout and orders, accounts with a challenge question, Bearer
 * tokens, profiles, wishlists, posts and the daily discount. Product images are solid placeholder
 * PNGs made per path. Run it alone: see README.md.
 */
package ir.prinera.app.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random

class StoreServer(private val data: JsonObject) {

    private class Reply(val code: Int, val body: JsonElement, val cartToken: String? = null)
    private class Failure(val code: Int, message: String) : Exception(message)

    private class Line(val key: String, val productId: Int, val variationId: Int?, var quantity: Int)
    private class Cart {
        val lines = mutableListOf<Line>()
        val coupons = mutableListOf<String>()
        var rateId: String? = null
        var billing = JsonObject()
        var shipping = JsonObject()
    }
    private class Account(val email: String, val password: String) {
        var firstName = ""
        var lastName = ""
        var phone = ""
        val orders = mutableListOf<JsonObject>()
        val wishlist = linkedSetOf<Int>()
        val name get() = "$firstName $lastName".trim().ifBlank { email.substringBefore('@') }
    }

    private val products = data.getAsJsonArray("products").map { it.asJsonObject }.associateBy { it["id"].asInt }
    private val rates = data.getAsJsonArray("shipping_rates").map { it.asJsonObject }
    private val coupons = data.getAsJsonArray("coupons").map { it.asJsonObject }
    private val posts = data.getAsJsonArray("posts").map { it.asJsonObject }.sortedByDescending { it["id"].asInt }
    private val carts = mutableMapOf<String, Cart>()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, String>()
    private var lastOrderNumber = 1000

    private fun message(code: Int, text: String) = Reply(code, JsonObject().apply {
        addProperty("success", false)
        addProperty("message", text)
    })

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                null -> add(k, null)
                is JsonElement -> add(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }
    }

    private fun array(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun image(productId: Int, index: Int = 1) = "https://store.example/wp-content/uploads/stub/product-$productId-$index.png"

    private fun price(p: JsonObject) = p["sale_price"].asString.ifBlank { p["regular_price"].asString }

    private fun inStock(p: JsonObject) = p["stock_status"].asString == "instock"

    private fun summary(p: JsonObject) = obj(
        "id" to p["id"].asInt, "name" to p["name"].asString, "image" to image(p["id"].asInt),
        "price" to price(p), "regular_price" to p["regular_price"].asString, "sale_price" to p["sale_price"].asString,
        "on_sale" to p["sale_price"].asString.isNotBlank(), "permalink" to "https://store.example/product/${p["id"].asInt}"
    )

    private fun detail(p: JsonObject) = summary(p).apply {
        addProperty("success", true)
        addProperty("type", p["type"].asString)
        addProperty("description", p["description"].asString)
        addProperty("short_description", p["short_description"].asString)
        add("images", array((1..2).map { JsonParser.parseString("\"${image(p["id"].asInt, it)}\"") }))
        addProperty("in_stock", inStock(p))
        addProperty("stock_status", p["stock_status"].asString)
        add("attributes", p["attributes"])
        add("variations", array(p.getAsJsonArray("variations").map { v ->
            val o = v.asJsonObject
            obj(
                "id" to o["id"].asInt, "attributes" to o["attributes"], "price" to price(o),
                "regular_price" to o["regular_price"].asString, "sale_price" to o["sale_price"].asString,
                "in_stock" to inStock(o), "stock_status" to o["stock_status"].asString, "purchasable" to true
            )
        }))
    }

    // ── Cart ────────────────────────────────────────────────────────────────────────────────

    private fun variationOf(line: Line): JsonObject? = line.variationId?.let { id ->
        products.getValue(line.productId).getAsJsonArray("variations").map { it.asJsonObject }.first { it["id"].asInt == id }
    }

    private fun lineTotal(line: Line): Long =
        price(variationOf(line) ?: products.getValue(line.productId)).toLong() * line.quantity

    private fun cartJson(cart: Cart): JsonObject {
        val itemsTotal = cart.lines.sumOf { lineTotal(it) }
        val percent = cart.coupons.sumOf { code -> coupon(code)!!["percent"].asLong }
        val discount = itemsTotal * percent / 100
        val rateId = cart.rateId ?: rates.first()["rate_id"].asString
        val shipping = if (cart.lines.isEmpty()) 0L else rates.first { it["rate_id"].asString == rateId }["price"].asLong
        val items = cart.lines.map { line ->
            val product = products.getValue(line.productId)
            val variation = variationOf(line)
            val attributes = product.getAsJsonArray("attributes").map { it.asJsonObject }
            obj(
                "key" to line.key, "id" to line.productId, "name" to product["name"].asString, "quantity" to line.quantity,
                "images" to array(listOf(obj("thumbnail" to image(line.productId)))),
                "totals" to obj("line_total" to lineTotal(line).toString()),
                "item_data" to JsonArray(),
                "variation" to array(variation?.getAsJsonObject("attributes")?.entrySet().orEmpty().map { (name, value) ->
                    val attribute = attributes.first { it["name"].asString == name }
                    val label = attribute.getAsJsonArray("options").map { it.asJsonObject }
                        .first { it["value"].asString == value.asString }["label"].asString
                    obj("attribute" to attribute["label"].asString, "value" to label)
                })
            )
        }
        // The totals hold only the four amounts as strings, with no currency_code, currency_symbol
        // or currency_minor_unit fields, which the WooCommerce Store API adds to its cart totals.
        return obj(
            "items" to array(items),
            "coupons" to array(cart.coupons.map { obj("code" to it) }),
            "shipping_rates" to array(listOf(obj("package_id" to 0, "shipping_rates" to array(rates.map {
                obj("rate_id" to it["rate_id"].asString, "name" to it["name"].asString, "price" to it["price"].asString,
                    "selected" to (it["rate_id"].asString == rateId))
            })))),
            "totals" to obj(
                "total_items" to itemsTotal.toString(), "total_discount" to discount.toString(),
                "total_shipping" to shipping.toString(), "total_price" to (itemsTotal - discount + shipping).toString()
            )
        )
    }

    private fun coupon(code: String) = coupons.firstOrNull { it["code"].asString.equals(code, ignoreCase = true) }

    private fun store(method: String, path: String, query: Map<String, String>, body: JsonObject, cartToken: String?, account: Account?): Reply {
        val token = cartToken?.takeIf { it in carts } ?: UUID.randomUUID().toString()
        val cart = carts.getOrPut(token) { Cart() }
        val reply = { r: JsonObject -> Reply(200, r, token) }
        // POST routes here check no Nonce header; the WooCommerce Store API answers 401 to a cart
        // write that carries neither a Nonce nor a Cart-Token.
        when ("$method $path") {
            "GET /cart" -> return reply(cartJson(cart))
            "POST /cart/add-item" -> {
                val product = products[body["id"]?.asInt] ?: throw Failure(404, "محصول پیدا نشد")
                val quantity = body["quantity"]?.asInt ?: 1
                if (quantity < 1) throw Failure(400, "تعداد نامعتبر است")
                val chosen = body.getAsJsonArray("variation")?.associate { v ->
                    v.asJsonObject["attribute"].asString to v.asJsonObject["value"].asString
                }.orEmpty()
                val variation = if (product["type"].asString == "variable") {
                    product.getAsJsonArray("variations").map { it.asJsonObject }.firstOrNull { v ->
                        v.getAsJsonObject("attributes").entrySet().all { (name, value) -> chosen[name] == value.asString }
                    } ?: throw Failure(400, "یک گزینه از محصول را انتخاب کنید")
                } else null
                if (!inStock(variation ?: product)) throw Failure(400, "این محصول موجود نیست")
                val key = "${product["id"].asInt}-${variation?.get("id")?.asInt ?: 0}"
                cart.lines.firstOrNull { it.key == key }?.let { it.quantity += quantity }
                    ?: cart.lines.add(Line(key, product["id"].asInt, variation?.get("id")?.asInt, quantity))
                return reply(cartJson(cart))
            }
            "POST /cart/remove-item" -> {
                if (!cart.lines.removeIf { it.key == query["key"] }) throw Failure(404, "این ردیف در سبد خرید نیست")
                return reply(cartJson(cart))
            }
            "POST /cart/update-customer" -> {
                body.getAsJsonObject("billing_address")?.let { cart.billing = it }
                body.getAsJsonObject("shipping_address")?.let { cart.shipping = it }
                return reply(cartJson(cart))
            }
            "POST /cart/select-shipping-rate" -> {
                val rate = rates.firstOrNull { it["rate_id"].asString == query["rate_id"] } ?: throw Failure(400, "روش ارسال نامعتبر است")
                if (query["package_id"] != "0") throw Failure(400, "بسته ارسال نامعتبر است")
                cart.rateId = rate["rate_id"].asString
                return reply(cartJson(cart))
            }
            "POST /cart/apply-coupon" -> {
                val code = coupon(query["code"].orEmpty()) ?: throw Failure(400, "کد تخفیف «${query["code"]}» معتبر نیست")
                // Applying a code that the cart already holds is silently accepted here and the
                // list is left unchanged, while the WooCommerce Store API answers with an error
                // saying the coupon has already been applied.
                if (cart.coupons.none { it.equals(code["code"].asString, true) }) cart.coupons.add(code["code"].asString)
                return reply(cartJson(cart))
            }
            "POST /cart/remove-coupon" -> {
                cart.coupons.removeIf { it.equals(query["code"], ignoreCase = true) }
                return reply(cartJson(cart))
            }
            "GET /checkout" -> return reply(obj("billing_address" to cart.billing, "shipping_address" to cart.shipping))
            "POST /checkout" -> {
                val json = cartJson(cart)
                if (cart.lines.isEmpty()) throw Failure(400, "سبد خرید خالی است")
                val total = json.getAsJsonObject("totals")["total_price"].asString
                if (body["expected_total"]?.asString != total) throw Failure(409, "مبلغ سفارش تغییر کرده است")
                body.getAsJsonObject("billing_address")?.let { cart.billing = it }
                body.getAsJsonObject("shipping_address")?.let { cart.shipping = it }
                val number = ++lastOrderNumber
                val order = obj(
                    "id" to number, "number" to number.toString(), "status" to "on-hold", "status_label" to "در انتظار پرداخت",
                    "date" to LocalDate.now().toString(), "total" to total, "currency" to "تومان",
                    "items" to array(json.getAsJsonArray("items").map {
                        val item = it.asJsonObject
                        obj("name" to item["name"].asString, "quantity" to item["quantity"].asInt,
                            "total" to item.getAsJsonObject("totals")["line_total"].asString)
                    })
                )
                account?.orders?.add(0, order)
                cart.lines.clear()
                cart.coupons.clear()
                // Only the id, number and status come back, and no payment_method is required on
                // the way in; the WooCommerce Store API checkout also returns order_key, billing,
                // shipping and payment_result.
                return reply(obj("order_id" to number, "order_number" to number.toString(), "status" to "on-hold"))
            }
        }
        throw Failure(404, "مسیر پیدا نشد")
    }

    // ── Accounts and wishlists ──────────────────────────────────────────────────────────────

    private fun signedIn(account: Account): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return Reply(200, obj("success" to true, "token" to token, "user" to obj("name" to account.name, "email" to account.email)))
    }

    private fun auth(method: String, path: String, body: JsonObject, bearer: String?): Reply {
        val email = body["email"]?.asString?.trim()?.lowercase().orEmpty()
        when ("$method $path") {
            "GET /challenge" -> {
                val a = Random.nextInt(2, 10)
                val b = Random.nextInt(2, 10)
                val id = UUID.randomUUID().toString()
                challenges[id] = (a + b).toString()
                return Reply(200, obj("success" to true, "challenge_id" to id, "question" to "حاصل $a + $b چند است؟"))
            }
            "POST /register" -> {
                // A question stays open until it is answered right, so the form can be tried again.
                val challengeId = body["challenge_id"]?.asString.orEmpty()
                val expected = challenges[challengeId]
                if (expected == null || expected != body["answer"]?.asString?.trim()) return message(400, "پاسخ سؤال امنیتی درست نیست")
                if (!email.contains('@')) return message(400, "ایمیل معتبر نیست")
                if (email in accounts) return message(409, "این ایمیل قبلاً ثبت شده است")
                val password = body["password"]?.asString.orEmpty()
                if (password.length < 6) return message(400, "رمز عبور باید دست‌کم ۶ نویسه باشد")
                challenges.remove(challengeId)
                return signedIn(Account(email, password).also { accounts[email] = it })
            }
            "POST /login" -> {
                val account = accounts[email]
                if (account == null || account.password != body["password"]?.asString) return message(401, "ایمیل یا رمز عبور نادرست است")
                return signedIn(account)
            }
            "POST /forgot-password" -> {
                if (email !in accounts) return message(404, "حسابی با این ایمیل پیدا نشد")
                return Reply(200, obj("success" to true, "message" to "لینک بازیابی رمز عبور به ایمیل شما فرستاده شد"))
            }
        }
        val account = tokens[bearer] ?: return message(401, "نشست کاربری نامعتبر است")
        return when ("$method $path") {
            "GET /me" -> Reply(200, obj("success" to true, "user" to obj("name" to account.name, "email" to account.email)))
            "GET /profile" -> Reply(200, obj("success" to true, "first_name" to account.firstName, "last_name" to account.lastName,
                "phone" to account.phone, "email" to account.email))
            "POST /profile" -> {
                account.firstName = body["first_name"]?.asString.orEmpty()
                account.lastName = body["last_name"]?.asString.orEmpty()
                account.phone = body["phone"]?.asString.orEmpty()
                Reply(200, obj("success" to true, "email" to account.email))
            }
            "POST /logout" -> {
                tokens.remove(bearer)
                Reply(200, obj("success" to true))
            }
            "GET /orders" -> Reply(200, obj("success" to true, "count" to account.orders.size, "orders" to array(account.orders)))
            else -> message(404, "مسیر پیدا نشد")
        }
    }

    private fun wishlist(method: String, path: String, body: JsonObject, account: Account?): Reply {
        account ?: return message(401, "نشست کاربری نامعتبر است")
        when ("$method $path") {
            "GET " -> return Reply(200, obj("success" to true, "items" to array(account.wishlist.map { id ->
                val p = products.getValue(id)
                obj("product_id" to id, "name" to p["name"].asString, "image" to image(id), "price" to price(p))
            })))
            "POST /add", "POST /remove" -> {
                val id = body["product_id"]?.asInt?.takeIf { it in products } ?: return message(404, "محصول پیدا نشد")
                if (path == "/add") account.wishlist.add(id) else account.wishlist.remove(id)
                return Reply(200, obj("success" to true))
            }
        }
        return message(404, "مسیر پیدا نشد")
    }

    // ── Catalogue and content ───────────────────────────────────────────────────────────────

    private fun post(p: JsonObject) = obj(
        "id" to p["id"].asInt, "date" to p["date"].asString, "link" to "https://shop.example/?p=${p["id"].asInt}",
        "title" to obj("rendered" to p["title"].asString), "content" to obj("rendered" to p["content"].asString)
    )

    private fun route(method: String, path: String, query: Map<String, String>, body: JsonObject, headers: (String) -> String?): Reply {
        val bearer = headers("Authorization")?.removePrefix("Bearer ")
        return when {
            path.startsWith("/wp-json/wc/store/v1/") ->
                store(method, path.removePrefix("/wp-json/wc/store/v1"), query, body, headers("Cart-Token"), tokens[bearer])
            path.startsWith("/wp-json/shop/v1/auth/") -> auth(method, path.removePrefix("/wp-json/shop/v1/auth"), body, bearer)
            path.startsWith("/wp-json/shop/v1/wishlist") -> wishlist(method, path.removePrefix("/wp-json/shop/v1/wishlist"), body, tokens[bearer])
            path == "/wp-json/store/v1/products" -> {
                val category = query["category"]
                val search = query["search"]?.trim()
                val found = products.values.filter { p ->
                    (category == null || p["category"].asString == category) &&
                        (search == null || p["name"].asString.contains(search, ignoreCase = true))
                }
                Reply(200, obj("success" to true, "category" to category.orEmpty(), "count" to found.size,
                    "products" to array(found.map { summary(it) })))
            }
            path.startsWith("/wp-json/store/v1/products/") ->
                products[path.substringAfterLast('/').toIntOrNull()]?.let { Reply(200, detail(it)) } ?: message(404, "محصول پیدا نشد")
            path == "/wp-json/shop/v1/daily-discount" -> {
                val product = products.getValue(data["daily_discount_product"].asInt)
                val now = System.currentTimeMillis() / 1000
                Reply(200, obj("success" to true, "product" to summary(product).apply {
                    addProperty("currency", "تومان")
                    // The end of tomorrow (UTC), so the sale is always running.
                    addProperty("sale_end", now - now % 86400 + 2 * 86400)
                }))
            }
            // A number above 100 is not refused here, unlike WordPress, which answers 400 for
            // per_page outside 1 to 100. No page parameter is read, and no X-WP-Total or
            // X-WP-TotalPages headers are sent, which WordPress adds to a posts list.
            path == "/wp-json/wp/v2/posts" -> Reply(200, array(posts.take(query["per_page"]?.toIntOrNull() ?: 10).map { post(it) }))
            path.startsWith("/wp-json/wp/v2/posts/") ->
                posts.firstOrNull { it["id"].asString == path.substringAfterLast('/') }?.let { Reply(200, post(it)) }
                    ?: message(404, "نوشته پیدا نشد")
            else -> message(404, "مسیر پیدا نشد")
        }
    }

    private fun placeholderPng(path: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = colourOf(path)
        graphics.fillRect(0, 0, 96, 96)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = it.requestURI.rawPath
            if (path.startsWith("/wp-content/uploads/")) {
                val bytes = placeholderPng(path)
                it.responseHeaders.add("Content-Type", "image/png")
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.write(bytes)
                return
            }
            val query = it.requestURI.rawQuery.orEmpty().split('&').filter { p -> p.contains('=') }.associate { p ->
                URLDecoder.decode(p.substringBefore('='), "UTF-8") to URLDecoder.decode(p.substringAfter('='), "UTF-8")
            }
            val text = it.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val reply = try {
                synchronized(this) { route(it.requestMethod, path, query, body) { name -> it.requestHeaders.getFirst(name) } }
            } catch (failure: Failure) {
                message(failure.code, failure.message.orEmpty())
            }
            val bytes = Gson().toJson(reply.body).toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            reply.cartToken?.let { token -> it.responseHeaders.add("Cart-Token", token) }
            it.sendResponseHeaders(reply.code, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    companion object {
        private var running: HttpsServer? = null

        /** The one colour of the placeholder image at this path. */
        fun colourOf(path: String): Color = Color.getHSBColor((path.hashCode() and 0xFFFF) / 65536f, 0.55f, 0.85f)

        /** Starts the stand-in once per JVM with the PKCS12 key store made by the build. */
        @Synchronized
        fun start(keystorePath: String = System.getProperty("stub.keystore")) {
            if (running != null) return
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(keystorePath).use { keyStore.load(it, "stubpass".toCharArray()) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, "stubpass".toCharArray()) }.keyManagers
            val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            // One engine made now warms the JDK's own TLS before Robolectric installs Conscrypt.
            ssl.createSSLEngine()
            val data = StoreServer::class.java.getResourceAsStream("/stubdata/store.json")!!
                .bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
            val stub = StoreServer(data)
            running = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { stub.handle(it) }
                executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "store-stub").apply { isDaemon = true } }
                start()
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull() ?: System.getProperty("stub.keystore"))
            println("store stand-in on https://127.0.0.1:443 (store.example, shop.example)")
            Thread.currentThread().join()
        }
    }
}
