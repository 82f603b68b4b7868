package com.lorneto.launcher.game

import android.opengl.GLSurfaceView
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import com.norvavex.bronline.game.core.JNILib

/**
 * Input surface for the native renderer. Touches are ignored while the GUI or the loading
 * overlay is shown; otherwise up to three pointers are forwarded to native code.
 */
class GameSurfaceView(private val activity: GameActivity) : GLSurfaceView(activity) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (activity.guiVisible || activity.loadingOverlay?.visibility == View.VISIBLE) return true
        if (event.pointerCount == 0) return true
        // Clamped so a stray action index cannot read past the pointers.
        val actionIndex = event.actionIndex.coerceIn(0, event.pointerCount - 1)
        val primary = event.getPointerId(actionIndex)
        // Events whose acting pointer id is outside 0..2 are consumed but not forwarded.
        if (primary !in 0..2) return true
        val coordinates = IntArray(6)
        for (i in 0 until event.pointerCount) {
            val id = event.getPointerId(i)
            // Indexed by pointer id, so id 1 fills slots 2 and 3; absent pointers stay 0.
            if (id in 0..2) { coordinates[id * 2] = event.getX(i).toInt(); coordinates[id * 2 + 1] = event.getY(i).toInt() }
        }
        val action = event.actionMasked
        activity.queueNative { JNILib.multiTouchEvent(action, primary, coordinates[0], coordinates[1], coordinates[2], coordinates[3], coordinates[4], coordinates[5]) }
        return true
    }

    /** The keyboard that the native client asks for (requestKeyboard) types here; the IME's send hands the line on. */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
        outAttrs.imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this, true) {
            override fun performEditorAction(editorAction: Int): Boolean {
                val line = editable?.toString().orEmpty()
                editable?.clear()
                activity.sendKeyboardText(line)
                return true
            }
        }
    }
}
