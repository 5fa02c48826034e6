/*
 * Holds a named target width and height; all three fields can change.
 */
package io.norverex.imageresize.fragment.resize

class Preset(
    var width: Int,
    var height: Int,
    var name: String
)
