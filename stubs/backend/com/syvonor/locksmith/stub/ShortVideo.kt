// Stand-in backend: short videos: the day's schedule, packs, video files, published links, and the /ws/asr speech stand-in.
package com.syvonor.locksmith.stub

fun Backend.installShortVideo() {
}
