/*
 * Helpers for screens that build views in code: system-bar insets as padding, bar icon contrast by
 * theme, headings, rounded state-aware buttons, and paging of a LinearLayout's rows. Paging keeps
 * its state on the list itself. The list's tag holds the current page, and a last child tagged
 * PAGER is the Previous/Next bar, which rowCount leaves out and showPage removes and rebuilds on
 * each page change.
 */
package com.meldatix.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Small view helpers shared by the screens that build their views in code. */
final class NativeUi {
    private static final String PAGER = "mk_pager";
    private static final int FOCUS = 0xff00a3ad;

    private NativeUi() {}

    /** Pads the view by the system bars' insets on top of its own padding. */
    static void safeArea(View view) {
        // The padding is read once, here, so each inset dispatch adds the insets to the original
        // values instead of stacking on padding set by an earlier dispatch.
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    /** Dark icons on the system bars in light mode, light icons in dark mode. */
    static void lightSystemBars(Window window) {
        View decor = window.getDecorView();
        // The light navigation bar flag exists only from API 26 (O); below that only the status
        // bar icons change.
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        int current = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(NativeTheme.dark(window.getContext()) ? current & ~flags : current | flags);
    }

    static void typeface(TextView view, boolean bold) {
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * A rounded, focusable control. Focus and press thicken the outline in the accent colour, and a
     * disabled control fades its fill and text.
     */
    static void button(TextView view, int fill, int stroke, int radiusPx) {
        Context context = view.getContext();
        int surface = NativeTheme.surface(context, fill), line = NativeTheme.surface(context, stroke);
        float density = context.getResources().getDisplayMetrics().density;
        // StateListDrawable shows the first entry whose states match, so order matters: disabled
        // comes first so a disabled control with focus still looks faded, and the empty set is the
        // fallback.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
            shape((surface & 0x00ffffff) | 0x80000000, line, radiusPx, Math.round(density)));
        // Pressed and focused share a 3 dp outline in FOCUS; at density 2.0 that is 6 px.
        states.addState(new int[]{android.R.attr.state_pressed}, shape(surface, FOCUS, radiusPx, Math.round(3 * density)));
        states.addState(new int[]{android.R.attr.state_focused}, shape(surface, FOCUS, radiusPx, Math.round(3 * density)));
        states.addState(new int[0], shape(surface, line, radiusPx, Math.round(density)));
        view.setBackground(states);
        // The text colour is read at call time, so callers set it before calling button, as
        // pageButton does; the disabled colour keeps its RGB at alpha 0x66.
        int ink = view.getCurrentTextColor();
        view.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
            new int[]{(ink & 0x00ffffff) | 0x66000000, ink}));
        view.setFocusable(true);
        view.setClickable(true);
    }

    static TextView heading(Context context, TextView title, boolean arabic) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        title.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return title;
    }

    /** Shows the list's rows perPage at a time, with Previous and Next below them. */
    static void paginate(LinearLayout list, int perPage, boolean arabic) {
        int rows = rowCount(list);
        // Ceiling division: 7 rows at 3 per page gives (7 + 2) / 3 = 3 pages.
        int pages = (rows + Math.max(1, perPage) - 1) / Math.max(1, perPage);
        Object saved = list.getTag();
        // The page saved in the tag is kept within 0 to pages - 1, so after rows shrink the list
        // shows its last page instead of an empty one; with no rows the clamp gives 0, and a
        // non-Integer tag starts at 0.
        showPage(list, perPage, saved instanceof Integer ? Math.max(0, Math.min((Integer) saved, pages - 1)) : 0, arabic);
    }

    /** Like paginate, with as many rows on a page as fit the viewport once it is laid out. */
    static void paginateToViewport(LinearLayout list, ScrollView viewport, boolean arabic) {
        // post runs this after the pending layout pass, when sizes are real; if the viewport or
        // list is still unsized, the list is left unpaginated.
        viewport.post(() -> {
            int height = viewport.getHeight() - viewport.getPaddingTop() - viewport.getPaddingBottom();
            if (height <= 0 || list.getWidth() <= 0) return;
            int used = Math.round(64 * list.getResources().getDisplayMetrics().density), fit = 0;
            for (int index = 0; index < rowCount(list); index++) {
                View row = list.getChildAt(index);
                // Each row is measured at the list's exact width with unbounded height, so rows an
                // earlier page hid as GONE still report their height.
                row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
                used += row.getMeasuredHeight() + (params == null ? 0 : params.topMargin + params.bottomMargin);
                // Stops at the first row that overflows. Example: a 1000 px viewport at density 2
                // starts used at 128; with 200 px rows the totals run 328, 528, 728, 928, then
                // 1128, so fit is 4.
                if (used > height) break;
                fit++;
            }
            paginate(list, Math.max(1, fit), arabic);
        });
    }

    private static int rowCount(LinearLayout list) {
        int count = list.getChildCount();
        // Only a last child tagged PAGER is the pager bar, and it is not counted as a row.
        return count > 0 && PAGER.equals(list.getChildAt(count - 1).getTag()) ? count - 1 : count;
    }

    private static void showPage(LinearLayout list, int perPage, int page, boolean arabic) {
        int rows = rowCount(list);
        // The old bar sits at index rows and is removed before a new one is built, so the list
        // never holds two.
        if (rows < list.getChildCount()) list.removeViewAt(rows);
        list.setTag(page);
        for (int index = 0; index < rows; index++) {
            // When all rows fit on one page every row shows, whatever page is saved. Example: 7
            // rows, 3 per page, page 2 shows only index 6.
            list.getChildAt(index).setVisibility(index / perPage == page || rows <= perPage ? View.VISIBLE : View.GONE);
        }
        if (rows <= perPage) return;
        int pages = (rows + perPage - 1) / perPage;
        Context context = list.getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setTag(PAGER);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = pageButton(context, arabic ? "السابق" : "Previous");
        previous.setEnabled(page > 0);
        // Each listener captures this page's number and calls showPage again, which rebuilds the
        // whole bar with new labels and enabled states.
        previous.setOnClickListener(v -> showPage(list, perPage, page - 1, arabic));
        TextView position = new TextView(context);
        position.setText((page + 1) + " / " + pages);
        position.setGravity(Gravity.CENTER);
        position.setTextColor(NativeTheme.ink(context, 0xff5c697e));
        TextView next = pageButton(context, arabic ? "التالي" : "Next");
        next.setEnabled(page < pages - 1);
        next.setOnClickListener(v -> showPage(list, perPage, page + 1, arabic));
        int height = Math.round(48 * context.getResources().getDisplayMetrics().density);
        bar.addView(previous, new LinearLayout.LayoutParams(0, height, 1));
        bar.addView(position, new LinearLayout.LayoutParams(0, height, 1));
        bar.addView(next, new LinearLayout.LayoutParams(0, height, 1));
        list.addView(bar);
    }

    private static TextView pageButton(Context context, String label) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(NativeTheme.ink(context, 0xff17324d));
        typeface(view, true);
        button(view, 0xffffffff, 0xffdee6ec, Math.round(8 * context.getResources().getDisplayMetrics().density));
        return view;
    }

    private static GradientDrawable shape(int fill, int stroke, int radius, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(width, stroke);
        return drawable;
    }
}
