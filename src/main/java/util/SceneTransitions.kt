package util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager

/** Moves the create-session screen from one scene to the next. */
object SceneTransitions {
    /** Enters [scene] with the default transition; nothing happens without a scene or activity. */
    fun beginScene(scene: Scene?, activity: Activity?, listener: Transition.TransitionListener? = null) {
        if (scene == null || activity == null) return
        val transition = AutoTransition()
        listener?.let { transition.addListener(it) }
        TransitionManager.go(scene, transition)
    }

    fun showSoftKeyboard(editText: EditText) {
        editText.requestFocus()
        (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
