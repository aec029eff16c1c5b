package us.evnovik.lisa.endpoint.app.brain

object BrainConfig {
    /** Default LISA Brain address. */
    val DEFAULT_BASE_URL = "http://192.168.1.31:8123"

    /** Default BioSig daemon address; the JVM system property lisa.biosig.url points it elsewhere. */
    val DEFAULT_BIOSIG_DAEMON_URL: String
        get() = System.getProperty("lisa.biosig.url") ?: "http://192.168.1.31:7700"

    /**
     * Collection identifier used as-is for the owner's private data.
     */
    const val PRIVATE_OWNER_COLLECTION = "private-owner"
}
