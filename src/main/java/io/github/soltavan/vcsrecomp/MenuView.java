/*
 * Draws the whole launcher menu on a Canvas from rows that the activity builds once with Item's
 * chained setters. refresh() makes each Item ask its suppliers again and keep the answers, and
 * onDraw draws only those kept values, so a change shows after the next refresh(). Keys and
 * touches only move cat, item, cursor, scroll and dropDown, then invalidate. Each onDraw rebuilds
 * the tap targets, and onTouchEvent searches them when a finger lifts, so taps hit what was last
 * drawn. Picking a choice calls the row's setter and then reads the row again.
 */
package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** The launcher's menu, drawn in code: a header with the game switch, the categories down the
 *  left, the selected one's rows beside them, and a drop-down for a row's choices. */
final class MenuView extends View {

    /** What the menu asks of its activity. */
    interface Host {
        /** The header's switch or Y picked this game. */
        void pickGame(int index);
        /** Start on a controller. */
        void play();
    }

    /**
     * A named group of rows; its icon number picks a shape in icon(), and its rows are drawn and
     * stepped through in the order they were added.
     */
    static final class Category {
        final String name;
        /** Which small picture is drawn beside the name. */
        final int icon;
        final List<Item> items = new ArrayList<>();

        Category(String name, int icon) {
            this.name = name;
            this.icon = icon;
        }

        void add(Item item) {
            items.add(item);
        }
    }

    /** One row. The suppliers are read on refresh(); the fields below them keep what they said. */
    static final class Item {
        final String label;
        /**
         * Optional: without value the row shows its chosen name, and without help the selected row
         * grows by nothing.
         */
        private Supplier<String> value, help;
        /**
         * Defaults keep a row shown and usable until visible() or enabled() says otherwise.
         */
        private BooleanSupplier visible = () -> true, enabled = () -> true;
        /**
         * Run by activate() only when the row has no choice; a choice row never runs it.
         */
        private Runnable action;
        /**
         * Set together by choice(); non-null choices make the row open a drop-down, and the setter
         * gets the picked name's index.
         */
        private Supplier<String[]> choices;
        private IntSupplier getter;
        private IntConsumer setter;
        private Supplier<File> picture;
        boolean primary;

        /**
         * What read() last found; these start as "shown, usable, no value" so a row drawn before
         * any refresh() still draws.
         */
        boolean shown = true, on = true;
        String text = "", helpText;
        /**
         * Non-null marks a choice row: row() then draws the drop-down mark.
         */
        String[] names;
        /**
         * The getter's index, -1 before the first read; an index outside names gives an empty
         * text.
         */
        int index = -1;
        Bitmap bitmap;
        /**
         * The picture's file and its time as last read, so an unchanged file is not decoded again.
         */
        private File pictureFile;
        private long pictureTime;

        Item(String label) {
            this.label = label;
        }

        /**
         * Each setter returns the row for chaining; calling one again replaces what the earlier
         * call set.
         */
        Item value(Supplier<String> value) { this.value = value; return this; }
        Item help(String help) { this.help = () -> help; return this; }
        Item help(Supplier<String> help) { this.help = help; return this; }
        Item primary() { primary = true; return this; }
        Item visible(BooleanSupplier visible) { this.visible = visible; return this; }
        Item enabled(BooleanSupplier enabled) { this.enabled = enabled; return this; }
        Item action(Runnable action) { this.action = action; return this; }
        Item picture(Supplier<File> picture) { this.picture = picture; return this; }

        /**
         * A fixed list is wrapped so both forms share the supplier path in read().
         */
        Item choice(String[] names, IntSupplier getter, IntConsumer setter) {
            return choice(() -> names, getter, setter);
        }

        Item choice(Supplier<String[]> names, IntSupplier getter, IntConsumer setter) {
            choices = names;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        /** Asks every supplier again; a hidden row asks no further. */
        void read() {
            shown = visible.getAsBoolean();
            // A hidden row keeps its earlier on, text and bitmap until it shows again.
            if (!shown) return;
            on = enabled.getAsBoolean();
            helpText = help != null ? help.get() : null;
            if (choices != null) {
                // The names first: a getter may index into the list they just built.
                names = choices.get();
                index = getter.getAsInt();
            }
            // A value supplier wins over the choice's name; with names {"Off","On"} and index 1
            // the text is "On", with index 2 or -1 it is "".
            text = value != null ? value.get()
                    : names != null && index >= 0 && index < names.length ? names[index] : "";
            File f = picture != null ? picture.get() : null;
            // Decoded again only when the file changed: a save writes a new picture.
            if (f == null) {
                bitmap = null;
            } else if (!f.equals(pictureFile) || f.lastModified() != pictureTime) {
                // BitmapFactory gives null for a file it cannot decode, and the row then draws no
                // picture.
                bitmap = BitmapFactory.decodeFile(f.getPath());
            }
            // Kept after the check so the next read compares against this one.
            pictureFile = f;
            pictureTime = f != null ? f.lastModified() : 0;
        }
    }

    /**
     * Filled through category(); its order is the order of the tabs.
     */
    final List<Category> categories = new ArrayList<>();
    private final Host host;
    /**
     * Pixels per dp: every size below is written in dp and multiplied by this.
     */
    private final float dp;
    /**
     * The selected category and row; settle() keeps item on a shown row where one exists.
     */
    private int cat, item;
    /** The row whose drop-down is open (null: none), and the name the cursor is on. */
    Item dropDown;
    int cursor;
    /**
     * buildTag starts empty because onDraw measures and ellipsizes it on every frame.
     */
    private String title, buildTag = "";
    private String[] gameNames, chips;
    private int gameIndex;
    private boolean gameEnabled;
    /**
     * Padding for the system bars: the header, tabs, rows and tag all stay inside it.
     */
    private int insetLeft, insetTop, insetRight, insetBottom;
    /** How far the rows are scrolled up; follow keeps the selected row in view. */
    private float scroll;
    private boolean follow = true;
    /**
     * downY is where the touch began, for the drag threshold; lastY is the last move, for the
     * scroll step.
     */
    private float downY, lastY;
    private boolean dragged;

    /**
     * Shared by every shape; each drawing step sets style and colour before use and leaves the
     * style FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = text(20), tabPaint = text(14), labelPaint = text(15),
            valuePaint = text(12.5f), helpPaint = text(12), smallPaint = text(11);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    /**
     * Wrapped texts keyed by text size, width and text, emptied on each refresh().
     */
    private final Map<String, StaticLayout> layouts = new HashMap<>();
    /** Tap targets as last drawn, the topmost last. */
    final List<RectF> hitRects = new ArrayList<>();
    /**
     * Parallel to hitRects: the action at an index belongs to the rectangle at the same index.
     */
    private final List<Runnable> hitActions = new ArrayList<>();

    MenuView(Context context, Host host) {
        super(context);
        this.host = host;
        dp = getResources().getDisplayMetrics().density;
        titlePaint.setFakeBoldText(true);
        setFocusable(true);
        // Focusable, also in touch mode, so key events reach this view.
        setFocusableInTouchMode(true);
    }

    private TextPaint text(float sp) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The size is in sp, so the text follows the phone's font scale.
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getContext().getResources().getDisplayMetrics()));
        return p;
    }

    private static int col(float alpha, int rgb) {
        // Alpha from 0 to 1 goes into the top byte, clamped; col(0.5f, 0x123456) rounds 127.5 to
        // 128 and gives 0x80123456.
        return (Math.max(0, Math.min(255, Math.round(alpha * 255f))) << 24) | (rgb & 0xffffff);
    }

    // === What the activity sets ===============================================

    Category category(String name, int icon) {
        // The icon number is passed on to icon(); the category is returned so rows can be added to
        // it.
        Category c = new Category(name, icon);
        categories.add(c);
        return c;
    }

    /** Null: the app's name. */
    void setHeaderTitle(String title) {
        this.title = title;
        invalidate();
    }

    /** The games' names and short chips, the selected one; null arrays: no switch. */
    void setGameSwitch(String[] names, String[] chips, int index, boolean enabled) {
        // index must be a valid index into names while names is non-null, as onDraw reads
        // names[index] for the title.
        gameNames = names;
        this.chips = chips;
        gameIndex = index;
        gameEnabled = enabled;
        invalidate();
    }

    void setBuildTag(String tag) {
        buildTag = tag;
        invalidate();
    }

    void setInsets(int left, int top, int right, int bottom) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
        invalidate();
    }

    /** Reads every row again and keeps the place (on a neighbour if its row went). */
    void refresh() {
        // Every row is read, hidden ones too, so a row that becomes visible has fresh values.
        for (Category c : categories) for (Item i : c.items) i.read();
        // A drop-down whose row went hidden is closed rather than left over nothing.
        if (dropDown != null && !dropDown.shown) dropDown = null;
        layouts.clear();
        // The selected row may have just gone hidden, so the place moves to a shown one.
        settle();
        invalidate();
    }

    void select(int category, int item) {
        if (categories.isEmpty()) return;
        // The category is clamped here; the row is clamped by settle().
        cat = Math.max(0, Math.min(category, categories.size() - 1));
        this.item = item;
        settle();
        // A place set from outside is scrolled into view on the next draw.
        follow = true;
        invalidate();
    }

    int selectedCategory() { return cat; }
    int selectedItem() { return item; }

    /** Moves the place off a hidden row: to the next shown one, else the one before. */
    private void settle() {
        if (categories.isEmpty()) return;
        List<Item> items = categories.get(cat).items;
        // For an empty category this gives 0 and both searches below do nothing, so selected()
        // then finds no row.
        item = Math.max(0, Math.min(item, items.size() - 1));
        for (int i = item; i < items.size(); i++) if (items.get(i).shown) { item = i; return; }
        // If no row is shown at all, item stays at the clamped index.
        for (int i = item; i >= 0; i--) if (items.get(i).shown) { item = i; return; }
    }

    private Item selected() {
        if (categories.isEmpty()) return null;
        List<Item> items = categories.get(cat).items;
        // An index past the end (an empty category) gives null.
        return item < items.size() ? items.get(item) : null;
    }

    // === Driving it ===========================================================

    /** Keys and a controller; true when the menu used the key (its release too). */
    boolean handleKey(KeyEvent e) {
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // A held button acts once; only moving repeats.
        boolean press = down && e.getRepeatCount() == 0;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down) move(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) move(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_PAGE_UP:
                // While a drop-down is open, left and right do nothing but are still used, so
                // focus does not leave the view.
                if (down && dropDown == null) toCategory(cat - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (down && dropDown == null) toCategory(cat + 1);
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (press) activate();
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                // Unused at the top, so the system's Back can follow.
                return press && back();
            case KeyEvent.KEYCODE_BUTTON_Y:
                // Without a game switch Y is not used and goes on to the system.
                if (gameNames == null) return false;
                // Steps to the next game and wraps: with two games, index 1 gives 0.
                if (press) host.pickGame((gameIndex + 1) % gameNames.length);
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                if (press) host.play();
                return true;
        }
        return false;
    }

    /** Closes an open drop-down; false when there is nothing to close. */
    boolean back() {
        if (dropDown == null) return false;
        dropDown = null;
        invalidate();
        return true;
    }

    private void move(int d) {
        if (dropDown != null) {
            // The cursor stops at the ends: with three names, 2 plus 1 stays 2.
            cursor = Math.max(0, Math.min(dropDown.names.length - 1, cursor + d));
        } else if (!categories.isEmpty()) {
            List<Item> items = categories.get(cat).items;
            // Steps past hidden rows and stops at either end without wrapping; with no shown row
            // that way the place stays.
            for (int i = item + d; i >= 0 && i < items.size(); i += d) {
                if (items.get(i).shown) { item = i; break; }
            }
            // So onDraw scrolls the new row into view.
            follow = true;
        }
        invalidate();
    }

    private void toCategory(int c) {
        int n = categories.size();
        if (n == 0) return;
        // Wraps both ways: with 3 categories, -1 becomes 2 and 3 becomes 0.
        cat = (c + n) % n;
        // The new category starts at its first shown row and at the top.
        item = 0;
        settle();
        scroll = 0;
        follow = true;
        invalidate();
    }

    /** The selected row acts, or opens its choice; a dimmed row does neither. */
    private void activate() {
        if (dropDown != null) {
            pick(cursor);
            return;
        }
        Item it = selected();
        if (it == null || !it.shown || !it.on) return;
        if (it.choices != null) {
            // Read again so the drop-down lists the names and index as they are now.
            it.read();
            dropDown = it;
            // The cursor starts on the current choice, or on the first name when the index is -1.
            cursor = Math.max(0, it.index);
        } else if (it.action != null) {
            it.action.run();
        }
        invalidate();
    }

    private void pick(int i) {
        Item it = dropDown;
        // Closed before the setter runs, so a setter that opens something else does not meet a
        // drop-down still open.
        dropDown = null;
        // A dimmed row gets no setter call but is still read again.
        if (it.on) it.setter.accept(i);
        // The setter may refuse: the row shows what the getter says now.
        it.read();
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger has gone 10 dp from where it went down, the touch stays a drag
                // until it lifts.
                dragged |= Math.abs(y - downY) > 10 * dp;
                if (dragged && dropDown == null) {
                    // The list follows the finger: moving it up by 30 px scrolls the rows 30 px
                    // further up.
                    scroll -= y - lastY;
                    // Follow is off, or onDraw would pull the selected row back into view.
                    follow = false;
                    invalidate();
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // A drag ends without a tap.
                if (dragged) break;
                // Searched from the last added, which is drawn on top: the drop-down's names
                // before its card and both before the full-screen target behind them.
                for (int i = hitRects.size() - 1; i >= 0; i--) {
                    if (hitRects.get(i).contains(e.getX(), y)) {
                        hitActions.get(i).run();
                        break;
                    }
                }
                break;
        }
        // Every touch is used, so the view keeps getting the gesture's moves and its release.
        return true;
    }

    private void hit(float left, float top, float right, float bottom, Runnable action) {
        hitRects.add(new RectF(left, top, right, bottom));
        hitActions.add(action);
    }

    // === Drawing ==============================================================

    /** Long texts wrap; each is laid out once until the next refresh. */
    private StaticLayout wrap(String s, TextPaint p, float width) {
        // StaticLayout needs a width of at least one pixel.
        int w = Math.max(1, (int) width);
        String key = p.getTextSize() + ":" + w + ":" + s;
        StaticLayout l = layouts.get(key);
        if (l == null) {
            l = StaticLayout.Builder.obtain(s, 0, s.length(), p, w).setLineSpacing(0, 1.05f).build();
            layouts.put(key, l);
        }
        return l;
    }

    private static String fit(String s, TextPaint p, float width) {
        // A negative width is taken as zero, so the text becomes an ellipsis or nothing.
        return TextUtils.ellipsize(s, p, Math.max(0, width), TextUtils.TruncateAt.END).toString();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Targets from the last frame are dropped; this draw adds the ones that are on screen now.
        hitRects.clear();
        hitActions.clear();
        // A 16 dp margin inside the insets on both sides.
        float left = insetLeft + 16 * dp, right = getWidth() - insetRight - 16 * dp;
        float top = insetTop, bottom = getHeight() - insetBottom;

        // Header: the title (the selected game's name with a switch), the switch's chips.
        float base = top + 36 * dp;
        titlePaint.setColor(col(1f, Palette.INK));
        String head = gameNames != null ? gameNames[gameIndex]
                : title != null ? title : getContext().getString(R.string.app_name);
        // Chips are placed from the right edge leftwards, and x ends where the title must stop.
        float x = right;
        if (chips != null) {
            float a = gameEnabled ? 1f : 0.45f;
            // Last chip first, so the first chip ends up leftmost.
            for (int i = chips.length - 1; i >= 0; i--) {
                // The chip's text with 12 dp of padding on each side.
                float w = smallPaint.measureText(chips[i]) + 24 * dp;
                rect.set(x - w, top + 16 * dp, x, top + 42 * dp);
                boolean on = i == gameIndex;
                paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, dp));
                paint.setColor(on ? col(0.9f * a, Palette.PINK) : col(0.5f * a, Palette.INK));
                canvas.drawRoundRect(rect, 13 * dp, 13 * dp, paint);
                smallPaint.setColor(on ? col(a, Palette.GLASS) : col(0.85f * a, Palette.INK));
                canvas.drawText(chips[i], x - w + 12 * dp, top + 33 * dp, smallPaint);
                int game = i;
                // Taps reach the host even while the switch is off: it says why it refuses.
                hit(x - w, top, x, top + 56 * dp, () -> host.pickGame(game));
                x -= w + 8 * dp;
            }
        }
        // The title is cut with an ellipsis 8 dp before the leftmost chip.
        canvas.drawText(fit(head, titlePaint, x - left - 8 * dp), left, base, titlePaint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(col(0.15f, Palette.INK));
        canvas.drawRect(left, top + 55 * dp, right, top + 56 * dp, paint);

        // The build tag in the bottom corner.
        smallPaint.setColor(col(0.5f, Palette.INK));
        String tag = fit(buildTag, smallPaint, right - left);
        // Right-aligned by measuring the already shortened text.
        canvas.drawText(tag, right - smallPaint.measureText(tag), bottom - 8 * dp, smallPaint);

        // The categories: shrunk to fit the height rather than scrolled.
        float listTop = top + 64 * dp, listBottom = bottom - 24 * dp;
        // The tab column is 30% of the width, at most 200 dp.
        float tabW = Math.min(200 * dp, (right - left) * 0.3f);
        // Each tab is at most 44 dp and shares the height evenly: 7 tabs in 280 dp get 40 dp each,
        // and in 500 dp they get 44 dp.
        float th = categories.isEmpty() ? 0
                : Math.min(44 * dp, (listBottom - listTop) / categories.size());
        for (int i = 0; i < categories.size(); i++) {
            float ty = listTop + i * th;
            boolean on = i == cat;
            if (on) {
                rect.set(left, ty + 2 * dp, left + tabW, ty + th - 2 * dp);
                paint.setColor(col(0.1f, Palette.INK));
                canvas.drawRoundRect(rect, 9 * dp, 9 * dp, paint);
                paint.setColor(col(0.95f, Palette.PINK));
                // An accent bar over the middle half of the selected tab.
                canvas.drawRect(left, ty + th * 0.25f, left + 3 * dp, ty + th * 0.75f, paint);
            }
            icon(canvas, categories.get(i).icon, left + 20 * dp, ty + th / 2,
                    col(on ? 0.95f : 0.5f, on ? Palette.PINK : Palette.INK));
            tabPaint.setColor(col(on ? 1f : 0.6f, Palette.INK));
            canvas.drawText(fit(categories.get(i).name, tabPaint, tabW - 42 * dp),
                    left + 36 * dp, ty + th / 2 + 5 * dp, tabPaint);
            int c = i;
            hit(left, ty, left + tabW, ty + th, () -> toCategory(c));
        }

        // The rows, scrolled; the selected one grows by its help.
        float rx0 = left + tabW + 12 * dp, rx1 = right;
        if (!categories.isEmpty()) {
            List<Item> items = categories.get(cat).items;
            // Heights of hidden rows stay 0, so they add nothing to the scroll or to a row's
            // place.
            float[] hs = new float[items.size()];
            float total = 0, selTop = 0;
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).shown) continue;
                // The selected row's top, as a sum of the shown rows' heights above it.
                if (i == item) selTop = total;
                // A measure-only pass; the selected row is measured with its help.
                hs[i] = row(null, items.get(i), i == item, rx0, 0, rx1);
                total += hs[i];
            }
            float view = listBottom - listTop;
            if (follow && item < hs.length) {
                if (selTop < scroll) scroll = selTop;
                // A selected row from 300 to 360 in a 320-high view scrolls to 40 so its bottom
                // fits.
                if (selTop + hs[item] > scroll + view) scroll = selTop + hs[item] - view;
            }
            // Clamped to the content: when the rows fit, total minus view is negative and the
            // scroll becomes 0.
            scroll = Math.max(0, Math.min(scroll, total - view));
            canvas.save();
            canvas.clipRect(rx0, listTop, rx1, listBottom);
            float y = listTop - scroll;
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).shown) continue;
                row(canvas, items.get(i), i == item, rx0, y, rx1);
                int r = i;
                // Only rows that show get a target, cut to the list's edges so a partly hidden row
                // takes no taps outside it.
                if (y + hs[i] > listTop && y < listBottom) {
                    hit(rx0, Math.max(y, listTop), rx1, Math.min(y + hs[i], listBottom), () -> {
                        // A tap selects the row and acts on it in one go.
                        item = r;
                        activate();
                    });
                }
                y += hs[i];
            }
            canvas.restore();
        }

        // Drawn last, so it sits on top and its targets win the search in onTouchEvent.
        if (dropDown != null) drawDropDown(canvas, rx0, rx1, listTop, listBottom);
    }

    /** Draws one row at y (or only measures it, canvas null); gives its height. */
    private float row(Canvas canvas, Item it, boolean sel, float x0, float y, float x1) {
        // A row with a picture keeps 96 dp on its right for it.
        float pad = 14 * dp, picW = it.bitmap != null ? 96 * dp : 0;
        float textW = x1 - x0 - 2 * pad - (picW > 0 ? picW + 8 * dp : 0) - 4 * dp;
        StaticLayout value = it.text == null || it.text.isEmpty() ? null
                : wrap(it.text, valuePaint, textW);
        // Only the selected row shows its help, which is why selecting a row changes its height.
        StaticLayout help = !sel || it.helpText == null || it.helpText.isEmpty() ? null
                : wrap(it.helpText, helpPaint, textW);
        // 40 dp for the label, plus the wrapped value and help with their gaps.
        float h = 40 * dp + (value != null ? value.getHeight() + 2 * dp : 0)
                + (help != null ? help.getHeight() + 6 * dp : 0);
        // A row is at least as tall as its 16:9 picture plus 16 dp: at 2 px per dp that is 108 +
        // 32 = 140 px.
        h = Math.max(h, picW > 0 ? picW * 9 / 16 + 16 * dp : 0);
        // With no canvas only the height is wanted.
        if (canvas == null) return h;

        float a = it.on ? 1f : 0.45f;
        rect.set(x0 + 2 * dp, y + 2 * dp, x1 - 2 * dp, y + h - 2 * dp);
        paint.setStyle(Paint.Style.FILL);
        // Primary rows are tinted pink, others grey, both stronger when selected.
        paint.setColor(it.primary ? col(sel ? 0.3f : 0.18f, Palette.PINK)
                : col(sel ? 0.12f : 0.04f, Palette.INK));
        canvas.drawRoundRect(rect, 9 * dp, 9 * dp, paint);
        if (sel) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp);
            paint.setColor(col(0.95f, Palette.TEAL));
            canvas.drawRoundRect(rect, 9 * dp, 9 * dp, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect.left, rect.top + 10 * dp, rect.left + 3 * dp, rect.top + 30 * dp, paint);
        }
        float tx = x0 + pad + 4 * dp;
        // labelPaint is shared, so boldness is set on every row.
        labelPaint.setFakeBoldText(it.primary);
        labelPaint.setColor(col(a, Palette.INK));
        canvas.drawText(fit(it.label, labelPaint, textW), tx, y + 28 * dp, labelPaint);
        if (it.names != null) {
            // A drop-down's mark.
            valuePaint.setColor(col(0.8f * a, Palette.TEAL));
            // The mark sits right-aligned, left of any picture.
            canvas.drawText("\u25be", x1 - pad - valuePaint.measureText("\u25be") - picW, y + 28 * dp, valuePaint);
        }
        float vy = y + 36 * dp;
        if (value != null) {
            // A value that starts with the cross mark, as BuildService's failure and CrashReport's
            // crash summary do, is drawn in the bad colour.
            valuePaint.setColor(col(0.95f * a, it.text.startsWith("\u2717") ? Palette.BAD : Palette.TEAL));
            canvas.save();
            canvas.translate(tx, vy);
            value.draw(canvas);
            canvas.restore();
            vy += value.getHeight() + 6 * dp;
        }
        if (help != null) {
            helpPaint.setColor(col(0.62f, Palette.INK));
            canvas.save();
            canvas.translate(tx, vy);
            help.draw(canvas);
            canvas.restore();
        }
        if (it.bitmap != null) {
            // The picture goes at the row's right, 16:9, 8 dp below its top.
            rect.set(x1 - pad - picW, y + 8 * dp, x1 - pad, y + 8 * dp + picW * 9 / 16);
            canvas.drawBitmap(it.bitmap, null, rect, paint);
        }
        return h;
    }

    /** The open choice as a card over the rows; a tap beside it closes it. */
    private void drawDropDown(Canvas canvas, float x0, float x1, float top, float bottom) {
        // Dims the whole menu behind the card with 45% black.
        canvas.drawColor(col(0.45f, 0));
        // Added before the card's targets, so it takes only taps outside the card.
        hit(0, 0, getWidth(), getHeight(), this::back);
        String[] names = dropDown.names;
        float line = 44 * dp, w = Math.min(x1 - x0, 420 * dp);
        // Names that fit below the card's 44 dp title, at least one.
        int fits = Math.max(1, (int) ((bottom - top - 44 * dp) / line));
        int count = Math.min(names.length, fits);
        // A window of names around the cursor: with 10 names, 5 fitting and the cursor on 8, first
        // is min(6, 5) = 5, so names 5 to 9 show.
        int first = Math.max(0, Math.min(cursor - fits / 2, names.length - count));
        float cx = (x0 + x1) / 2, h = 44 * dp + count * line;
        // The card is centred in the rows' height.
        float y = (top + bottom - h) / 2;
        rect.set(cx - w / 2, y, cx + w / 2, y + h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(col(0.96f, Palette.GLASS));
        canvas.drawRoundRect(rect, 14 * dp, 14 * dp, paint);
        paint.setColor(col(0.9f, Palette.PINK));
        canvas.drawRect(rect.left + 14 * dp, rect.top, rect.right - 14 * dp, rect.top + 3 * dp, paint);
        // A target that does nothing, so taps on the card's gaps and title don't reach the close
        // target behind it.
        hit(rect.left, rect.top, rect.right, rect.bottom, () -> { });
        tabPaint.setColor(col(0.7f, Palette.INK));
        canvas.drawText(fit(dropDown.label, tabPaint, w - 28 * dp), rect.left + 14 * dp, y + 30 * dp, tabPaint);
        for (int i = first; i < first + count; i++) {
            float ly = y + 44 * dp + (i - first) * line;
            rect.set(cx - w / 2 + 6 * dp, ly + 2 * dp, cx + w / 2 - 6 * dp, ly + line - 2 * dp);
            if (i == cursor) {
                paint.setColor(col(0.14f, Palette.INK));
                canvas.drawRoundRect(rect, 9 * dp, 9 * dp, paint);
                paint.setColor(col(0.95f, Palette.TEAL));
                canvas.drawRect(rect.left, rect.top + 10 * dp, rect.left + 3 * dp, rect.bottom - 10 * dp, paint);
            }
            // The name the getter gave is bold, teal and ticked; the cursor's name has the
            // highlight.
            boolean chosen = i == dropDown.index;
            labelPaint.setFakeBoldText(chosen);
            labelPaint.setColor(col(1f, chosen ? Palette.TEAL : Palette.INK));
            canvas.drawText(fit((chosen ? "\u2713 " : "") + names[i], labelPaint, w - 40 * dp),
                    rect.left + 14 * dp, ly + 28 * dp, labelPaint);
            int n = i;
            hit(rect.left, rect.top, rect.right, rect.bottom, () -> pick(n));
        }
        // Bold is reset because labelPaint is shared with the rows.
        labelPaint.setFakeBoldText(false);
    }

    /** A category's small picture: play, disc, sliders, pad, frames, info, memory card. */
    private void icon(Canvas canvas, int n, float cx, float cy, int color) {
        float r = 7 * dp;
        paint.setColor(color);
        paint.setStrokeWidth(1.6f * dp);
        paint.setStyle(Paint.Style.STROKE);
        path.reset();
        // Numbers 0 to 5 pick a drawn shape; any other number draws the last, a page with a cut
        // corner.
        switch (n) {
            case 0:
                path.moveTo(cx - r * 0.7f, cy - r);
                path.lineTo(cx + r, cy);
                path.lineTo(cx - r * 0.7f, cy + r);
                path.close();
                break;
            case 1:
                path.addCircle(cx, cy, r, Path.Direction.CW);
                path.addCircle(cx, cy, r * 0.3f, Path.Direction.CW);
                break;
            case 2:
                for (int i = -1; i <= 1; i++) {
                    path.moveTo(cx - r, cy + i * r * 0.7f);
                    path.lineTo(cx + r, cy + i * r * 0.7f);
                    path.addCircle(cx + i * r * 0.5f, cy + i * r * 0.7f, r * 0.2f, Path.Direction.CW);
                }
                break;
            case 3:
                path.addRoundRect(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f, r * 0.5f, r * 0.5f, Path.Direction.CW);
                path.moveTo(cx - r * 0.6f, cy);
                path.lineTo(cx - r * 0.1f, cy);
                path.addCircle(cx + r * 0.45f, cy, r * 0.15f, Path.Direction.CW);
                break;
            case 4:
                path.addRect(cx - r, cy - r * 0.7f, cx + r * 0.4f, cy + r * 0.5f, Path.Direction.CW);
                path.addRect(cx - r * 0.4f, cy - r * 0.3f, cx + r, cy + r * 0.9f, Path.Direction.CW);
                break;
            case 5:
                path.addCircle(cx, cy, r, Path.Direction.CW);
                path.moveTo(cx, cy - r * 0.1f);
                path.lineTo(cx, cy + r * 0.55f);
                path.addCircle(cx, cy - r * 0.45f, r * 0.08f, Path.Direction.CW);
                break;
            default:
                path.moveTo(cx - r * 0.7f, cy - r);
                path.lineTo(cx + r * 0.3f, cy - r);
                path.lineTo(cx + r * 0.7f, cy - r * 0.6f);
                path.lineTo(cx + r * 0.7f, cy + r);
                path.lineTo(cx - r * 0.7f, cy + r);
                path.close();
                break;
        }
        canvas.drawPath(path, paint);
        // The shared paint is left filled for the next drawing step, which expects it.
        paint.setStyle(Paint.Style.FILL);
    }
}
