/*
 * Runs the app interactively under Robolectric from a script file. Its single JUnit method builds
 * BatteryActivity on a Device and then tails the file named by the "commands" property. Each line
 * that is neither blank nor a comment runs as a command, and the device idles between lines. At
 * the end of the file it waits for more lines, until "quit". Commands tap views, menu items or
 * list rows by their text, fill a dialog's text field, switch tabs, set the clipboard, wait, print
 * the visible text, or write a PNG of the window. Views are searched only among visible views on
 * the current tab page, and an open dialog is searched instead of the activity.
 */
package by.obredex.proxybattery;


import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test: runs BatteryActivity under Robolectric, with Device doing the
 * device's part, and takes commands, one a line, from the file named by the property "commands",
 * waiting for more lines until "quit": tap TEXT, type TEXT, tab N, clip TEXT, wait S, screen,
 * shot FILE. Run with: mvn test -Dtest=Launcher -Dcommands=FILE (README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {

    private Device device;
    private BatteryActivity activity;
    /**
     * Offscreen bitmap that settle draws into and reuses; it is created once, at the decor view's
     * size, when that size is first non-zero.
     */
    private Bitmap frame = null;

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        // Without the property the method returns at once, so an ordinary test run passes straight
        // through it.
        if (commands == null) {
            System.out.println("launcher: no -Dcommands=FILE given");
            return;
        }
        device = new Device();
        ActivityController<BatteryActivity> controller = Robolectric.buildActivity(BatteryActivity.class).setup();
        activity = controller.get();
        settle(500);
        try (BufferedReader reader = new BufferedReader(new FileReader(commands))) {
            while (true) {
                String line = reader.readLine();
                // At the end of the file the reader keeps polling every 200 ms, so lines appended
                // later are still read; only quit ends the loop.
                if (line == null) {
                    settle(200);
                    continue;
                }
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // Splits at the first run of whitespace only, so the argument keeps its inner
                // spaces; for example, "tap Test HTTP pages" gives "tap" and "Test HTTP pages".
                String[] words = line.split("\\s+", 2);
                String argument = words.length > 1 ? words[1] : "";
                try {
                    if (words[0].equals("quit")) break;
                    // A failing command is printed and skipped, so one bad line does not end the
                    // session.
                    run(words[0], argument);
                } catch (Exception e) {
                    System.out.println("launcher: " + e);
                }
                // Settling for 300 ms after each command lets its effects and animations play out
                // before the next one runs.
                settle(300);
            }
        }
        // The app's own exit may already have finished the activity, and then it is not driven
        // through the lifecycle again.
        if (!activity.isFinishing()) controller.pause().stop().destroy();
        device.serve();
        // As in the tests' teardown, a service that survived the last serve is destroyed.
        if (device.service != null) device.service.destroy();
        System.out.println("launcher: quit");
    }

    /**
     * Runs the device for a while, drawing the window's frames as a display does, so that
     * animations (a tab's scroll among them) run.
     */
    private void settle(long millis) {
        // The condition never returns true, so this runs for the full time; each pass draws one
        // frame of the window.
        device.waitFor(millis, () -> {
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(frame));
            }
            return false;
        });
    }

    private void run(String command, String argument) throws Exception {
        switch (command) {
            case "tap":
                tap(argument);
                break;
            case "type":
                // With a type given, find ignores the text and returns the first EditText in the
                // open dialog; with no dialog open, openDialog returns null, and the resulting
                // exception is printed by the loop.
                EditText field = (EditText) find(openDialog().getWindow().getDecorView(), argument, EditText.class);
                field.setText(argument);
                break;
            case "tab":
                // Unlike the tests, this scrolls with animation, which the frames drawn by settle
                // let run.
                activity.mViewPager.setCurrentItem(Integer.parseInt(argument));
                break;
            case "clip":
                // A literal backslash-n in the script becomes a line break, so one line can hold
                // several entries.
                clipboard().setPrimaryClip(ClipData.newPlainText("clip", argument.replace("\\n", "\n")));
                break;
            case "wait":
                // Seconds may be fractional; for example, "wait 1.5" settles for 1500 ms.
                settle((long) (Double.parseDouble(argument) * 1000));
                break;
            case "screen":
                screen();
                break;
            case "shot":
                shot(argument);
                break;
            default:
                System.out.println("launcher: unknown command " + command);
        }
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Clicks the view, list row, dialog button or menu item showing the text; the open dialog
     * comes first.
     */
    private void tap(String text) {
        Dialog dialog = openDialog();
        // While a dialog is open, only the dialog is searched, never the activity behind it.
        View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), text, null);
        // Menu items are tried only when no view matched and no dialog is open; their titles are
        // compared ignoring case.
        if (view == null && dialog == null) {
            for (MenuItem item : menuItems()) {
                if (text.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    activity.onOptionsItemSelected(item);
                    return;
                }
            }
        }
        if (view == null) {
            System.out.println("launcher: nothing shows \"" + text + "\"");
            return;
        }
        // Walks up from the match; if some ancestor is a direct child of an AdapterView, the tap
        // becomes an item click on that row, with the position and id the list reports.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * The options menu's items, as the action bar's overflow shows them.
     */
    private List<MenuItem> menuItems() {
        // A fresh menu is built on every call through onCreateOptionsMenu, so the items follow the
        // activity's current state.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i));
        return items;
    }

    /**
     * The first shown view of the class (any, if null) whose text is the given one, or, for an
     * EditText, the first EditText.
     */
    private View find(View view, String text, Class<?> type) {
        // Hidden subtrees and tab pages other than the current one are skipped as a whole.
        if (!shown(view)) return null;
        // With a type given, the text is ignored and the first instance wins; otherwise a
        // TextView, buttons included, must match the text ignoring case.
        if (type != null ? type.isInstance(view)
                : view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Visible, and not a tab page other than the current one.
     */
    private boolean shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        for (int i = 0; i < activity.mViews.length; i++) {
            // Pages other than the current item count as hidden even while their visibility says
            // VISIBLE.
            if (view == activity.mViews[i] && i != activity.mViewPager.getCurrentItem()) return false;
        }
        return true;
    }

    private void screen() {
        // The header gives the tab index and notes when the activity is finishing.
        StringBuilder out = new StringBuilder("--- screen, tab " + activity.mViewPager.getCurrentItem()
                + (activity.isFinishing() ? " (the app has left its screen)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), out);
        for (MenuItem item : menuItems()) out.append("[menu] ").append(item.getTitle()).append("\n");
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("--- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        // The toast and clipboard lines show null when there is none; only the clipboard's first
        // item is printed.
        out.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        ClipData clip = clipboard().getPrimaryClip();
        out.append("--- clipboard: ").append(clip == null ? null : clip.getItemAt(0).getText()).append("\n---");
        System.out.println(out);
    }

    private void texts(View view, StringBuilder out) {
        if (!shown(view)) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // CompoundButton is tested before Button because a checkable button is also a Button;
            // a checked box prints as "[x] " followed by its label.
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
            } else if (view instanceof android.widget.Button) {
                out.append("[button] ");
            }
            // Views with empty text are skipped, except checkable buttons, which show their state
            // even without a label.
            if (text.length() > 0 || view instanceof CompoundButton) {
                out.append(text).append(view.isEnabled() ? "" : " (disabled)").append("\n");
            }
        }
        if (view instanceof ViewGroup) {
            // Marks where a ListView begins; its rows follow as its children.
            if (view instanceof ListView) out.append("--- list\n");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the window has not been laid out, since the width or height would
        // then be zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog's window is drawn centred over the activity's frame, in the same bitmap.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher: wrote " + file);
    }
}
