package net.midemex.service

import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of setGPD, which only stores a Google place in the repository; nothing waits for it.
 */
class SetGpdCallback : Callback<GenericResponseEnvelope> {

    /**
     * Both outcomes are ignored, so no screen learns whether the place was stored.
     */
    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {}

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {}
}
