package com.md.iptv

import org.json.JSONObject

// Fetch the whole Stalker guide once per portal and cache every channel's programs, sorted by
// start. Best-effort; failures are ignored.
internal suspend fun guideBulkFor(p: Portal) {
    if (p.type != "stalker" || Epg.bulkDone.contains(p.id)) return
    try { Api.stalker(p) { s ->
        val j = JSONObject(Api.get("${s.api}?type=itv&action=get_epg_info&period=8&JsHttpRequest=1-xml", s.headers)).getJSONObject("")
        j.optJSONObject("data")?.let { data -> for (ch in data.keys()) data.optJSONArray(ch)?.let { Epg.cache["${p.id}$ch"] = Api.progsFrom(it, ch).sortedBy { pr -> pr.start } } }
    }; Epg.bulkDone.add(p.id) } catch (_: Exception) {}
}
