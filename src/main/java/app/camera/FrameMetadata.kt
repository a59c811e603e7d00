package app.camera

/**
 * Size and rotation (quarter turns, 0 to 3) of one preview frame handed to a frame processor.
 */
class FrameMetadata(val width: Int, val height: Int, val rotation: Int)
