/*
 * Answers OpenID Connect discovery, authorize and token requests over HTTPS on localhost, from one
 * shared instance per JVM.
 */
package de.quarinix.briefing.stub

/*
 * Stand-in des Anmeldedienstes (OIDC); Anmeldedienste werden nicht nachgebaut. Schlicht: Discovery unter dem
 * Issuer, /authorize stimmt sofort zu (302 mit Code und state), /token gibt Access-, Refresh- und ein
 * unsigniertes id_token (E-Mail, nonce) aus, auch für grant_type=refresh_token. AppAuth spricht nur HTTPS:
 * das Zertifikat ist selbstsigniert, entsteht zur Testzeit (keytool, target/), nur die Test-JVM traut ihm.
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class SignIn private constructor(val issuer: String) {
    /** Laufzeit der Access-Tokens (s); das n-te heißt "at<n>". */
    var expiresIn = 3600L
    private var issued = 0
    val ssl: SSLContext = selfSigned()

    private fun selfSigned(): SSLContext {
        val pass = "stand-in".toCharArray()
        val file = File("target/signin.p12").apply { delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.path, "-storepass",
            String(pass), "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
        return SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
        }
    }

    private fun b64(o: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())

    private fun token(q: Map<String, String>): JSONObject? {
        // Unlike an OAuth 2.0 token endpoint, this one checks neither code nor refresh token: any
        // code is accepted, and its text after a leading "c" becomes the nonce.
        val nonce = when (q["grant_type"]) {
            "authorization_code" -> q["code"]?.removePrefix("c") // der Code trägt den nonce der Anfrage
            "refresh_token" -> null
            else -> return null
        }
        val n = ++issued
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", issuer).put("sub", "mia").put("aud", JSONArray(listOf(q["client_id"])))
            .put("iat", now).put("exp", now + 3600).put("email", "mia@example.org").put("nonce", nonce)
        return JSONObject().put("access_token", "at$n").put("token_type", "Bearer").put("expires_in", expiresIn)
            .put("refresh_token", "rt$n").put("id_token", b64(JSONObject().put("alg", "none")) + "." + b64(claims) + ".")
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val raw = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ex.requestURI.rawQuery
        val q = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val (code, out) = when (ex.requestURI.path.removePrefix(URI(issuer).path)) {
            "/.well-known/openid-configuration" -> 200 to JSONObject("{'issuer':'$issuer','authorization_endpoint':'$issuer/authorize'," +
                "'token_endpoint':'$issuer/token','jwks_uri':'$issuer/jwks','response_types_supported':['code']," +
                "'subject_types_supported':['public'],'id_token_signing_alg_values_supported':['none']}")
            "/authorize" -> {
                fun enc(p: String) = URLEncoder.encode(q[p].orEmpty(), "UTF-8")
                // A real provider authenticates the user and checks client_id and redirect_uri
                // first; here the redirect comes at once.
                ex.responseHeaders.add("Location", "${q["redirect_uri"]}?code=c${enc("nonce")}&state=${enc("state")}")
                302 to ""
            }
            "/token" -> token(q)?.let { 200 to it } ?: (400 to JSONObject().put("error", "invalid_grant"))
            else -> 404 to ""
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private var running: SignIn? = null

        /** Startet den Stand-in (einmal je JVM) unter dem gegebenen Issuer (https://localhost:<port>/...). */
        @Synchronized
        fun start(issuer: String): SignIn = (running ?: SignIn(issuer).also {
            val server = HttpsServer.create(InetSocketAddress("localhost", URI(issuer).port), 0)
            server.httpsConfigurator = HttpsConfigurator(it.ssl)
            server.createContext(URI(issuer).path) { ex -> it.handle(ex) }
            server.start()
            running = it
        }).apply { expiresIn = 3600; issued = 0 }
    }
}
