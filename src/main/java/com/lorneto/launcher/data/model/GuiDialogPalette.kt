/*
 * Holds the fixed list of preset accent colors offered for a dialog style, in display order.
 */
package com.lorneto.launcher.data.model

internal object GuiDialogPalette {
    /**
     * There are twenty-four entries, each a display label and a hex already in the form
     * GuiDialogStyle.normalizeHex returns (leading #, six uppercase digits), so normalizing leaves
     * them unchanged. The first entry's hex differs from the default style hex, while #2389FF
     * equals the default customHex.
     */
    val colors =
        listOf(
            GuiPresetColor("Красный", "#FF1744"),
            GuiPresetColor("Бордовый", "#991B1B"),
            GuiPresetColor("Коралловый", "#FB7185"),
            GuiPresetColor("Розовый", "#EC4899"),
            GuiPresetColor("Малиновый", "#DB2777"),
            GuiPresetColor("Фуксия", "#D946EF"),
            GuiPresetColor("Фиолетовый", "#9565FF"),
            GuiPresetColor("Лавандовый", "#B4A0FF"),
            GuiPresetColor("Индиго", "#6366F1"),
            GuiPresetColor("Синий", "#2389FF"),
            GuiPresetColor("Голубой", "#38BDF8"),
            GuiPresetColor("Бирюзовый", "#06B6D4"),
            GuiPresetColor("Морская волна", "#14B8A6"),
            GuiPresetColor("Мятный", "#5EEAD4"),
            GuiPresetColor("Зелёный", "#22C55E"),
            GuiPresetColor("Салатовый", "#84CC16"),
            GuiPresetColor("Лаймовый", "#BEF264"),
            GuiPresetColor("Оранжевый", "#F97316"),
            GuiPresetColor("Янтарный", "#F59E0B"),
            GuiPresetColor("Золотой", "#EAB308"),
            GuiPresetColor("Персиковый", "#FDBA74"),
            GuiPresetColor("Белый", "#F8FAFC"),
            GuiPresetColor("Серебряный", "#CBD5E1"),
            GuiPresetColor("Графитовый", "#64748B"),
        )
}
