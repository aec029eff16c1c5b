/*
 * Exception carrying a message and a numeric code, which defaults to 0.
 */
package us.evnovik.lisa.endpoint.app.brain

class BrainException(message: String, val code: Int = 0) : Exception(message)
