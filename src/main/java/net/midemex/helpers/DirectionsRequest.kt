package net.midemex.helpers

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.nio.charset.Charset

/**
 * GET of a URL whose answer is handed to the listener as text (UTF-8 unless the server names
 * another charset): the Google Directions route, and the call to the driver (MakeCallRequest).
 */
class DirectionsRequest(
    url: String,
    private val listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : Request<String>(Method.GET, url, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        // The charset named in the Content-Type header wins; with none named the bytes are read as
        // UTF-8. An unknown name makes Charset.forName throw.
        val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
        return Response.success(String(response.data, charset), HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: String) {
        // Volley calls this only after a successful parse; errors go to the error listener
        // instead.
        listener.onResponse(response)
    }
}
