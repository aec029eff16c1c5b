package us.evnovik.lisa.endpoint.app.brain

/** One result item from a search. */
data class SearchHit(
    val title: String,
    val url: String,
    val snippet: String,
    val source: String,
)
