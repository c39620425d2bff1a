/*
 * Shared helpers that write coloured test photos, launch FrameActivity with the same extras the
 * gallery sends, and drive it from tests. Every helper that triggers work idles the main looper
 * afterwards, so posted callbacks have run before the caller asserts. waitFor repeats that idling
 * until background work reaches a given state. The other helpers render the editor view, build
 * multi-finger touch events and read private fields by reflection.
 */
package com.norsato.android.framelibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the editor the way the gallery does and reads what it shows. */
public final class EditorTestSupport {

    private EditorTestSupport() {
    }

    /** A solid JPEG photo under the emulated external storage's Pictures folder. */
    public static String writePhoto(String name, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap gets one colour, so any decoded pixel should stay near it despite JPEG
        // loss at quality 95.
        bitmap.eraseColor(color);
        // Photos land in the same Pictures folder the gallery scans, so one helper feeds both
        // editor and gallery tests.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            // IO failures become assertion errors, so callers need not declare checked exceptions.
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    public static FrameActivity startEditor(String path) {
        return editorController(path).get();
    }

    /** The started editor's controller, for tests that recreate it. */
    public static ActivityController<FrameActivity> editorController(String path) {
        Intent intent = new Intent();
        // These keys match the extras GalleryFragmentTest reads from the gallery's launch intent.
        // With MAX_SIZE 600, a 1000 by 500 photo opens 300 high in FrameEditorTest.
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("MAX_SIZE", 600);
        // setup() runs create, start and resume. The looper idle that follows lets the work those
        // steps posted finish before the controller is returned.
        ActivityController<FrameActivity> controller = Robolectric.buildActivity(FrameActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Idles the main looper, letting background tasks run, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time, ten seconds from the call.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The short sleep gives background threads real time to finish between idles. The
                // looper idle alone only runs queued main-thread work.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only when the deadline passes without the condition ever returning true.
        fail("condition not reached in 10 s");
    }

    public static Bitmap drawEditor(FrameActivity activity) {
        View view = activity.editorView;
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dispatches one touch event to the view, with one finger per x, y pair. */
    public static void touch(View view, int action, float... xy) {
        // An odd trailing value is dropped. Four values give two pointers, at (xy[0], xy[1]) and
        // (xy[2], xy[3]).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the first finger keeps id 0 across events built by
            // separate calls.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times are zero and the action is passed through as given, so callers put any pointer
        // index into the action value themselves.
        MotionEvent event = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so the view must not keep a reference to it.
        event.recycle();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        // The search starts at the runtime class and climbs, so a field redeclared in a subclass
        // hides the superclass one. If no class declares the name, the call fails with an
        // assertion error. The cast is unchecked, so a wrong T only fails where the caller uses
        // the value.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
