// Small working replacement for the bid model: parses an OpenRTB bid response.
package org.prebid.mobile.rendering.bidding.data.bid

import org.json.JSONArray
import org.json.JSONObject

class Prebid(val type: String?)

/** One bid of seatbid[].bid[]; jsonString is its own JSON. */
class Bid(json: JSONObject) {
    val jsonString: String = json.toString()
    val price = json.optDouble("price", 0.0)
    val adm: String? = json.optString("adm")
    val prebid = Prebid(json.optJSONObject("ext")?.optJSONObject("prebid")?.optString("type"))
}

class BidResponse(json: String) {
    /** The highest-priced bid, or null when there is none. */
    val winningBid: Bid? = JSONObject(json).optJSONArray("seatbid").objects()
        .flatMap { it.optJSONArray("bid").objects() }.map(::Bid).maxByOrNull { it.price }

    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
}
