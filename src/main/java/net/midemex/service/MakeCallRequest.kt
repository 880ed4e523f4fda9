package net.midemex.service

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.nio.charset.Charset

/**
 * Call to the telephony integration that connects passenger and driver. The URL already carries
 * every parameter; the JSON answer ("code", "error_description") is handed over as text.
 */
class MakeCallRequest(
    url: String,
    private val listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : Request<String>(Method.GET, url, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
        return Response.success(String(response.data, charset), HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: String) {
        listener.onResponse(response)
    }
}
