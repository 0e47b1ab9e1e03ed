/*
 * Stand-in for YouTube's watch page (https://www.youtube.com/watch?v=...: the player
 * configuration with its signature timestamp and the initial player response, whose format
 * addresses are plain as NewPipe's extractor would decipher them) and for the media host
 * (https://rr1---sn-standin.googlevideo.com/videoplayback), which serves each song's WAV.
 */
package stubs.server

object WatchStandIn : Host {
    /** The player script version's signature timestamp that the configuration names. */
    const val SIGNATURE_TIMESTAMP = 20_143

    override fun handle(request: Request): Response? = when {
        request.host == InnertubeRenderers.MEDIA_HOST && request.path == "/videoplayback" ->
            Catalog.instance.song(request.query["id"].orEmpty())?.let { Response.bytes(Media.wav(it.videoId), "audio/wav", request) }
        request.path == "/watch" -> {
            val player = InnertubeRenderers.player(Catalog.instance.song(request.query["v"].orEmpty()), plain = true, tracking = false)
            Response.text(
                "<html><script>ytcfg.set({\"STS\":$SIGNATURE_TIMESTAMP,\"INNERTUBE_CLIENT_NAME\":\"WEB\"});</script>" +
                    "<script>var ytInitialPlayerResponse = ${InnertubeRenderers.json(player)};</script></html>",
                type = "text/html",
            )
        }
        else -> null
    }
}
