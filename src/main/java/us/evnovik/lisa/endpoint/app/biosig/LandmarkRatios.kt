package us.evnovik.lisa.endpoint.app.biosig

/** Face geometry ratios from the landmark model (inter-pupil, nose-chin, jaw-forehead). */
data class LandmarkRatios(
    val ipdRatio: Float,
    val noseChinRatio: Float,
    val jawForeheadRatio: Float,
)
