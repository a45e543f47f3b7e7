package scenes

import android.view.ViewGroup

/** The scene currently shown in a scene root, seen through its container. */
class Scene private constructor(private val scene: androidx.transition.Scene) {
    fun container(): ViewGroup? = scene.sceneRoot

    companion object {
        /** The current scene of [container], or null when none was entered there. */
        @JvmStatic
        fun of(container: ViewGroup): Scene? = androidx.transition.Scene.getCurrentScene(container)?.let { Scene(it) }
    }
}
