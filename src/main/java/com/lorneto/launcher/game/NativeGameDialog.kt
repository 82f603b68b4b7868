/*
 * Builds the game's native modal dialogs and a live preview of the dialog style. `show` assembles
 * a rounded `DialogRoot` with a title, a body, and one or two buttons, then opens it in an
 * `AlertDialog` window. The body is either a `ListView` backed by `DialogRows` or a scrolling
 * message with an optional input field. Sizing comes from `dialogViewport`, which
 * `DialogRoot.onMeasure` and a global layout listener re-run whenever the window or keyboard
 * changes. Each colour, radius and stroke comes from one `GuiDialogAppearance`, so the dialog and
 * `PromoPreview` render the same style through the shared `label`, `shape`, `action` and
 * `tableRow` builders.
 */
package com.lorneto.launcher.game

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import com.lorneto.launcher.core.game.ClientBranding
import com.lorneto.launcher.core.game.NativeDialogContent
import com.lorneto.launcher.core.game.NativeDialogViewport
import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.model.GuiDialogAppearance
import com.lorneto.launcher.data.model.GuiDialogStyle

object NativeGameDialog {
    private const val match = ViewGroup.LayoutParams.MATCH_PARENT
    private const val wrap = ViewGroup.LayoutParams.WRAP_CONTENT

    // Keeps the game immersive while the dialog is shown.
    private const val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    /**
     * Returns a `PromoPreview` already rendered with the given style; keep the returned view for
     * later `updatePreview` calls.
     */
    fun createPreview(context: Context, style: GuiDialogStyle): View =
        PromoPreview(context).apply { update(style) }

    /**
     * Precondition: the view must come from `createPreview`, because the cast throws for any other
     * view type.
     */
    fun updatePreview(view: View, style: GuiDialogStyle) {
        (view as PromoPreview).update(style)
    }

    /**
     * Builds and shows the dialog, then returns it already visible. `onPrimary` runs only after
     * `canAccept` passes. `onCancel` runs only if no button has accepted first. `onDismiss` runs
     * on every dismissal, whatever the path. `input`, when given, is restyled and reparented into
     * the dialog, so it must not already have a parent.
     */
    fun show(
        activity: Activity,
        title: String,
        message: String = "",
        content: NativeDialogContent? = null,
        input: EditText? = null,
        selected: Int = -1,
        onSelect: (Int) -> Unit = {},
        primary: String,
        onPrimary: () -> Unit,
        canAccept: () -> Boolean = { true },
        secondaryLabel: String? = null,
        onSecondary: () -> Unit = {},
        dismissSecondary: Boolean = true,
        onCancel: () -> Unit = {},
        onDismiss: () -> Unit,
        personalize: Boolean = false,
    ): AlertDialog {
        // With `personalize` the stored user style is used; otherwise every colour comes from the
        // default style.
        val appearance = GuiDialogAppearance(
            if (personalize) GuiDialogStyleStore.read(activity) else GuiDialogStyle.DEFAULT,
        )
        val titleView = label(activity, title, 24f, appearance, bold = true, backplate = true)
        // The caption above the input exists only when there is an input, and it is passed to
        // `DialogRoot` so small viewports can hide it.
        val inputLabel: TextView? = if (input != null) {
            label(
                activity,
                if (isPassword(input)) "" else "",
                13f,
                appearance,
                color = appearance.muted,
                backplate = true,
            )
        } else {
            null
        }
        // Child order matters to `DialogRoot.onMeasure`. The title comes first, then an optional
        // header row, then the body, and the buttons are always last.
        val root = DialogRoot(activity, titleView, inputLabel, input != null).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(activity, appearance.surface, appearance.radius, appearance.surfaceStroke)
            // Clips children such as list row backgrounds to the rounded outline of the surface
            // shape.
            clipToOutline = true
            addView(titleView, LinearLayout.LayoutParams(match, wrap))
            titleView.maxLines = 2
            titleView.ellipsize = TextUtils.TruncateAt.END
        }

        // List content becomes a `ListView`; anything else becomes a vertical column holding the
        // message and the input.
        val center = if (content != null && content.isList) {
            val rows = content.items
            // Style 2 forces a single column. Otherwise the widest row sets the count as its tab
            // count plus one, capped at 4. For example, a header "Name\tLevel\tScore" and rows
            // with at most one tab give 3 columns.
            val columns = if (content.style == 2) {
                1
            } else {
                (rows + listOfNotNull(content.header))
                    .maxOfOrNull { row -> row.count { it == '\t' } + 1 }
                    ?.coerceAtMost(4) ?: 1
            }
            // The header row sits outside the `ListView`, so it stays fixed while the rows scroll.
            content.header?.let { header ->
                root.addView(
                    tableRow(activity, header, columns, header = true, appearance),
                    LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(activity, 8f) },
                )
            }
            // A single adapter instance is shared with the click listener so that the highlighted
            // row can be moved in place.
            val adapter = DialogRows(activity, rows, columns, selected, appearance)
            ListView(activity).apply {
                this.adapter = adapter
                divider = null
                cacheColorHint = Color.TRANSPARENT
                selector = ColorDrawable(Color.TRANSPARENT)
                // Storing the position and notifying the adapter moves the activated background to
                // the tapped row before the caller hears about it.
                onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                    adapter.selected = position
                    adapter.notifyDataSetChanged()
                    onSelect(position)
                }
                // Scrolls to the preselected row only when it is a valid index; the default of -1
                // leaves the list at the top.
                if (selected in rows.indices) setSelection(selected)
            }
        } else {
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                if (message.isNotBlank()) {
                    addView(
                        label(activity, message, 16f, appearance, color = appearance.muted, backplate = true),
                        LinearLayout.LayoutParams(match, wrap),
                    )
                }
                if (input != null) {
                    // The caption gets a top gap only when a message is shown above it.
                    val top = if (message.isBlank()) 0 else dp(activity, 12f)
                    addView(inputLabel, LinearLayout.LayoutParams(match, wrap).apply {
                        topMargin = top
                        bottomMargin = dp(activity, 4f)
                    })
                    addView(inputField(activity, input, appearance), LinearLayout.LayoutParams(match, wrap))
                }
            }
        }.let { body ->
            val view = if (body is ListView) body else ScrollView(activity).apply {
                // A `ListView` already scrolls, so only the message column is wrapped in a
                // `ScrollView`. Weight 1 then lets the body shrink to the space left between the
                // title and the buttons.
                isFillViewport = false
                addView(body, ViewGroup.LayoutParams(match, wrap))
            }
            root.addView(
                view,
                LinearLayout.LayoutParams(match, wrap, 1f).apply { topMargin = dp(activity, 12f) },
            )
        }

        // Buttons split the row evenly using zero width and weight 1. The secondary button, when
        // present, sits on the left with a 10dp gap.
        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val primaryButton = action(activity, primary, primary = true, appearance)
        // A blank secondary label is treated the same as no secondary button.
        val secondaryButton = secondaryLabel?.takeIf { it.isNotBlank() }?.let {
            action(activity, it, primary = false, appearance)
        }
        secondaryButton?.let {
            buttons.addView(it, LinearLayout.LayoutParams(0, wrap, 1f).apply {
                rightMargin = dp(activity, 10f)
            })
        }
        buttons.addView(primaryButton, LinearLayout.LayoutParams(0, wrap, 1f))
        root.addView(buttons, LinearLayout.LayoutParams(match, wrap).apply {
            topMargin = dp(activity, 12f)
        })

        // The light alert theme only hosts the custom view; the window background is replaced
        // after `show`.
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setView(root)
            .create()
        // Guards against double actions. The first accept or cancel wins, and both buttons are
        // disabled before the action runs, so repeated taps cannot fire a callback twice.
        var accepted = false
        fun accept(action: () -> Unit) {
            if (accepted) return
            accepted = true
            primaryButton.isEnabled = false
            secondaryButton?.isEnabled = false
            action()
            dialog.dismiss()
        }
        // A rejected `canAccept` leaves the dialog open and the buttons enabled.
        primaryButton.setOnClickListener { if (canAccept()) accept(onPrimary) }
        // With `dismissSecondary` false, the secondary action runs on every tap and leaves the
        // dialog open and the buttons usable.
        secondaryButton?.setOnClickListener {
            if (dismissSecondary) accept(onSecondary) else onSecondary()
        }
        // Back-press cancellation reports `onCancel` at most once and never after a button was
        // accepted; `onDismiss` still follows.
        dialog.setOnCancelListener {
            if (!accepted) {
                accepted = true
                onCancel()
            }
        }
        dialog.setOnDismissListener { onDismiss() }
        // Touches outside do not cancel, so only the buttons or the back key close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        // The keyboard's Done key goes through `performClick`, so it obeys `canAccept` and the
        // same single-accept guard as a tap.
        input?.apply {
            imeOptions = EditorInfo.IME_ACTION_DONE or
                EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_DONE) {
                    primaryButton.performClick()
                    true
                } else {
                    false
                }
            }
        }
        // The window exists only after `show`, which is why all window styling follows this call.
        dialog.show()
        // A transparent window background lets the rounded root shape be the only visible frame.
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Resize mode shrinks the window when the keyboard opens. This reduces the visible
            // display frame that `dialogViewport` intersects with, so the dialog re-fits above the
            // keyboard.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            window.attributes = window.attributes.apply {
                dimAmount = .4f
                gravity = Gravity.CENTER
            }
            // Width comes from the viewport and height wraps, because `DialogRoot` caps its own
            // height.
            window.setLayout(
                dialogViewport(activity, root, hasInput = input != null).width,
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            // Re-applied to the dialog's own decor view, since a new focused window would
            // otherwise bring the system bars back.
            window.decorView.systemUiVisibility = immersive
        }
        // Runs on every layout pass. `setLayout` is called only when the computed width differs,
        // which avoids triggering endless re-layouts.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val width = dialogViewport(activity, root, hasInput = input != null).width
            dialog.window?.let { if (it.attributes.width != width) it.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT) }
        }
        return dialog
    }

    /**
     * Works out the usable screen area and hands it to `NativeDialogViewport.fit` along with
     * density, font scale and whether an input is present.
     */
    private fun dialogViewport(
        activity: Activity,
        view: View,
        hasInput: Boolean,
    ): NativeDialogViewport {
        val screen = activity.resources.displayMetrics
        // On API 30+, the window bounds are reduced by the system bar and cutout insets, even
        // while immersive mode hides the bars. Older versions use the full display size.
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = activity.windowManager.currentWindowMetrics
            Rect(metrics.bounds).apply {
                val hidden = metrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                left += hidden.left
                right -= hidden.right
                top += hidden.top
                bottom -= hidden.bottom
            }
        } else {
            Rect(0, 0, screen.widthPixels, screen.heightPixels)
        }
        // The visible frame excludes areas such as an open keyboard. It is ignored when empty, so
        // an unattached view does not collapse the bounds.
        val globalVisibleFrame = Rect().also { view.getWindowVisibleDisplayFrame(it) }
        if (globalVisibleFrame.width() > 0 && globalVisibleFrame.height() > 0) {
            bounds.intersect(globalVisibleFrame)
        }
        // Each dimension is at least 1 pixel, even if the intersection left nothing.
        return NativeDialogViewport.fit(
            bounds.width().coerceAtLeast(1),
            bounds.height().coerceAtLeast(1),
            screen.density,
            activity.resources.configuration.fontScale,
            hasInput,
        )
    }

    /**
     * Flattens a translucent colour onto an opaque one and returns an opaque colour. For example,
     * red 255 at alpha 128 over red 0 gives (255·128 + 0·127) / 255 = 128.
     */
    private fun composite(foreground: Int, background: Int): Int {
        val alpha = Color.alpha(foreground)
        fun channel(fore: Int, back: Int) = (fore * alpha + back * (255 - alpha)) / 255
        return Color.rgb(
            channel(Color.red(foreground), Color.red(background)),
            channel(Color.green(foreground), Color.green(background)),
            channel(Color.blue(foreground), Color.blue(background)),
        )
    }

    /**
     * Cell text has colour codes stripped and then branding substitution applied before display.
     */
    private fun visible(text: String) =
        ClientBranding.text(NativeDialogContent.stripColors(text)).trimEnd(*charArrayOf())

    /**
     * Converts dp to pixels, rounding to nearest. For example, 12dp at density 2.75 gives 33 +
     * 0.5, which truncates to 33.
     */
    private fun dp(context: Context, value: Float) =
        (value * context.resources.displayMetrics.density + .5f).toInt()

    /**
     * Masks off the input class bits, so only the text-password variation counts as a password
     * here.
     */
    private fun isPassword(input: EditText) =
        input.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD

    /**
     * Creates a sans-serif text view with no font padding and 2dp of extra line spacing.
     */
    private fun label(
        context: Context,
        text: String,
        size: Float,
        appearance: GuiDialogAppearance,
        bold: Boolean = false,
        color: Int = appearance.ink,
        backplate: Boolean = false,
    ) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        includeFontPadding = false
        // Only a translucent appearance gets the rounded base-colour plate behind the text, and
        // only when the caller asks for one.
        if (appearance.translucent && backplate) {
            background = shape(context, appearance.base, appearance.rowRadius, null)
        }
        setLineSpacing(dp(context, 2f).toFloat(), 1f)
    }

    /**
     * Builds a rounded fill with an optional 1dp outline; the radius is given in dp.
     */
    private fun shape(context: Context, color: Int, radius: Float, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
            if (stroke != null) setStroke(dp(context, 1f), stroke)
        }

    /**
     * Builds a flat dialog button with an accent fill for primary or a secondary fill otherwise, a
     * ripple on press, and no Material shadow.
     */
    private fun action(
        context: Context,
        text: String,
        primary: Boolean,
        appearance: GuiDialogAppearance,
    ) = Button(context).apply {
        this.text = text
        textSize = 14f
        isAllCaps = true
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        includeFontPadding = false
        setTextColor(if (primary) appearance.primaryText else appearance.ink)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        // Both the `TextView` and `View` minimum heights are set, so neither one overrides the
        // 48dp touch target.
        minHeight = dp(context, 48f)
        minimumHeight = dp(context, 48f)
        // Zero minimum widths let the two weighted buttons share the row equally even with long
        // labels.
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(context, 10f), dp(context, 12f), dp(context, 10f), dp(context, 12f))
        // Removing the state animator, elevation and tint stops the theme's pressed lift and
        // recolouring from overriding the custom background.
        stateListAnimator = null
        elevation = 0f
        backgroundTintList = null
        background = RippleDrawable(
            ColorStateList.valueOf(0x22000000),
            shape(
                context,
                if (primary) appearance.accent else appearance.secondary,
                appearance.innerRadius,
                if (primary) appearance.visibleAccentStroke else null,
            ),
            null,
        )
    }

    /**
     * Wraps the caller's `EditText` in a framed row and adds a visibility toggle for password
     * fields; the row, not the input, is returned for the layout.
     */
    private fun inputField(context: Context, input: EditText, appearance: GuiDialogAppearance): View {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 52f)
            background = shape(context, appearance.field, appearance.innerRadius, appearance.border)
            setPadding(dp(context, 12f), 0, dp(context, 4f), 0)
        }
        // The input's own underline background is removed, so the row's frame is the only border.
        input.apply {
            background = null
            backgroundTintList = null
            setTextColor(appearance.ink)
            setHintTextColor(appearance.muted)
            textSize = 16f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            includeFontPadding = false
            minHeight = dp(context, 48f)
            setPadding(0, dp(context, 8f), 0, dp(context, 8f))
            highlightColor = appearance.inputHighlight
            // Focus swaps the frame's outline between the border colour and the selection colour
            // by rebuilding the row background.
            setOnFocusChangeListener { _, focused ->
                row.background = shape(
                    context,
                    appearance.field,
                    appearance.innerRadius,
                    if (focused) appearance.selectionStroke else appearance.border,
                )
            }
        }
        row.addView(input, LinearLayout.LayoutParams(0, wrap, 1f))
        // The password transformation is set explicitly, so the masked state matches the toggle's
        // starting state.
        if (isPassword(input)) {
            input.transformationMethod = PasswordTransformationMethod.getInstance()
            val eye = ImageButton(context).apply {
                contentDescription = "Показать пароль"
                backgroundTintList = null
                imageTintList = null
                setImageDrawable(EyeDrawable(visible = false, tint = appearance.eyeTint))
                background = RippleDrawable(
                    ColorStateList.valueOf(0x11000000),
                    shape(context, Color.TRANSPARENT, appearance.innerRadius, null),
                    null,
                )
                setPadding(dp(context, 12f), dp(context, 12f), dp(context, 12f), dp(context, 12f))
                // Not focusable, so tapping the eye does not take focus or the keyboard away from
                // the input.
                isFocusable = false
            }
            // Shared by the click listener below; true means the password is currently shown in
            // plain text.
            var visible = false
            eye.setOnClickListener {
                // Changing the transformation method resets the cursor. The old selection is
                // therefore restored, clamped to the current text length.
                val start = input.selectionStart
                val end = input.selectionEnd
                visible = !visible
                input.transformationMethod =
                    if (visible) null else PasswordTransformationMethod.getInstance()
                input.setSelection(start.coerceIn(0, input.length()), end.coerceIn(0, input.length()))
                eye.contentDescription = if (visible) "Скрыть пароль" else "Показать пароль"
                // The slashed icon is drawn while the password is visible, and the content
                // description switches to match.
                eye.setImageDrawable(EyeDrawable(visible, appearance.eyeTint))
            }
            row.addView(eye, LinearLayout.LayoutParams(dp(context, 48f), dp(context, 48f)))
        }
        return row
    }

    /**
     * A static stand-alone mock of the list dialog for style settings. It rebuilds its whole view
     * tree on every change, so row taps and the two buttons can move the highlight.
     */
    private class PromoPreview(context: Context) : LinearLayout(context) {
        private var selected = 0
        private var current: GuiDialogStyle? = null
        private val rows = listOf(
            "#1. Активировать промокод",
            "#2. Подарок ютуберу",
            "#3. Создать промокод",
            "#4. Забрать призы",
        )

        /**
         * An equal style is a no-op, which avoids needless rebuilds when settings repeat the same
         * value.
         */
        fun update(style: GuiDialogStyle) {
            if (current == style) return
            current = style
            render()
        }

        /**
         * Clears all children and recreates them from `current` and `selected`. Listeners
         * therefore capture fresh views on each render.
         */
        private fun render() {
            removeAllViews()
            orientation = VERTICAL
            val appearance = GuiDialogAppearance(current ?: GuiDialogStyle.DEFAULT)
            background = shape(context, appearance.surface, appearance.radius, appearance.surfaceStroke)
            val padding = dp(context, 12f)
            setPadding(padding, padding, padding, padding)
            addView(
                label(context, "", 24f, appearance, bold = true, backplate = true),
                LinearLayout.LayoutParams(match, wrap),
            )
            // The adapter is used only as a row factory. Each `getView` receives a null
            // `convertView`, so every row is a new view.
            val rowAdapter = DialogRows(context, rows, 1, selected, appearance)
            rows.indices.forEach { position ->
                val row = rowAdapter.getView(position, null, this)
                row.contentDescription = rows[position]
                row.isSelected = position == selected
                // Tapping a row selects it and rebuilds the preview so the activated style moves.
                row.setOnClickListener {
                    selected = position
                    render()
                }
                addView(row, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(context, 4f) })
            }
            val buttons = LinearLayout(context).apply { orientation = HORIZONTAL }
            buttons.addView(
                action(context, "", false, appearance).apply {
                    // The secondary button resets the highlight to the first row.
                    setOnClickListener {
                        selected = 0
                        render()
                    }
                },
                LinearLayout.LayoutParams(0, wrap, 1f).apply { rightMargin = dp(context, 10f) },
            )
            buttons.addView(
                action(context, "", true, appearance).apply {
                    setOnClickListener {
                        // The primary button cycles the highlight. With four rows, index 3 wraps
                        // to (3 + 1) % 4 = 0.
                        selected = (selected + 1) % rows.size
                        render()
                    }
                },
                LinearLayout.LayoutParams(0, wrap, 1f),
            )
            addView(buttons, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(context, 12f) })
        }
    }

    /**
     * Adapter whose rows share the `tableRow` layout: child 0 is an indicator and children 1 to
     * `columns` are cells. The activated state on the row view drives the highlighted background.
     */
    private class DialogRows(
        private val context: Context,
        private val rows: List<String>,
        private val columns: Int,
        var selected: Int,
        private val appearance: GuiDialogAppearance,
    ) : BaseAdapter() {
        /**
         * Cell text is prepared once per row. Splitting with `limit = columns` keeps extra tabs in
         * the last cell, and those become spaces. For example, with 2 columns, "a\tb\tc" shows "a"
         * and "b c".
         */
        private val displayed = rows.map { row ->
            val cells = if (columns == 1) listOf(row) else row.split('\t', limit = columns)
            cells.map { visible(it).replace('\t', ' ') }
        }

        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = true

        /**
         * Recycled rows can be reused as-is because every row in one adapter has the same column
         * count.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = (convertView as? LinearLayout)
                ?: tableRow(context, "", columns, false, appearance).apply {
                    minimumHeight = dp(context, 48f)
                    // The activated state uses the selection colour flattened onto the row
                    // background plus a selection outline; every other state uses the plain row
                    // background.
                    background = StateListDrawable().apply {
                        addState(
                            intArrayOf(android.R.attr.state_activated),
                            shape(
                                context,
                                composite(appearance.selected, appearance.rowBackground),
                                appearance.rowRadius,
                                appearance.selectionStroke,
                            ),
                        )
                        addState(
                            intArrayOf(),
                            shape(context, appearance.rowBackground, appearance.rowRadius, null),
                        )
                    }
                }
            // Set on every bind, so a recycled row never keeps a previous row's highlight.
            row.isActivated = position == selected
            (row.getChildAt(0) as TextView).apply {
                text = if (row.isActivated) "" else ""
                setTextColor(appearance.indicator)
            }
            val values = displayed[position]
            // Rows with fewer cells than `columns` show blank cells instead of failing.
            for (index in 0 until columns) {
                (row.getChildAt(index + 1) as TextView).text = values.getOrElse(index) { "" }
            }
            return row
        }
    }

    /**
     * Builds one horizontal row with a fixed 24dp indicator label followed by `columns` cell
     * labels. The first cell has weight 1.25 against 1 for the others. For example, 3 columns
     * split the remaining width 1.25 : 1 : 1.
     */
    private fun tableRow(
        context: Context,
        raw: String,
        columns: Int,
        header: Boolean,
        appearance: GuiDialogAppearance,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 12f), dp(context, 10f), dp(context, 12f), dp(context, 10f))
        // Only a header row gets the field-coloured background; list rows receive theirs from
        // `DialogRows`.
        if (header) background = shape(context, appearance.field, appearance.rowRadius, null)
        addView(
            label(context, "", 14f, appearance),
            LinearLayout.LayoutParams(dp(context, 24f), wrap),
        )
        // One column takes the whole string, tabs included; the tabs are later shown as spaces.
        val cells = if (columns == 1) listOf(raw) else raw.split('\t', limit = columns)
        repeat(columns) { index ->
            val text = visible(cells.getOrElse(index) { "" }).replace('\t', ' ')
            val view = label(
                context,
                text,
                if (header) 13f else 15f,
                appearance,
                bold = header,
                color = if (header) appearance.muted else appearance.ink,
            ).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            addView(
                view,
                LinearLayout.LayoutParams(0, wrap, if (index == 0) 1.25f else 1f).apply {
                    if (index > 0) leftMargin = dp(context, 8f)
                },
            )
        }
    }

    /**
     * Draws an eye outline with a pupil on a 24 × 24 grid. Passing `visible = true` adds a
     * diagonal slash.
     */
    private class EyeDrawable(
        private val visible: Boolean,
        tint: Int,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }

        /**
         * The canvas is moved and scaled so that the 24-unit grid fills the bounds. The 2-unit
         * stroke scales with it, and the saved state is restored afterwards.
         */
        override fun draw(canvas: Canvas) {
            val save = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
            // Two quadratic curves between the points (2, 12) and (22, 12) bulge up and down to
            // form the almond outline.
            val eye = Path().apply {
                moveTo(2f, 12f)
                quadTo(12f, 1f, 22f, 12f)
                quadTo(12f, 23f, 2f, 12f)
                close()
            }
            canvas.drawPath(eye, paint)
            canvas.drawCircle(12f, 12f, 3f, paint)
            if (visible) canvas.drawLine(3f, 3f, 21f, 21f, paint)
            canvas.restoreToCount(save)
        }

        /**
         * Alpha and colour filter go straight to the single paint, followed by a redraw.
         */
        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
        @Deprecated("Deprecated in Android")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth() = 24
        override fun getIntrinsicHeight() = 24
    }

    /**
     * Root layout that re-fits itself to the current viewport on every measure pass. It hides the
     * heading or the input caption, shrinks the title, and caps the height so the body scrolls
     * instead of overflowing the screen.
     */
    private class DialogRoot(
        private val activity: Activity,
        private val heading: TextView,
        private val inputLabel: TextView?,
        private val hasInput: Boolean,
    ) : LinearLayout(activity) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Recomputed on each measure, so rotation, window resizing or the keyboard appearing
            // all change the padding and visibility before children are measured.
            val viewport = dialogViewport(activity, this, hasInput)
            heading.visibility = if (viewport.hideHeading) View.GONE else View.VISIBLE
            inputLabel?.visibility = if (viewport.hideInputLabel) View.GONE else View.VISIBLE
            heading.textSize = if (viewport.compact) 20f else 24f
            setPadding(viewport.padding, viewport.padding, viewport.padding, viewport.padding)
            // The last two children are always the body and the buttons; the title always precedes
            // them.
            if (childCount >= 3) {
                // When the heading is hidden and nothing else sits above the body, the body gets
                // no top gap. A header row, which makes four children, keeps the gap.
                val headingGap = if (viewport.hideHeading && childCount == 3) 0 else viewport.gap
                (getChildAt(childCount - 2).layoutParams as LayoutParams).topMargin = headingGap
                (getChildAt(childCount - 1).layoutParams as LayoutParams).topMargin = viewport.gap
            }
            // An unbounded parent height falls back to the viewport maximum. Otherwise the smaller
            // of the two wins, and it is measured as `AT_MOST` so short dialogs still wrap their
            // content.
            val specifiedHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                viewport.maxHeight
            } else {
                minOf(viewport.maxHeight, MeasureSpec.getSize(heightMeasureSpec))
            }
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(specifiedHeight.coerceAtLeast(1), MeasureSpec.AT_MOST),
            )
        }
    }
}
