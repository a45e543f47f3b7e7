/*
 * Small view helpers for the soft keyboard, text watching and clearing, text colouring, the app
 * bar's collapse behaviour and entering transition scenes. None of them keeps state. Several
 * functions are aliases that forward to one implementation, so changing that implementation
 * changes every alias.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.google.android.material.appbar.AppBarLayout

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun View.showKeyboard() {
    // Focus comes first, since the input method shows only for the focused view.
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun dismissKeyboard(view: View, activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Editable.textString(): String = toString()

fun Editable.textOf(): String = toString()

fun clearTextField(editText: EditText) {
    // The ?. skips the clear when the field has no text object.
    editText.text?.clear()
}

/** Calls [onChange] with the arguments of [TextWatcher.onTextChanged] on each change. */
fun EditText.onTextChange(onChange: (CharSequence?, Int, Int, Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Only onTextChanged is forwarded. No handle to the watcher is kept, so it cannot be
        // removed later.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChange(s, start, before, count)

        override fun afterTextChanged(s: Editable?) {}
    })
}

fun EditText.afterTextChanged(onChange: (CharSequence?, Int, Int, Int) -> Unit) = onTextChange(onChange)

/** Colours the whole text. */
fun SpannableString.colorize(context: Context, color: Int) {
    // The span runs from 0 to length, so it covers the whole current text. color is a colour
    // resource id, resolved through the context.
    setSpan(ForegroundColorSpan(ContextCompat.getColor(context, color)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/** Lets the app bar's first child scroll (collapse) with the content, or keeps it fixed. */
fun AppBarLayout.setScrollEnabled(enabled: Boolean) {
    // Nothing changes when there is no first child or its params are not AppBarLayout params.
    val child = getChildAt(0) ?: return
    val params = child.layoutParams as? AppBarLayout.LayoutParams ?: return
    params.scrollFlags = if (enabled) {
        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
    } else {
        // With no flags the child stays pinned and does not scroll.
        0
    }
    child.layoutParams = params
}

fun setCollapsingEnabled(appBar: AppBarLayout, enabled: Boolean) = appBar.setScrollEnabled(enabled)

/**
 * Enters the scene with the transition [transitionRes] (none when null); [listener] hears the
 * transition's events.
 */
fun Scene.transitionTo(activity: Activity?, transitionRes: Int?, listener: Transition.TransitionListener? = null) {
    val transition = transitionRes?.let {
        // The transition is inflated with the activity when there is one, otherwise with the scene
        // root's context.
        TransitionInflater.from(activity ?: sceneRoot.context).inflateTransition(it)
    }
    // The listener is attached only when a transition was inflated, so with a null resource it
    // hears nothing.
    if (transition != null && listener != null) transition.addListener(listener)
    // A null transition applies the scene change at once, without animation.
    TransitionManager.go(this, transition)
}

/**
 * These aliases pass no listener.
 */
fun Scene.go(activity: Activity?, transitionRes: Int?) = transitionTo(activity, transitionRes)

fun Scene.goWithTransition(activity: Activity?, transitionRes: Int?) = transitionTo(activity, transitionRes)
