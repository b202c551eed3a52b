// Stand-in for Media3's Cue and CueGroup: text cues (text is null for a bitmap cue).
package androidx.media3.common.text

class Cue(@JvmField val text: CharSequence?)

class CueGroup(@JvmField val cues: List<Cue>, @JvmField val presentationTimeUs: Long)
