package com.lorridor.sdk.tests;

import java.lang.ref.Reference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Answers the dialogs that the plug-in opens, from a test thread: JFace and SWT shells through
 * their buttons, native SWT message boxes through GTK.
 */
public final class Dialogs {
    private static final long TIMEOUT = 30_000;

    private Dialogs() {
    }

    interface Gtk extends Library {
        Gtk LIB = Native.load("libgtk-3.so.0", Gtk.class);

        Pointer gtk_window_list_toplevels();

        int g_list_length(Pointer list);

        Pointer g_list_nth_data(Pointer list, int n);

        void g_list_free(Pointer list);

        long gtk_message_dialog_get_type();

        int g_type_check_instance_is_a(Pointer instance, long type);

        int gtk_widget_get_visible(Pointer widget);

        void gtk_dialog_response(Pointer dialog, int response);

        void g_object_get(Pointer object, String property, Object... values);

        int g_idle_add(GSourceFunc function, Pointer data);

        interface GSourceFunc extends Callback {
            int invoke(Pointer data);
        }
    }

    public static Display display() {
        return Display.getDefault();
    }

    /** Runs on the UI thread and returns the result. */
    public static <T> T ui(java.util.function.Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<>();
        display().syncExec(() -> result.set(supplier.get()));
        return result.get();
    }

    /**
     * Waits for a native message box whose title contains titlePart, answers it with the SWT
     * button constant (SWT.YES, SWT.NO, SWT.OK, SWT.CANCEL) and returns its message. GTK runs
     * such a box in a nested main loop that runs no syncExec, so the search runs as a GLib idle
     * callback on the UI thread.
     */
    public static String answerMessageBox(String titlePart, int button) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            CompletableFuture<String> answer = new CompletableFuture<>();
            Gtk.GSourceFunc search = data -> {
                answer.complete(respond(titlePart, button));
                return 0;
            };
            Gtk.LIB.g_idle_add(search, null);
            try {
                String message = answer.get(TIMEOUT, TimeUnit.MILLISECONDS);
                if (message != null) {
                    return message;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            } finally {
                // GLib holds only a native pointer to the callback
                Reference.reachabilityFence(search);
            }
            sleep(100);
        }
        throw new AssertionError("no message box titled '" + titlePart + "'");
    }

    private static String respond(String titlePart, int button) {
        Pointer list = Gtk.LIB.gtk_window_list_toplevels();
        try {
            for (int i = 0; i < Gtk.LIB.g_list_length(list); i++) {
                Pointer window = Gtk.LIB.g_list_nth_data(list, i);
                if (Gtk.LIB.gtk_widget_get_visible(window) != 0
                        && Gtk.LIB.g_type_check_instance_is_a(window, Gtk.LIB.gtk_message_dialog_get_type()) != 0
                        && property(window, "text").contains(titlePart)) {
                    String message = property(window, "secondary-text");
                    Gtk.LIB.gtk_dialog_response(window, button);
                    return message;
                }
            }
        } finally {
            Gtk.LIB.g_list_free(list);
        }
        return null;
    }

    private static String property(Pointer object, String name) {
        PointerByReference value = new PointerByReference();
        Gtk.LIB.g_object_get(object, name, value, null);
        return value.getValue() == null ? "" : value.getValue().getString(0);
    }

    /**
     * Waits for a shell whose title contains titlePart, checks its toggle when asked, presses the
     * button of that label (mnemonics ignored) and returns the text of its labels.
     */
    public static String answerShell(String titlePart, String button, boolean toggle) {
        Shell shell = waitForShell(titlePart);
        return ui(() -> {
            StringBuilder text = new StringBuilder();
            collect(shell, text);
            if (toggle) {
                Button check = find(shell, null);
                check.setSelection(true);
                check.notifyListeners(SWT.Selection, null);
            }
            find(shell, button).notifyListeners(SWT.Selection, null);
            return text.toString();
        });
    }

    /** Waits for a visible shell whose title contains titlePart. */
    public static Shell waitForShell(String titlePart) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Shell shell = ui(() -> findShell(titlePart));
            if (shell != null) {
                return shell;
            }
            sleep(100);
        }
        throw new AssertionError("no dialog titled '" + titlePart + "'");
    }

    /** The visible shell whose title contains titlePart, or null. Call on the UI thread. */
    public static Shell findShell(String titlePart) {
        for (Shell candidate : display().getShells()) {
            if (!candidate.isDisposed() && candidate.isVisible() && candidate.getText().contains(titlePart)) {
                return candidate;
            }
        }
        return null;
    }

    private static void collect(Control control, StringBuilder text) {
        if (control instanceof Label) {
            text.append(((Label) control).getText()).append('\n');
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, text);
            }
        }
    }

    /** The push button of that label, or with a null label the check box. */
    public static Button find(Control control, String label) {
        if (control instanceof Button) {
            Button b = (Button) control;
            boolean check = (b.getStyle() & SWT.CHECK) != 0;
            if (label == null ? check : !check && b.getText().replace("&", "").equals(label)) {
                return b;
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Button b = find(child, label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
