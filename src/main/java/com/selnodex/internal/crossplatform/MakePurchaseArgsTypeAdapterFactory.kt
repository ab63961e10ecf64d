package com.selnodex.internal.crossplatform

import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import java.io.IOException

/**
 * Reads MakePurchaseArgs from a patched JSON tree rather than straight from the stream.
 */
@Suppress("DEPRECATION")
internal class MakePurchaseArgsTypeAdapterFactory : BaseTypeAdapterFactory<MakePurchaseArgs>(MakePurchaseArgs::class.java) {

    /**
     * Buffers the whole value as a tree so a missing key can be added before the delegate binds
     * fields.
     */
    @Throws(IOException::class)
    override fun read(reader: JsonReader, delegateAdapter: TypeAdapter<MakePurchaseArgs>, elementAdapter: TypeAdapter<JsonElement>): MakePurchaseArgs? {
        // A payload that is not a JSON object makes asJsonObject throw.
        var jsonObject = elementAdapter.read(reader).asJsonObject
        // Default the flag to false when the payload omits it
        if (!jsonObject.has(IS_OFFER_PERSONALIZED)) jsonObject.addProperty(IS_OFFER_PERSONALIZED, false)
        // For example, {"a":1} reaches the delegate as {"a":1,"is_offer_personalized":false}.
        return delegateAdapter.fromJsonTree(jsonObject)
    }

    private companion object {
        @Deprecated("This field is deprecated")
        const val IS_OFFER_PERSONALIZED = "is_offer_personalized"
    }
}
